/*
 * Finds binaries by name in a fixed list of folders plus $PATH, and answers storage questions
 * about a file: whether it sits on a non-primary volume, and what label its volume has. The volume
 * check uses StorageManager's list, so it compares against the same roots that getVolumes derives.
 */
package com.jrummyapps.android.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.files.CachedFile;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers for binaries and storage volumes.
 */
public class StorageUtils {

  /**
   * Folders to look for binaries in: Android's binary folders, then the entries of $PATH.
   */
  public static final String[] searchPaths;

  static {
    // LinkedHashSet keeps insertion order and drops $PATH entries already listed. The fixed
    // folders are therefore searched first, and each folder only once.
    Set<String> paths = new LinkedHashSet<>(Arrays.asList("/sbin", "/system/bin", "/system/xbin",
        "/su/bin", "/vendor/bin", "/data/local/xbin", "/data/local/bin", "/data/local"));
    String path = System.getenv("PATH");
    if (path != null) {
      paths.addAll(Arrays.asList(path.split(":")));
    }
    searchPaths = paths.toArray(new String[paths.size()]);
  }

  /**
   * @return the first file by that name in {@link #searchPaths}, or null
   */
  public static File findBinary(String binaryName) {
    // The first existing file wins, so the order of searchPaths decides which copy is returned
    // when several exist.
    for (String searchPath : searchPaths) {
      File file = new File(searchPath, binaryName);
      if (file.exists()) {
        return file;
      }
    }
    return null;
  }

  /**
   * @return the primary external storage directory, used when no volume can be written
   */
  public static File getFallbackDirectory() {
    return Environment.getExternalStorageDirectory();
  }

  /**
   * @return true if the file is on a removable volume, which apps reach through the storage access
   * framework since Lollipop
   */
  public static boolean requiresDocumentAccess(File file) {
    String path = file.getAbsolutePath();
    for (StorageVolume volume : StorageManager.getInstance().getVolumes()) {
      // A separator on both sides keeps a volume at /mnt/usb from claiming /mnt/usb2/file, while
      // the volume root itself still matches.
      if (volume.getType() != StorageVolume.StorageType.PRIMARY
          && (path + File.separator).startsWith(volume.getPath() + File.separator)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the user-visible name of the volume holding the file, e.g. "SD card", else its name
   */
  public static String getStorageLabel(CachedFile file) {
    // getStorageVolume(File) is available from API 24. Older devices, and a file the system maps
    // to no volume, fall back to the file's name.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Context context = AppContext.getAppContext();
      android.os.storage.StorageVolume volume = ((android.os.storage.StorageManager)
          context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolume(file);
      if (volume != null) {
        return volume.getDescription(context);
      }
    }
    return file.name;
  }
}
