/*
 * Describes a file's type, permission bits, size and owner ids, built either from a stat of the
 * path or from a parsed ls entry. fromPath turns the numeric st_mode into the 10-character
 * symbolic form and an octal string using the helpers here. fromFileInfo starts from the ls
 * symbolic string and derives the octal string with symbolicToOctal. Both octal forms have three
 * digits, or four when a setuid, setgid or sticky bit is set. Instances are immutable and
 * Parcelable.
 */
package com.jrummyapps.android.files;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.posix.FileStat;
import com.jrummyapps.android.root.listing.LsEntry;

import java.io.IOException;
import java.util.Locale;

public class FilePermission implements Parcelable {

  public static final Parcelable.Creator<FilePermission> CREATOR = new Parcelable.Creator<FilePermission>() {
    @Override
    public FilePermission createFromParcel(Parcel source) {
      return new FilePermission(source);
    }

    @Override
    public FilePermission[] newArray(int size) {
      return new FilePermission[size];
    }
  };

  public final String path;
  public final String permissions;
  public final String octalMode;
  public final char fileType;
  public final long size;
  public final int uid;
  public final int gid;

  public static FilePermission fromPath(String path) throws IOException {
    // Uses POSIX lstat to get file permissions
    final FileStat stats = FileStat.stat(path);

    // A null stat result becomes an IOException, which CachedFile.getPermissions catches to try an
    // ls lookup instead.
    if (stats == null) {
      throw new IOException("lstat failed for '" + path + "'");
    }

    final String permissions = toSymbolicMode(stats.mode);

    if (permissions == null || permissions.length() != 10) {
      // We expect the st_mode string to look like -rwxrwxrwx
      throw new IOException("Failed parsing st_mode. Expected 10 characters.");
    }

    final String octalMode = toOctalMode(stats.mode);
    // The first symbolic character is the type letter taken from the st_mode format bits, such as
    // 'd' or 'l'.
    final char fileType = permissions.charAt(0);

    return new FilePermission(
        path, permissions, octalMode, fileType, stats.size, stats.uid, stats.gid
    );
  }

  /**
   * Symbolic string, type and size come straight from the entry; an entry whose permissions fail
   * symbolicToOctal's pattern throws IllegalArgumentException here.
   */
  public static FilePermission fromFileInfo(LsEntry fileInfo) {
    String path = fileInfo.path;
    String permissions = fileInfo.permissions;
    String octalMode = symbolicToOctal(fileInfo.permissions);
    char fileType = fileInfo.fileType;
    long size = fileInfo.size;
    int uid = fileInfo.getUid();
    int gid = fileInfo.getGid();
    return new FilePermission(path, permissions, octalMode, fileType, size, uid, gid);
  }

  /**
   * Keeps only the permission and special bits, dropping the file type bits. Example: 0104755 adds
   * 0400, 0200, 0100|04000, 040, 010, 04 and 01, giving 04755 and the string "4755"; 0100644 gives
   * "644".
   */
  public static String toOctalMode(int st_mode) {
    int mode = 0;

    if ((st_mode & 0400) != 0)
      mode += 0400;
    if ((st_mode & 0200) != 0)
      mode += 0200;

    // Each switch pairs an execute bit with the special bit shown in the same column; every
    // combination adds exactly the bits that are set, so the result equals masking those bits.
    switch (st_mode & (0100 | 04000)) {
      case 0100:
        mode += 0100;
        break;
      case 04000:
        mode += 04000;
        break;
      case 0100 | 04000:
        mode += 0100 | 04000;
        break;
      default:
        break;
    }

    if ((st_mode & 040) != 0)
      mode += 040;
    if ((st_mode & 020) != 0)
      mode += 020;

    switch (st_mode & (010 | 02000)) {
      case 010:
        mode += 010;
        break;
      case 02000:
        mode += 02000;
        break;
      case 010 | 02000:
        mode += 010 | 02000;
        break;
      default:
        break;
    }

    if ((st_mode & 04) != 0)
      mode += 04;
    if ((st_mode & 02) != 0)
      mode += 02;

    switch (st_mode & (01 | 01000)) {
      case 01:
        mode += 01;
        break;
      case 01000:
        mode += 01000;
        break;
      case 01 | 01000:
        mode += 01 | 01000;
        break;
      default:
        break;
    }

    return Integer.toOctalString(mode);
  }

  /**
   * Builds ls-style text. Example: 040755 becomes "drwxr-xr-x", and 0104755 becomes "-rwsr-xr-x".
   */
  public static String toSymbolicMode(int st_mode) {

    String mode = "";

    // The 0170000 mask picks the file type field; a value outside the listed types prints '?'.
    switch (st_mode & 0170000) {
      case 010000:
        mode += 'p';
        break;
      case 020000:
        mode += 'c';
        break;
      case 040000:
        mode += 'd';
        break;
      case 060000:
        mode += 'b';
        break;
      case 0100000:
        mode += '-';
        break;
      case 0120000:
        mode += 'l';
        break;
      case 0140000:
        mode += 's';
        break;
      case 0160000:
        mode += 'w';
        break;
      default:
        mode += '?';
        break;
    }

    mode += (st_mode & 0400) != 0 ? 'r' : '-';
    mode += (st_mode & 0200) != 0 ? 'w' : '-';

    // A lowercase s or t means the special bit plus execute, and an uppercase S or T the special
    // bit without execute. The four cases cover every value of the mask, so each column adds one
    // character and the result is always 10 long.
    switch (st_mode & (0100 | 04000)) {
      case 0:
        mode += "-";
        break;
      case 0100:
        mode += "x";
        break;
      case 04000:
        mode += "S";
        break;
      case 0100 | 04000:
        mode += "s";
        break;
      default:
        break;
    }

    mode += (st_mode & 040) != 0 ? 'r' : '-';
    mode += (st_mode & 020) != 0 ? 'w' : '-';

    switch (st_mode & (010 | 02000)) {
      case 0:
        mode += "-";
        break;
      case 010:
        mode += "x";
        break;
      case 02000:
        mode += "S";
        break;
      case 010 | 02000:
        mode += "s";
        break;
      default:
        break;
    }

    mode += (st_mode & 04) != 0 ? 'r' : '-';
    mode += (st_mode & 02) != 0 ? 'w' : '-';

    switch (st_mode & (01 | 01000)) {
      case 0:
        mode += "-";
        break;
      case 01:
        mode += "x";
        break;
      case 01000:
        mode += "T";
        break;
      case 01 | 01000:
        mode += "t";
        break;
      default:
        break;
    }

    return mode;
  }

  /**
   * Converts symbolic file permissions to octal form.
   *
   * @param permissions the 9 or 10 character permissions string
   * @return the 3 or 4 digit octal permissions string
   */
  public static String symbolicToOctal(String permissions) {
    // Verify params and optionally consume the prefix char
    if (permissions.matches("^[rwxSTstdcb\\-lp?]{9,10}$") == false) {
      // The pattern checks length and allowed characters only, not which character sits in which
      // column.
      throw new IllegalArgumentException("Invalid permission string: '" + permissions + "'");
    }

    // A 10-character string starts with the type letter, which is dropped so the columns line up
    // as 0-2 user, 3-5 group and 6-8 other.
    if (permissions.length() == 10) {
      permissions = permissions.substring(1);
    }

    // Compute each octal triplet, and the optional special octal triplet
    int special = parseSpecialBits(permissions);
    // Example: "-rwsr-xr-x" becomes "rwsr-xr-x" with special 4, user 7, group 5 and other 5,
    // giving "4755"; "drwxrwxrwt" gives "1777"; "-rw-r--r--" has special 0 and gives "644".
    int user = parseTriplet(permissions.substring(0, 3));
    int group = parseTriplet(permissions.substring(3, 6));
    int other = parseTriplet(permissions.substring(6, 9));
    if (special == 0) {
      return String.format(Locale.ENGLISH, "%d%d%d", user, group, other);
    } else {
      return String.format(Locale.ENGLISH, "%d%d%d%d", special, user, group, other);
    }
  }

  /**
   * Parses a single triplet of the symbolic permission string.
   *
   * @param triplet the 3 character symbolic permissions triplet
   * @return the equivalent integer value for the octal triplet
   */
  private static int parseTriplet(String triplet) {
    int value = 0;
    if (triplet.charAt(0) == 'r') {
      value += 4;
    }
    if (triplet.charAt(1) == 'w') {
      value += 2;
    }
    // Only lowercase s and t imply execute; uppercase S and T add nothing here, matching
    // toSymbolicMode.
    if (triplet.charAt(2) == 'x' || triplet.charAt(2) == 's' || triplet.charAt(2) == 't') {
      value += 1;
    }
    return value;
  }

  /**
   * Parses the special bits of the symbolic permission string.
   *
   * @param permissions the 9 character symbolic permissions string (no leading type character)
   * @return the equivalent integer value for the optional octal triplet
   */
  private static int parseSpecialBits(String permissions) {
    // Sanitize input
    permissions = permissions.toLowerCase(Locale.ENGLISH);

    int value = 0;
    // After lowercasing, S and s both mark setuid in column 2 and setgid in column 5, and t or T
    // marks sticky in column 8; an s in column 8 or a t elsewhere is ignored.
    if (permissions.charAt(2) == 's') {
      value += 4;
    }
    if (permissions.charAt(5) == 's') {
      value += 2;
    }
    if (permissions.charAt(8) == 't') {
      value += 1;
    }
    return value;
  }

  public FilePermission(String path,
      String permissions,
      String octalMode,
      char fileType,
      long size,
      int uid,
      int gid) {
    this.path = path;
    this.permissions = permissions;
    this.octalMode = octalMode;
    this.fileType = fileType;
    this.size = size;
    this.uid = uid;
    this.gid = gid;
  }

  @Override
  public String toString() {
    return octalMode;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.path);
    dest.writeString(this.permissions);
    dest.writeString(this.octalMode);
    // The char is written as an int and cast back on read; the read order in the Parcel
    // constructor must match these writes.
    dest.writeInt(this.fileType);
    dest.writeLong(this.size);
    dest.writeInt(this.uid);
    dest.writeInt(this.gid);
  }

  protected FilePermission(Parcel in) {
    this.path = in.readString();
    this.permissions = in.readString();
    this.octalMode = in.readString();
    this.fileType = (char) in.readInt();
    this.size = in.readLong();
    this.uid = in.readInt();
    this.gid = in.readInt();
  }
}
