/*
 * Finds the su binary once and carries what was learned about it across process boundaries as a
 * Parcelable. detect looks su up through StorageUtils, asks the shell for a version, reads the
 * file's permissions, and builds an instance from those results. If no file is found or an
 * IOException is thrown, it returns an empty instance with found false. getInstance hands out a
 * value built lazily by a holder class, so detection runs only on first use.
 */
package com.jrummyapps.android.root.superuser;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.files.CachedFile;
import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.storage.StorageUtils;

import java.io.File;
import java.io.IOException;

public class SuBinary implements Parcelable {

    public static SuBinary getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public static SuBinary detect() {
        try {
            File file = StorageUtils.findBinary("su");
            if (file != null) {
                CachedFile su = new CachedFile(file);
                String version = Shell.ShellExecutor.getVersion(false);
                FilePermission fileInfo = FilePermission.fromPath(su.absolutePath);
                // A binary counts as usable when it reported a version or, failing that, when the
                // file has execute permission.
                boolean usable = version != null || su.canExecute();
                return new SuBinary(su, fileInfo, true, usable, version);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached both when su is missing and after an IOException; every field is null or false
        // here.
        return new SuBinary(null, null, false, false, null);
    }

    /**
     * The su binary file
     */
    public final CachedFile file;
    /**
     * The information about the su binary file
     */
    public final FilePermission fileInfo;
    /**
     * If the su binary was found
     */
    public final boolean found;
    /**
     * If the su binary reported a version or can be executed.
     */
    public final boolean isUsable;
    /**
     * The version of the su binary
     */
    public final String version;

    private SuBinary(CachedFile file, FilePermission fileInfo, boolean found, boolean isUsable, String version) {
        this.file = file;
        this.fileInfo = fileInfo;
        this.found = found;
        this.isUsable = isUsable;
        this.version = version;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.file, flags);
        dest.writeParcelable(this.fileInfo, flags);
        dest.writeByte(this.found ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isUsable ? (byte) 1 : (byte) 0);
        dest.writeString(this.version);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order on one
     * side alone would misread the data.
     */
    SuBinary(Parcel in) {
        this.file = in.readParcelable(CachedFile.class.getClassLoader());
        this.fileInfo = in.readParcelable(FilePermission.class.getClassLoader());
        this.found = in.readByte() != 0;
        this.isUsable = in.readByte() != 0;
        this.version = in.readString();
    }

    public static final Creator<SuBinary> CREATOR = new Creator<SuBinary>() {
        @Override public SuBinary createFromParcel(Parcel source) {
            return new SuBinary(source);
        }

        @Override public SuBinary[] newArray(int size) {
            return new SuBinary[size];
        }
    };

    /**
     * The JVM initializes this holder on first access to INSTANCE, so detect runs once, under the
     * class-initialization lock.
     */
    private static final class InstanceHolder {
        static final SuBinary INSTANCE = SuBinary.detect();
    }
}
