/*
 * Lists shared storage volumes by asking for the app's external files dir on each volume and
 * trimming each one back to its volume root. One shared instance serves all callers, and the list
 * is rebuilt on every call.
 */
package com.jrummyapps.android.storage;

import android.support.v4.content.ContextCompat;

import com.jrummyapps.android.app.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the shared storage volumes of the device.
 */
public class StorageManager {

  private static final StorageManager instance = new StorageManager();

  public static StorageManager getInstance() {
    return instance;
  }

  /**
   * The volumes are the roots of the app's external files dirs: the first is the primary volume.
   */
  public List<StorageVolume> getVolumes() {
    List<StorageVolume> volumes = new ArrayList<>();
    File[] dirs = ContextCompat.getExternalFilesDirs(AppContext.getAppContext(), null);
    for (int i = 0; i < dirs.length; i++) {
      if (dirs[i] == null) {
        continue; // volume not mounted
      }
      String path = dirs[i].getAbsolutePath();
      // For example, "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0". A
      // path without that part is kept whole.
      int end = path.indexOf("/Android/data/");
      if (end > 0) {
        path = path.substring(0, end);
      }
      // The type follows the array index, not the list position, so if entry 0 was null, no volume
      // is marked PRIMARY.
      volumes.add(new StorageVolume(path,
          i == 0 ? StorageVolume.StorageType.PRIMARY : StorageVolume.StorageType.SECONDARY));
    }
    return volumes;
  }
}
