/*
 * Wraps java.io.File so that a file found through a root ls listing can carry that entry and
 * answer existence, size, time, type and canonical path from it without touching the filesystem;
 * files built from a plain path fall back to the normal File calls. Listing picks one of three
 * routes in listChildren: a root ls listing via FileLister, a normal list() when the directory is
 * readable, or SystemFileLister's name probing, and list, listFiles and the filter variants all
 * run through it. The File methods that return File are overridden to hand back CachedFile
 * instances. The object travels through a Parcel with its ls entry and its extras Bundle, which
 * caches computed permissions.
 */
package com.jrummyapps.android.files;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.binaries.BinaryUtils;
import com.jrummyapps.android.root.listing.FileLister;
import com.jrummyapps.android.root.listing.LsEntry;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Parcelable {@link java.io.File} subclass that caches some attributes of the file
 */
public class CachedFile extends File implements ParcelableFile {

  public static final Parcelable.Creator<CachedFile> CREATOR = new Parcelable.Creator<CachedFile>() {
    @Override
    public CachedFile createFromParcel(Parcel source) {
      return new CachedFile(source);
    }

    @Override
    public CachedFile[] newArray(int size) {
      return new CachedFile[size];
    }
  };

  /**
   * Both are read once at construction from File's own getters, so they follow File's path
   * normalisation and never change afterwards.
   */
  public final String absolutePath;
  public final String name;
  private final Object lock = new Object();
  /**
   * Set only from an LsEntry, directly or through a Parcel; when null, each overridden query asks
   * the filesystem instead.
   */
  private LsEntry info;
  /**
   * Created lazily by getExtras and null until then; writeToParcel writes whatever it holds, null
   * included.
   */
  private Bundle extras;

  /**
   * Follows canonicalCopy until the path stops changing. Example: if /sdcard resolves to
   * /storage/emulated/0, the first copy has that path, its own canonical path is the same, and
   * that copy is returned. A path whose resolution fails keeps its absolute path, which ends the
   * recursion at once.
   */
  public static CachedFile resolveCanonical(CachedFile cachedFile) {
    CachedFile canonicalCopy = cachedFile.canonicalCopy();
    if (TextUtils.equals(cachedFile.absolutePath, canonicalCopy.absolutePath)) {
      return canonicalCopy;
    } else {
      return resolveCanonical(canonicalCopy);
    }
  }

  public CachedFile(File dir) {
    super(dir.getAbsolutePath());
    absolutePath = getAbsolutePath();
    name = getName();
  }

  public CachedFile(String path) {
    super(path);
    absolutePath = getAbsolutePath();
    name = getName();
  }

  public CachedFile(File dir, String name) {
    super(dir, name);
    absolutePath = getAbsolutePath();
    this.name = getName();
  }

  public CachedFile(String path, String name) {
    super(path, name);
    absolutePath = getAbsolutePath();
    this.name = getName();
  }

  /**
   * The path comes from the entry, and the entry then supplies the cached attributes read by the
   * overrides below.
   */
  public CachedFile(LsEntry lsEntry) {
    this(lsEntry.path);
    info = lsEntry;
  }

  @Override
  public boolean exists() {
    // An ls entry counts as proof the file exists, even where this process cannot stat the path
    // itself.
    return info != null || super.exists();
  }

  /**
   * The existing {@link #getAbsoluteFile()} does not return a CachedFile instance
   * This method returns the absolute file as a CachedFile
   *
   * @return A CachedFile of the absolute file
   */
  public CachedFile absoluteCopy() {
    return new CachedFile(super.getAbsoluteFile());
  }

  @Override
  public String getCanonicalPath() {
    // The entry's canonical path is preferred; otherwise File resolves it. An IOException is
    // absorbed by returning the absolute path, which is why this override declares no checked
    // exception.
    if (info == null || info.canonicalPath == null) {
      try {
        return super.getCanonicalPath();
      } catch (IOException e) {
        return absolutePath;
      }
    } else {
      return info.canonicalPath;
    }
  }

  /**
   * The existing {@link #getCanonicalFile()} does not return a CachedFile instance
   * This method returns the canonical file as a CachedFile
   *
   * @return A CachedFile of the canonical file
   */
  public CachedFile canonicalCopy() {
    return new CachedFile(getCanonicalPath());
  }

  /**
   * Returns a Bundle containing additional information for this file.
   *
   * @return the attached Bundle
   */
  public Bundle getExtras() {
    // Double-checked creation under lock, so concurrent callers share one Bundle.
    if (extras == null) {
      synchronized (lock) {
        if (extras == null) {
          extras = new Bundle();
        }
      }
    }
    return extras;
  }

  /**
   * The existing {@link #getParentFile()} does not return a CachedFile instance
   * This method returns the parent file as a CachedFile
   *
   * @return A CachedFile of the parent file
   */
  public CachedFile parentCopy() {
    String parentFilePath = getParent();
    return parentFilePath == null ? null : new CachedFile(parentFilePath);
  }

  public Uri toUri() {
    // From Android N on, file URIs may not be shared with other apps, so a content URI is built
    // through this library's FileProvider and its package-based authority; older releases get a
    // plain file URI.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        ? FileProvider.getUriForFile(AppContext.getAppContext(), FileProvider.authority, this)
        : Uri.fromFile(this);
  }

  @Override
  public long lastModified() {
    return info == null ? super.lastModified() : info.lastModified;
  }

  @Override
  public long length() {
    return info == null ? super.length() : info.size;
  }

  @Override
  public String[] list() {
    CachedFile[] files = listChildren();
    // Null means the directory could not be listed by any route in listChildren.
    if (files == null) return null;

    int count = files.length;
    String[] names = new String[count];
    for (int i = 0; i < count; i++) {
      names[i] = files[i].getName();
    }
    return names;
  }

  @Override
  public String[] list(FilenameFilter filter) {
    String names[] = list();

    // A null filter returns every name unchanged.
    if (names == null || filter == null) {
      return names;
    }

    List<String> matches = new ArrayList<>();
    for (int i = 0; i < names.length; i++) {
      if (filter.accept(this, names[i])) {
        matches.add(names[i]);
      }
    }

    return matches.toArray(new String[matches.size()]);
  }

  public CachedFile[] listChildren() {
    // FileLister decides when the root ls route applies. Its entries become CachedFiles that carry
    // their LsEntry, so attribute reads on the children avoid further filesystem calls.
    if (FileLister.shouldListAsRoot(this)) {
      String file = absolutePath + separator;
      List<LsEntry> entryList = FileLister.listFiles(true, file);
      // An empty listing is returned as null, so an empty directory and a failed root listing look
      // the same to callers.
      if (entryList.isEmpty()) {
        return null;
      } else {
        int count = entryList.size();
        CachedFile[] cachedFiles = new CachedFile[count];
        for (int i = 0; i < count; i++) {
          cachedFiles[i] = new CachedFile(entryList.get(i));
        }
        return cachedFiles;
      }
    } else if (canRead()) {
      String[] names = super.list();
      if (names == null) return null;
      CachedFile[] cachedFiles = new CachedFile[names.length];
      for (int i = 0; i < names.length; i++) {
        cachedFiles[i] = new CachedFile(this, names[i]);
      }
      return cachedFiles;
    }

    // Reached when the directory is unreadable and not listed as root; SystemFileLister probes
    // known names and may return null.
    return SystemFileLister.listRootChildren(this);
  }

  /**
   * @param filter A filename filter
   * @return An array of children after it's passed through the filter
   * @see #listChildren()
   */
  public CachedFile[] listChildrenByNameFilter(FilenameFilter filter) {
    CachedFile files[] = listChildren();
    if (files == null) return null;

    List<CachedFile> filtered = new ArrayList<>();
    for (CachedFile f : files) {
      // Matches on the cached name field; a null filter keeps every child.
      if (filter == null || filter.accept(this, f.name)) {
        filtered.add(f);
      }
    }

    CachedFile[] filteredFiles = new CachedFile[filtered.size()];
    return filtered.toArray(filteredFiles);
  }

  /**
   * @param filter A file filter
   * @return An array of children after it's passed through the filter
   * @see #listChildren()
   */
  public CachedFile[] listChildrenByFileFilter(FileFilter filter) {
    CachedFile files[] = listChildren();
    if (files == null) return null;

    List<CachedFile> filtered = new ArrayList<>();
    for (CachedFile f : files) {
      if (filter == null || filter.accept(f)) {
        filtered.add(f);
      }
    }

    CachedFile[] filteredFiles = new CachedFile[filtered.size()];
    return filtered.toArray(filteredFiles);
  }

  /**
   * These overrides route the File API through the CachedFile copies, so code holding a plain File
   * reference still gets CachedFile results.
   */
  @Override
  public File getAbsoluteFile() {
    return absoluteCopy();
  }

  @Override
  public File getCanonicalFile() {
    return canonicalCopy();
  }

  @Override
  public File getParentFile() {
    return parentCopy();
  }

  @Override
  public File[] listFiles() {
    return listChildren();
  }

  @Override
  public File[] listFiles(FileFilter filter) {
    return listChildrenByFileFilter(filter);
  }

  @Override
  public File[] listFiles(FilenameFilter filter) {
    return listChildrenByNameFilter(filter);
  }

  @Override
  public boolean isDirectory() {
    return info == null ? super.isDirectory() : info.isDirectory;
  }

  public FilePermission getPermissions() {
    Bundle extras = getExtras();
    FilePermission permission = null;

    // The result is cached in extras under this key. A null result is stored too, so a failed
    // lookup is not repeated and later calls keep returning null.
    if (extras.containsKey("FILE_PERMISSION")) {
      permission = extras.getParcelable("FILE_PERMISSION");
    } else {
      // Sources are tried in order: the attached ls entry, then a stat of the path, then an ls
      // lookup of the single file.
      if (info != null) {
        permission = FilePermission.fromFileInfo(info);
      } else {
        try {
          permission = FilePermission.fromPath(absolutePath);
        } catch (IOException e) {
          // Only falls back to an ls listing when su is usable. Otherwise the permission stays
          // null.
          if (BinaryUtils.isSuUsable()) {
            LsEntry fileInfo = FileLister.findFile(absolutePath);
            if (fileInfo != null) {
              permission = FilePermission.fromFileInfo(fileInfo);
            }
          }
        }
      }
      // The put is guarded by the same lock used to create the Bundle.
      synchronized (lock) {
        extras.putParcelable("FILE_PERMISSION", permission);
      }
    }
    return permission;
  }

  @Override
  public String toString() {
    return absolutePath;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel constructor below reads path, entry and Bundle in exactly this order; changing
    // one side without the other breaks unparcelling.
    dest.writeString(this.absolutePath);
    dest.writeParcelable(this.info, flags);
    dest.writeBundle(this.extras);
  }

  protected CachedFile(Parcel in) {
    // Chaining to the path constructor recomputes absolutePath and name, which are not written to
    // the Parcel.
    this(in.readString());
    this.info = in.readParcelable(LsEntry.class.getClassLoader());
    this.extras = in.readBundle(getClass().getClassLoader());
  }
}
