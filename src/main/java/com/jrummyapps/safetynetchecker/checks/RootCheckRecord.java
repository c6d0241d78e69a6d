/*
 * Immutable value object for one root check: device facts (device, model, sdk, build), the check's
 * result, output and runtime, the binary's path, timestamp, version and permissions, the superuser
 * app and the SELinux flag. Every field is final and is set once in the constructor.
 */
package com.jrummyapps.safetynetchecker.checks;

import com.jrummyapps.android.database.Entity;

/**
 * One root check result plus the device it ran on, as stored by {@link RootCheckHistoryTable}.
 */
public class RootCheckRecord implements Entity {

    public final String device;
    public final String model;
    public final int sdk;
    public final String build;
    public final long timestamp;
    public final boolean accessGranted;
    public final String stdout;
    public final String binaryPath;
    public final long binaryTimestamp;
    public final String binaryVersion;
    public final String binaryPermissions;
    public final String superuserApp;
    public final boolean selinux;
    public final long runtime;

    /**
     * Callers pass fourteen values by position, many of them of the same type, so two swapped
     * Strings or longs still compile.
     */
    public RootCheckRecord(String device, String model, int sdk, String build, long timestamp,
                           boolean accessGranted, String stdout, String binaryPath, long binaryTimestamp,
                           String binaryVersion, String binaryPermissions, String superuserApp,
                           boolean selinux, long runtime) {
        this.device = device;
        this.model = model;
        this.sdk = sdk;
        this.build = build;
        this.timestamp = timestamp;
        this.accessGranted = accessGranted;
        this.stdout = stdout;
        this.binaryPath = binaryPath;
        this.binaryTimestamp = binaryTimestamp;
        this.binaryVersion = binaryVersion;
        this.binaryPermissions = binaryPermissions;
        this.superuserApp = superuserApp;
        this.selinux = selinux;
        this.runtime = runtime;
    }

    @Override
    public long getId() {
        // Always 0, and setId keeps nothing, so a record carries no id of its own.
        return 0;
    }

    @Override
    public void setId(long id) {
    }
}
