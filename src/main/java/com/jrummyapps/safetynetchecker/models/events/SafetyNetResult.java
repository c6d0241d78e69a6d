/*
 * Turns a SafetyNet response into two flags and keeps the newest such object in a static field
 * that any thread can read. The response constructor works out the flags and records itself as the
 * last result. The Parcel constructor and writeToParcel carry the same two flags as bytes, in the
 * same order. A result rebuilt from a Parcel never replaces the last result.
 */
package com.jrummyapps.safetynetchecker.models.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.jrummyapps.android.safetynet.SafetyNetHelper;

/**
 * The SafetyNet verdict for this device, posted when a check answers. The last one is kept for
 * sharing and reports.
 */
public class SafetyNetResult implements Parcelable {

  /**
   * Only the response constructor assigns this. Being volatile, a thread reading it sees the last
   * assignment made on any thread.
   */
  private static volatile SafetyNetResult lastResult;

  /** @return the last result made from a SafetyNet response, or null before any. */
  public static SafetyNetResult getLastResult() {
    return lastResult;
  }

  /** Both the CTS profile and the basic integrity matched. */
  public final boolean passed;

  /** The basic integrity failed, as on a rooted or tampered device. */
  public final boolean rooted;

  public SafetyNetResult(SafetyNetHelper.Response response) {
    // For example, ctsProfileMatch false with basicIntegrity true gives passed false and rooted
    // false. A CTS mismatch alone therefore fails without counting as rooted.
    passed = response.ctsProfileMatch && response.basicIntegrity;
    rooted = !response.basicIntegrity;
    lastResult = this;
  }

  protected SafetyNetResult(Parcel in) {
    // Reads passed, then rooted, matching the write order in writeToParcel. Swapping either side
    // would swap the two flags.
    passed = in.readByte() != 0;
    rooted = in.readByte() != 0;
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte(passed ? (byte) 1 : (byte) 0);
    dest.writeByte(rooted ? (byte) 1 : (byte) 0);
  }

  public static final Creator<SafetyNetResult> CREATOR = new Creator<SafetyNetResult>() {
    @Override public SafetyNetResult createFromParcel(Parcel source) {
      return new SafetyNetResult(source);
    }

    @Override public SafetyNetResult[] newArray(int size) {
      return new SafetyNetResult[size];
    }
  };
}
