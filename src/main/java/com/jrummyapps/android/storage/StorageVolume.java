/*
 * Pairs a volume root path with whether it is the primary volume; both are fixed at construction.
 * StorageManager creates these, and StorageUtils compares file paths against getPath.
 */
package com.jrummyapps.android.storage;

/**
 * A shared storage volume (internal shared storage or a removable card).
 */
public class StorageVolume {

  public enum StorageType {
    /** The primary shared storage, usually emulated internal storage */
    PRIMARY,
    /** Any other volume, such as an SD card or USB drive */
    SECONDARY
  }

  private final String path;
  private final StorageType type;

  public StorageVolume(String path, StorageType type) {
    this.path = path;
    this.type = type;
  }

  public String getPath() {
    return path;
  }

  public StorageType getType() {
    return type;
  }
}
