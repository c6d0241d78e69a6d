package com.jrummyapps.android.root.superuser;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.shell.Shell;
import com.jrummyapps.android.sysprop.SystemProps;

/**
 * Contains root information about the device.
 */
public class RootInfo implements Parcelable {

    /**
     * Enum representing different SUPERUSER app management apps
     */
    public enum SuperUserApp {
        /**
         * Order matters: detectSuperUserApp checks constants in declaration order and returns the
         * first installed match. Ordinals are also written to parcels, so reordering or inserting
         * constants changes what a parcelled value reads back as.
         */
        SUPERSU("SuperSU", "eu.chainfire.supersu", "eu.chainfire.supersu.pro"),
        KINGROOT("KingRoot", "com.kingroot.kinguser"),
        KINGO_SUPERUSER("Kingo SuperUser", "com.kingouser.com"),
        SUPERUSER("Superuser", "com.koushikdutta.superuser"),
        /**
         * PRIVACY_GUARD and EMBEDED_SUPERUSER share a package name, so detectSuperUserApp tells
         * them apart from the su version string rather than from the package manager.
         */
        PRIVACY_GUARD("Privacy Guard", "com.android.settings"),
        EMBEDED_SUPERUSER("Superuser", "com.android.settings"),
        THIRDPARTY_SUPERUSER("Superuser", "com.thirdparty.superuser"),
        CHAINS_DD_SUPERUSER("Superuser", "com.noshufou.android.su", "com.noshufou.android.su.elite"),
        SUPERUSER_X("superuser X [L]", "com.bitcubate.android.su.installer");

        public final String label;
        public final String packageName;
        public final String fallbackPackageName;

        SuperUserApp(String label, String packageName) {
            this(label, packageName, null);
        }

        SuperUserApp(String label, String packageName, String fallbackPackageName) {
            this.label = label;
            this.packageName = packageName;
            this.fallbackPackageName = fallbackPackageName;
        }
    }

    /**
     * Detection runs once, on the first call, inside the holder's class initialisation. It runs
     * shell commands, so that first call blocks.
     */
    public static RootInfo getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Gathers all root checks into one snapshot. The detection cost is finishedAt minus startedAt.
     */
    public static RootInfo detect() {
        long startedAt = System.currentTimeMillis();

        // get output of id
        String idOutput = Shell.ShellExecutor.run(new String[]{"id"}).getStdout();

        // is the uid of the process 0 (root)
        boolean isRootUid = idOutput.contains("uid=0");

        // the superuser management app installed
        SuperUserApp superUserApp = detectSuperUserApp();

        // the su binary
        SuBinary suBinary = SuBinary.getInstance();

        // SELinux is enforcing
        boolean isEnforcing = Shell.ShellExecutor.isSelinuxEnforcing();

        // get the access level from the system property
        int accessLevel = getRootAccessLevel();

        // 1000 is the "property not set" default of getRootAccessLevel. Any value the property
        // does hold, including 0, overrides the checks below. A root uid takes precedence over a
        // usable su binary.
        if (accessLevel == 1000) {
            // no level set by the property, determine it from the checks
            if (isRootUid) {
                // we were 0 from the self check
                accessLevel = 3;
            } else if (suBinary.isUsable) {
                // superuser binary worked
                accessLevel = 4;
            } else {
                // Not a usable su binary
                accessLevel = 0;
            }
        }

        long finishedAt = System.currentTimeMillis();

        return new RootInfo(accessLevel, superUserApp, suBinary, isRootUid, isEnforcing, idOutput, startedAt, finishedAt);
    }

    /**
     * Reads the root access level from the persist.sys.root_access system property.
     *
     * @return The access level, or 1000 if the property is not set
     */
    public static int getRootAccessLevel() {
        return SystemProps.getInt("persist.sys.root_access", 1000);
    }

    /**
     * Detect the SuperUser app installed on the device
     *
     * @return - Known SuperUserApp enum else null
     */
    public static SuperUserApp detectSuperUserApp() {
        SuperUserApp superUserApp = null;
        boolean foundSettings = false;
        PackageManager pm = AppContext.getAppContext().getPackageManager();

        // Returns the first constant whose package is installed, or null when none is.
        for (SuperUserApp app : SuperUserApp.values()) {
            String pkgName = app.packageName;

            // special case for settings, since privacy guard
            // and embedded superuser look like a settings package
            if (pkgName.equals("com.android.settings")) {
                // Both settings-package constants lead to the same check, so it runs only for the
                // first of them.
                if (foundSettings) {
                    continue;
                }
                foundSettings = true;

                SuBinary suBinary = SuBinary.getInstance();

                if (!TextUtils.isEmpty(suBinary.version) && suBinary.version.contains(" ")) {
                    try {
                        // The second space-separated token of the su version is compared with the
                        // settings package name. A version with a trailing space but no second
                        // token throws here, and the exception is ignored.
                        String pkgToGet = suBinary.version.split(" ")[1];
                        if (pkgToGet.equals(pkgName)) {
                            return SuperUserApp.EMBEDED_SUPERUSER;
                        }

                        if (pkgToGet.endsWith("-su")) {
                            // privacy guard requires lollipop
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                return SuperUserApp.PRIVACY_GUARD;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // A settings-package constant is never matched through an installed-package
                // lookup.
                continue;
            }

            try {
                PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                if (pi != null) {
                    superUserApp = app;
                    break;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        return superUserApp;
    }

    /** The detected superuser app, or {@code null} if none */
    public final SuperUserApp superUserApp;
    /** The root access level */
    public final int accessLevel;
    /** The su binary */
    public final SuBinary suBinary;
    /** Is uid 0 */
    public final boolean isRootUid;
    /** Is selinux enforcing */
    public final boolean isEnforcing;
    /** The output from the id command */
    public final String idOutput;
    /** The time at which the root info was started */
    public final long startedAt;
    /** The time at which the root info finished loading */
    public final long finishedAt;

    public RootInfo(int accessLevel, SuperUserApp superUserApp, SuBinary suBinary, boolean isRootUid, boolean isEnforcing, String idOutput, long startedAt, long finishedAt) {
        this.accessLevel = accessLevel;
        this.superUserApp = superUserApp;
        this.suBinary = suBinary;
        this.isRootUid = isRootUid;
        this.isEnforcing = isEnforcing;
        this.idOutput = idOutput;
        this.startedAt = startedAt;
        this.finishedAt = finishedAt;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.accessLevel);
        // -1 marks a null app and must match the check in the Parcel constructor.
        dest.writeInt(this.superUserApp == null ? -1 : this.superUserApp.ordinal());
        dest.writeParcelable(this.suBinary, flags);
        dest.writeByte(this.isRootUid ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isEnforcing ? (byte) 1 : (byte) 0);
        dest.writeString(idOutput);
        dest.writeLong(this.startedAt);
        dest.writeLong(this.finishedAt);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side alone shifts
     * every later field.
     */
    protected RootInfo(Parcel in) {
        this.accessLevel = in.readInt();
        int tmpSuperUserName = in.readInt();
        this.superUserApp = tmpSuperUserName == -1 ? null : SuperUserApp.values()[tmpSuperUserName];
        this.suBinary = in.readParcelable(SuBinary.class.getClassLoader());
        this.isRootUid = in.readByte() != 0;
        this.isEnforcing = in.readByte() != 0;
        this.idOutput = in.readString();
        this.startedAt = in.readLong();
        this.finishedAt = in.readLong();
    }

    public static final Creator<RootInfo> CREATOR = new Creator<RootInfo>() {
        @Override public RootInfo createFromParcel(Parcel source) {
            return new RootInfo(source);
        }

        @Override public RootInfo[] newArray(int size) {
            return new RootInfo[size];
        }
    };

    private static final class InstanceHolder {
        static final RootInfo INSTANCE = RootInfo.detect();
    }
}
