/*
 * Guesses the children of a directory that cannot be read by building candidate paths from fixed
 * name lists or installed package names, then keeping those that pass an exists() check.
 * CachedFile.listChildren calls it as its last route. The directory is first resolved to its
 * canonical path, which selects one of a few known locations: the filesystem root, /data and some
 * directories under it, or the parent of the primary external storage directory. Any other
 * directory, and any exception along the way, yields null.
 */
package com.jrummyapps.android.files;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.jrummyapps.android.app.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the child files of a CachedFile that can't be read directly.
 * This will have limited functionality. Only listing the children of critical directories.
 */
public final class SystemFileLister {

  /**
   * Candidate names probed directly under /data; only names that exist on the device are returned.
   */
  static final String[] dataDirNames = new String[]{
      "adb",
      "anr",
      "app",
      "app-asec",
      "app-lib",
      "app-private",
      "audio",
      "backup",
      "bootchart",
      "bugreports",
      "connectivity",
      "dalvik-cache",
      "data",
      "drm",
      "fpc",
      "local",
      "lost+found",
      "media",
      "mediarm",
      "misc",
      "nfc",
      "property",
      "resource-cache",
      "security",
      "shared",
      "system",
      "time",
      "tombstones",
      "user",
  };

  /**
   * Candidate names probed under the root. Several include Build.DEVICE, so they match only the
   * device-specific file names for the running device.
   */
  static final String[] rootDirNames = new String[]{
      "acct",
      "bin",
      "cache",
      "charger",
      "config",
      "d",
      "data",
      "default.prop",
      "dev",
      "etc",
      "file_contexts",
      "firmware",
      "fstab." + Build.DEVICE,
      "home",
      "init",
      "init." + Build.DEVICE + ".diag.rc",
      "init." + Build.DEVICE + ".rc",
      "init." + Build.DEVICE + ".usb.rc",
      "init.environ.rc",
      "init.rc",
      "init.trace.rc",
      "init.usb.configfs.rc",
      "init.usb.rc",
      "init.zygote32.rc",
      "init.zygote64_32.rc",
      "lib",
      "mnt",
      "oem",
      "opt",
      "persist",
      "proc",
      "property_contexts",
      "res",
      "root",
      "sbin",
      "sdcard",
      "seapp_contexts",
      "selinux_version",
      "sepolicy",
      "service_contexts",
      "storage",
      "su",
      "sys",
      "system",
      "usr",
      "uventd." + Build.DEVICE + ".rc",
      "uventd.rc",
      "var",
      "vendor",
      "xbin",
  };

  public static CachedFile[] listRootChildren(CachedFile cachedFile) {
    try {
      // Resolving fully means a symlink to one of the known directories is still recognised.
      String canonicalPath = CachedFile.resolveCanonical(cachedFile).absolutePath;
      if (canonicalPath.equals("/")) {
        List<CachedFile> rootFiles = new ArrayList<>();
        for (String fileName : rootDirNames) {
          // Children are built under the given file, not under the canonical path, so results keep
          // the caller's path prefix.
          CachedFile file = new CachedFile(cachedFile, fileName);
          // On a fresh CachedFile, exists() falls back to File.exists, which can succeed for a
          // named entry inside a directory whose listing is denied.
          if (file.exists()) {
            rootFiles.add(file);
          }
        }
        return rootFiles.toArray(new CachedFile[rootFiles.size()]);
      } else if (canonicalPath.startsWith("/data")) {
        if (canonicalPath.equals("/data")) {
          List<CachedFile> dataFiles = new ArrayList<>();
          for (String fileName : dataDirNames) {
            CachedFile file = new CachedFile(cachedFile, fileName);
            if (file.exists()) {
              dataFiles.add(file);
            }
          }
          return dataFiles.toArray(new CachedFile[dataFiles.size()]);
        } else if (canonicalPath.equals("/data/data")) {
          List<CachedFile> packageFiles = new ArrayList<>();
          PackageManager pm = AppContext.getAppContext().getPackageManager();
          // Each installed package name is tried as a directory name under /data/data.
          List<ApplicationInfo> packages = pm.getInstalledApplications(0);
          for (ApplicationInfo info : packages) {
            String pkg = info.packageName;
            CachedFile file = new CachedFile(cachedFile, pkg);
            if (file.exists()) {
              packageFiles.add(file);
            }
          }
          return packageFiles.toArray(new CachedFile[packageFiles.size()]);
        } else if (canonicalPath.equals("/data/app")) {
          List<CachedFile> packageFiles = new ArrayList<>();
          PackageManager pm = AppContext.getAppContext().getPackageManager();
          List<ApplicationInfo> packages = pm.getInstalledApplications(0);
          for (ApplicationInfo info : packages) {
            String pkg = info.packageName;
            // Suffixes 1 and 2 are the only install directory names tried for each package, for
            // example com.example.app-1 and com.example.app-2.
            for (int version : new int[]{1, 2}) {
              String name = String.format(Locale.ENGLISH, "%s-%d", pkg, version);
              CachedFile file = new CachedFile(cachedFile, name);
              if (file.exists()) {
                packageFiles.add(file);
              }
            }
          }
          return packageFiles.toArray(new CachedFile[packageFiles.size()]);
        } else if (TextUtils.equals(cachedFile.getParent(), "/data/app")) {
          return new CachedFile[]{new CachedFile(cachedFile, "base.apk")};
        }
      } else if (canonicalPath.equals(Environment.getExternalStorageDirectory().getParent())) {
        List<CachedFile> extStorageDir = new ArrayList<>();
        CachedFile external = new CachedFile(Environment.getExternalStorageDirectory());
        // The primary external storage directory is always listed first, without an exists check.
        extStorageDir.add(external);

        // Numbered directories 0 to 10 are probed; the equals check skips the one already added as
        // external storage.
        for (int i = 0; i < 11; i++) {
          CachedFile sdX = new CachedFile(canonicalPath, String.valueOf(i));
          if (sdX.exists() && !external.equals(sdX)) {
            extStorageDir.add(sdX);
          }
        }

        String[] others = new String[]{"obb", "legacy"};
        for (String name : others) {
          CachedFile file = new CachedFile(canonicalPath, name);
          if (file.exists()) {
            extStorageDir.add(file);
          }
        }
        return extStorageDir.toArray(new CachedFile[extStorageDir.size()]);
      }
    } catch (Exception ignored) {
    }
    // Reached for unmatched paths, for /data paths that match no branch, and after any exception.
    return null;
  }
}
