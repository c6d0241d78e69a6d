/*
 * Holds the parsed fields of one ls -l line as final public fields. Entries are built through the
 * nested Builder and passed between processes as a Parcelable. The parsers fill a Builder and call
 * build(). CREATOR rebuilds an entry through the same Builder, reading the fields in exactly the
 * order writeToParcel wrote them. getUid and getGid turn the owner and group text into numeric ids
 * through FileOwners.
 */
package com.jrummyapps.android.root.listing;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.files.FileOwners;

/**
 * One file of an {@code ls -l} listing.
 */
public class LsEntry implements Parcelable {

  public static Builder builder() {
    return new Builder();
  }

  /** The absolute path */
  public final String path;
  /** The file name */
  public final String name;
  /** The symbolic permissions, e.g. "drwxr-xr-x" */
  public final String permissions;
  /** The target of a link made absolute, or null */
  public final String canonicalPath;
  /** The owner, a name or a number */
  public final String user;
  /** The group, a name or a number */
  public final String group;
  /**
   * Set from the parser's parseSize, which is given both the size column and the type letter.
   */
  public final long size;
  /**
   * Set from the parser's parseDate of the date column.
   */
  public final long lastModified;
  /** The inode, or -1 */
  public final long inode;
  /** The link count, or -1 */
  public final int hardLinks;
  /**
   * Set by isDirectoryEntry, which is given the link target as well as the type letter.
   */
  public final boolean isDirectory;
  public final boolean isSymlink;
  /** The type letter, e.g. 'd', 'l' or '-' */
  public final char fileType;

  LsEntry(Builder b) {
    path = b.path;
    name = b.name;
    permissions = b.permissions;
    // The Builder calls this value link; it lands here unchanged.
    canonicalPath = b.link;
    user = b.user;
    group = b.group;
    size = b.size;
    lastModified = b.lastModified;
    inode = b.inode;
    hardLinks = b.hardLinks;
    isDirectory = b.directory;
    isSymlink = b.symlink;
    fileType = b.type;
  }

  /** @return the owner's id, or -1 if unknown */
  public int getUid() {
    return FileOwners.getId(user);
  }

  /** @return the group's id, or -1 if unknown */
  public int getGid() {
    return FileOwners.getId(group);
  }

  @Override public int describeContents() {
    return 0;
  }

  /**
   * This order is the wire format. CREATOR must read the same fields in the same order, so adding
   * a field means changing both places.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(path);
    dest.writeString(name);
    dest.writeString(permissions);
    dest.writeString(canonicalPath);
    dest.writeString(user);
    dest.writeString(group);
    dest.writeLong(size);
    dest.writeLong(lastModified);
    dest.writeLong(inode);
    dest.writeInt(hardLinks);
    dest.writeInt(isDirectory ? 1 : 0);
    dest.writeInt(isSymlink ? 1 : 0);
    // The char is written as an int and cast back to char in CREATOR.
    dest.writeInt(fileType);
  }

  public static final Creator<LsEntry> CREATOR = new Creator<LsEntry>() {
    @Override public LsEntry createFromParcel(Parcel in) {
      // The 1 or 0 written for each flag turns back into a boolean through readInt() != 0.
      return builder().path(in.readString()).name(in.readString()).permissions(in.readString())
          .link(in.readString()).user(in.readString()).group(in.readString()).size(in.readLong())
          .lastModified(in.readLong()).inode(in.readLong()).hardLinks(in.readInt())
          .directory(in.readInt() != 0).symlink(in.readInt() != 0).type((char) in.readInt())
          .build();
    }

    @Override public LsEntry[] newArray(int size) {
      return new LsEntry[size];
    }
  };

  /**
   * A mutable holder whose setters return this so calls can chain. Fields never set keep their
   * defaults: null, 0, false or '\0', apart from inode and hardLinks.
   */
  public static final class Builder {

    String path, name, permissions, link, user, group;
    /**
     * The = -1 initialises only inode; size and lastModified start at 0.
     */
    long size, lastModified, inode = -1;
    /**
     * A parser that never calls hardLinks(), such as ToolboxLsParser, yields -1 here.
     */
    int hardLinks = -1;
    boolean directory, symlink;
    char type;

    public Builder path(String path) {
      this.path = path;
      return this;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder permissions(String permissions) {
      this.permissions = permissions;
      return this;
    }

    public Builder link(String link) {
      this.link = link;
      return this;
    }

    public Builder user(String user) {
      this.user = user;
      return this;
    }

    public Builder group(String group) {
      this.group = group;
      return this;
    }

    public Builder size(long size) {
      this.size = size;
      return this;
    }

    public Builder lastModified(long lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    public Builder inode(long inode) {
      this.inode = inode;
      return this;
    }

    public Builder hardLinks(int hardLinks) {
      this.hardLinks = hardLinks;
      return this;
    }

    public Builder directory(boolean directory) {
      this.directory = directory;
      return this;
    }

    public Builder symlink(boolean symlink) {
      this.symlink = symlink;
      return this;
    }

    public Builder type(char type) {
      this.type = type;
      return this;
    }

    /**
     * Each call makes a new LsEntry from the builder's current values.
     */
    public LsEntry build() {
      return new LsEntry(this);
    }
  }
}
