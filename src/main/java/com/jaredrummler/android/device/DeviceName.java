/*
 * Reports this device's manufacturer, codename, model and a display name derived from the model.
 * getDeviceInfo gathers the Build fields in one call. with(context).request(callback) does the
 * same lookup and delivers the result later on the main thread, with a null error.
 */
package com.jaredrummler.android.device;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Names this device. There is no database of market names here, so a codename and model are
 * never matched and the market name is the capitalised model.
 */
public class DeviceName {

  /** @return the market name of this device: its capitalised {@link Build#MODEL} */
  public static String getDeviceName() {
    String model = Build.MODEL;
    // Only the first character is upper-cased, so "pixel 7" becomes "Pixel 7". A null or empty
    // model is returned unchanged, which means charAt(0) is never reached for it.
    return TextUtils.isEmpty(model) ? model : Character.toUpperCase(model.charAt(0)) + model.substring(1);
  }

  /**
   * @return the market name of the device with this codename and model, or the fallback when it
   *     is not known (always, as there is no database)
   */
  public static String getDeviceName(String codename, String model, String fallback) {
    // The codename and model are ignored, and the fallback is returned as given, null included.
    return fallback;
  }

  /** @return what is known about this device */
  public static DeviceInfo getDeviceInfo(Context context) {
    // The context is not read. Every field comes from Build, with getDeviceName() supplying the
    // market name.
    return new DeviceInfo(Build.MANUFACTURER, getDeviceName(), Build.DEVICE, Build.MODEL);
  }

  public static Request with(Context context) {
    return new Request(context);
  }

  public static final class Request {

    private final Context context;

    Request(Context context) {
      this.context = context;
    }

    /** Looks up the device info and hands it to the callback on the main thread. */
    public void request(final Callback callback) {
      // The lookup runs synchronously on the caller's thread before posting, so only the callback
      // is deferred. Even when called from the main thread, the callback waits until the current
      // message has finished.
      final DeviceInfo info = getDeviceInfo(context);
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override public void run() {
          // The error argument is always null here.
          callback.onFinished(info, null);
        }
      });
    }
  }

  public interface Callback {
    void onFinished(DeviceInfo info, Exception error);
  }

  public static final class DeviceInfo {

    public final String manufacturer;
    public final String marketName;
    public final String codename;
    public final String model;

    public DeviceInfo(String manufacturer, String marketName, String codename, String model) {
      this.manufacturer = manufacturer;
      this.marketName = marketName;
      this.codename = codename;
      this.model = model;
    }

    /** @return the name to show: the market name */
    public String getName() {
      return marketName;
    }
  }
}
