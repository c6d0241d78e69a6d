/*
 * Immutable record of an app's display texts, launch intent, icon URI, package name and installed
 * flag, parcelable so it can travel in Intents or Bundles. writeToParcel and the Parcel
 * constructor must handle the seven fields in the same order, since a parcel has no field names;
 * CREATOR is what Android calls to rebuild an instance.
 */
package com.jrummyapps.safetynetchecker.models;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {

    public final String title;
    public final String subtitle;
    public final String summary;
    public final Intent launchIntent;
    public final String iconUri;
    public final String packageName;
    public final boolean installed;

    public AppInfo(
            String title,
            String subtitle,
            String summary,
            Intent launchIntent,
            String iconUri,
            String packageName,
            boolean installed
    ) {
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.launchIntent = launchIntent;
        this.iconUri = iconUri;
        this.packageName = packageName;
        this.installed = installed;
    }

    AppInfo(Parcel in) {
        title = in.readString();
        subtitle = in.readString();
        summary = in.readString();
        // The Intent class loader is needed to unmarshal the nested parcelable.
        launchIntent = in.readParcelable(Intent.class.getClassLoader());
        iconUri = in.readString();
        packageName = in.readString();
        // Written as 1 or 0; any value other than 1 reads as false.
        installed = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(summary);
        dest.writeParcelable(launchIntent, flags);
        dest.writeString(iconUri);
        dest.writeString(packageName);
        dest.writeInt(installed ? 1 : 0);
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };
}
