package com.jrummyapps.android.files;

import android.os.Parcelable;

/**
 * An extension of the {@link android.os.Parcelable} interface for a {@link java.io.File} object.
 */
public interface ParcelableFile extends Parcelable {
}
