/*
 * Immutable snapshot of one BusyBox detection result plus the device identity at the moment of the
 * check. A record is built in one of three ways: from a live status, which also reads the Build
 * fields and the current clock; field by field when the history table reads it back; or from a
 * Parcel. The Parcel writer and the Parcel constructor must keep the same field order. As a
 * Comparator, it orders records by timestamp, newest first.
 */
package com.jrummyapps.safetynetchecker.checks;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.database.Entity;
import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.safetynetchecker.utils.BusyBoxStatus;

import java.util.Comparator;

public class BusyBoxCheckRecord implements Parcelable, Entity, Comparator<BusyBoxCheckRecord> {

    public final String device;
    public final String model;
    public final String build;
    public final int sdk;
    public final long timestamp;
    public final boolean isInstalled;
    public final String binaryPath;
    public final long binaryTimestamp;
    public final String binaryVersion;
    public final String binaryPermissions;

    public BusyBoxCheckRecord(String device, String model, int sdk, String build, long timestamp,
                              boolean isInstalled, String binaryPath, long binaryTimestamp,
                              String binaryVersion, String binaryPermissions) {
        this.device = device;
        this.model = model;
        this.sdk = sdk;
        this.build = build;
        this.timestamp = timestamp;
        this.isInstalled = isInstalled;
        this.binaryPath = binaryPath;
        this.binaryTimestamp = binaryTimestamp;
        this.binaryVersion = binaryVersion;
        this.binaryPermissions = binaryPermissions;
    }

    /**
     * Device identity comes from android.os.Build and the time from the wall clock. The binary
     * fields are filled only when the status reports an installed binary, so a record without an
     * install always has a binaryTimestamp of 0 and null path, version and permissions.
     */
    public BusyBoxCheckRecord(BusyBoxStatus status) {
        this.timestamp = System.currentTimeMillis();
        this.isInstalled = status.installed;
        this.device = Build.DEVICE;
        this.model = Build.MODEL;
        this.sdk = Build.VERSION.SDK_INT;
        this.build = Build.DISPLAY;
        if (isInstalled) {
            this.binaryTimestamp = status.binary.lastModified();
            this.binaryPath = status.binary.absolutePath;
            this.binaryVersion = status.binary.getVersion();
            FilePermission permission = status.binary.getPermissions();
            // getPermissions may return null, so even an installed binary can have null
            // permissions.
            this.binaryPermissions = permission != null ? permission.permissions : null;
        } else {
            this.binaryTimestamp = 0;
            this.binaryPath = null;
            this.binaryVersion = null;
            this.binaryPermissions = null;
        }
    }

    /**
     * getId always returns 0 and setId ignores its argument, so a record carries no row identity
     * of its own.
     */
    @Override
    public long getId() {
        return 0;
    }

    @Override
    public void setId(long id) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in exactly the order the Parcel constructor reads them; reordering either
     * side silently shifts every later value. The boolean is written as a byte, 1 for true and 0
     * for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.device);
        dest.writeString(this.model);
        dest.writeInt(this.sdk);
        dest.writeString(this.build);
        dest.writeLong(this.timestamp);
        dest.writeByte(isInstalled ? (byte) 1 : (byte) 0);
        dest.writeString(this.binaryPath);
        dest.writeLong(this.binaryTimestamp);
        dest.writeString(this.binaryVersion);
        dest.writeString(this.binaryPermissions);
    }

    protected BusyBoxCheckRecord(Parcel in) {
        this.device = in.readString();
        this.model = in.readString();
        this.sdk = in.readInt();
        this.build = in.readString();
        this.timestamp = in.readLong();
        // Any nonzero byte reads back as true, which covers the 1 written by writeToParcel.
        this.isInstalled = in.readByte() != 0;
        this.binaryPath = in.readString();
        this.binaryTimestamp = in.readLong();
        this.binaryVersion = in.readString();
        this.binaryPermissions = in.readString();
    }

    /**
     * Android needs this static CREATOR to rebuild records from a Parcel; it delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<BusyBoxCheckRecord> CREATOR = new Creator<BusyBoxCheckRecord>() {
        @Override
        public BusyBoxCheckRecord createFromParcel(Parcel source) {
            return new BusyBoxCheckRecord(source);
        }

        @Override
        public BusyBoxCheckRecord[] newArray(int size) {
            return new BusyBoxCheckRecord[size];
        }
    };

    /** Orders newest records first. */
    @Override
    public int compare(BusyBoxCheckRecord lhs, BusyBoxCheckRecord rhs) {
        // Comparing explicitly, instead of subtracting two longs and casting to int, cannot
        // overflow. Example: lhs at 2000 and rhs at 1000 gives -1, so lhs sorts first; equal
        // timestamps give 0.
        return lhs.timestamp > rhs.timestamp ? -1 : (lhs.timestamp < rhs.timestamp) ? 1 : 0;
    }
}
