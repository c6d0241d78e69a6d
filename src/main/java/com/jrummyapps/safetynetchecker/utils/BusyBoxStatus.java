/*
 * Takes a BusyBox snapshot: whether the binary exists, its version and command list, and an Intent
 * that opens an installer app or its Play Store page. detect builds a fresh, unchangeable snapshot
 * on every call. getInstance keeps the first snapshot behind double-checked locking. The
 * Parcelable methods carry all six fields in one fixed order so the snapshot can pass between
 * components.
 */
package com.jrummyapps.safetynetchecker.utils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.binaries.tools.BusyBox;

import java.util.Set;

/**
 * A class holding the results of the Busybox check.
 */
public class BusyBoxStatus implements Parcelable {

  /** The Busybox instance. */
  public final BusyBox binary;

  /** The Busybox version name. */
  public final String binaryVersion;

  /** The binaries provided by busybox. */
  public final String[] binaries;

  /** The package info of an installer app, or of the Play Store. */
  public final PackageInfo packageInfo;

  /** The launch intent for the installer app, or for its Play Store page. */
  public final Intent launchIntent;

  /** Does the BusyBox binary exist? */
  public final boolean installed;

  /**
   * volatile so that double-checked locking hands other threads a fully built instance.
   */
  private static volatile BusyBoxStatus instance;

  /**
   * Get the current {@code BusyBoxStatus} singleton instance.
   */
  public static BusyBoxStatus getInstance() {
    // detect() runs at most once here, and later calls return the cached result. Call detect()
    // directly for a fresh check.
    if (instance == null) {
      synchronized (BusyBoxStatus.class) {
        if (instance == null) {
          instance = detect();
        }
      }
    }
    return instance;
  }

  /**
   * Perform a new BusyBox check and return the result.
   */
  public static BusyBoxStatus detect() {
    BusyBox busyBox = BusyBox.getInstance();
    // Existence is checked first, and the version and commands are read only for a binary that
    // exists.
    boolean exists = busyBox.exists();

    String version = null;
    String[] binaries = null;
    if (exists) {
      version = busyBox.getVersion();
      // A missing version becomes "" and a leading "v" is dropped, so "v1.2" becomes "1.2".
      if (version == null) {
        version = "";
      } else if (version.startsWith("v")) {
        version = version.substring(1);
      }
      // The array follows the set's own iteration order, so callers should not expect the commands
      // to be sorted.
      Set<String> commands = busyBox.getCommands();
      // binaries and version stay null when the binary does not exist.
      binaries = commands.toArray(new String[commands.size()]);
    }

    PackageInfo packageInfo = null;
    Intent launchIntent = null;
    // The app context must already be set up before detect runs, since the package lookups need
    // it.
    PackageManager packageManager = AppContext.getAppContext().getPackageManager();
    // The first installer in enum order that is installed, as its main or pro package, wins. The
    // loop stops there even if that package has no launch intent.
    for (BusyBox.Installer installer : BusyBox.Installer.values()) {
      try {
        // A flags value of 0 asks only for the basic package fields. That includes packageName,
        // which the launch lookup uses below.
        packageInfo = packageManager.getPackageInfo(installer.packageName, 0);
      } catch (PackageManager.NameNotFoundException e) {
        try {
          // fall back to the pro package, if there is one
          if (installer.proPackageName != null) {
            packageInfo = packageManager.getPackageInfo(installer.proPackageName, 0);
          }
        } catch (PackageManager.NameNotFoundException ignore) {
          // pro not installed
        }
      }
      // packageInfo is null at the top of every pass, because the loop breaks as soon as it is
      // set. A match therefore always belongs to the installer being tried.
      if (packageInfo != null) {
        // This can return null for a package with no launcher activity. That null sends control
        // into the Play Store branch below.
        launchIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
        break;
      }
    }

    // If no installer app can be launched, open its Play Store page
    if (packageInfo == null || launchIntent == null) {
      // The store link always points at the JRUMMY_APPS installer, whichever installer was found,
      // or none.
      String packageName = BusyBox.Installer.JRUMMY_APPS.packageName;
      try {
        // packageInfo now describes the store app. If the store is missing, packageInfo keeps its
        // earlier value, which may be null or an installer that had no launch intent.
        packageInfo = packageManager.getPackageInfo("com.android.vending", 0);
        // The market scheme is used only when the store app is installed.
        launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
      } catch (PackageManager.NameNotFoundException e) {
        // Without the store app, the listing opens as a web page instead.
        launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
      }
      // Applied to both the store intent and the web fallback.
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    }

    // For example, if the binary reports "v1.30.1" and no installer is installed but the store is,
    // the result is installed true, version "1.30.1", the store's package info and a market
    // intent.
    return new BusyBoxStatus(busyBox, version, binaries, packageInfo, launchIntent, exists);
  }

  /**
   * Private, so new snapshots come only from detect or from a Parcel.
   */
  private BusyBoxStatus(BusyBox busyBox, String binaryVersion, String[] binaries, PackageInfo packageInfo, Intent launchIntent, boolean installed) {
    this.binary = busyBox;
    this.binaryVersion = binaryVersion;
    this.binaries = binaries;
    this.packageInfo = packageInfo;
    this.launchIntent = launchIntent;
    this.installed = installed;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Fields are written in the same order the Parcel constructor reads them. A null binaries
    // array survives the round trip as null.
    dest.writeParcelable(this.binary, 0);
    dest.writeString(this.binaryVersion);
    dest.writeStringArray(this.binaries);
    dest.writeParcelable(this.packageInfo, 0);
    dest.writeParcelable(this.launchIntent, 0);
    // Stored as a byte; any nonzero value reads back as true.
    dest.writeByte(this.installed ? (byte) 1 : (byte) 0);
  }

  protected BusyBoxStatus(Parcel in) {
    // Each Parcelable field is read with its own class's loader. The reads must stay in the order
    // writeToParcel uses.
    this.binary = in.readParcelable(BusyBox.class.getClassLoader());
    this.binaryVersion = in.readString();
    this.binaries = in.createStringArray();
    this.packageInfo = in.readParcelable(PackageInfo.class.getClassLoader());
    this.launchIntent = in.readParcelable(Intent.class.getClassLoader());
    this.installed = in.readByte() != 0;
  }

  public static final Creator<BusyBoxStatus> CREATOR = new Creator<BusyBoxStatus>() {
    @Override
    public BusyBoxStatus createFromParcel(Parcel source) {
      return new BusyBoxStatus(source);
    }

    @Override
    public BusyBoxStatus[] newArray(int size) {
      return new BusyBoxStatus[size];
    }
  };
}
