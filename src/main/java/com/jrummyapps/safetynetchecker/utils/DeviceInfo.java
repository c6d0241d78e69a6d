/*
 * Keeps one lazily created DeviceInfo and caches the device's display name. getDeviceName first
 * tries a lookup from Build.DEVICE and Build.MODEL. If that gives nothing, it stores a fallback
 * name and starts an asynchronous request. When the request succeeds, the details go to analytics
 * if the remote flag get_device_info is on, the cached name is replaced, and a DeviceNameEvent is
 * posted so views showing the earlier name can update.
 */
package com.jrummyapps.safetynetchecker.utils;

import android.os.Build;

import com.jaredrummler.android.device.DeviceName;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.config.RemoteConfig;

import org.greenrobot.eventbus.EventBus;

/**
 * A class for holding information on the device.
 */
public class DeviceInfo {

  public static DeviceInfo getInstance() {
    // Double-checked locking: the volatile instance field makes a fully built object visible to
    // the unlocked first check.
    if (instance == null) {
      synchronized (DeviceInfo.class) {
        if (instance == null) {
          instance = new DeviceInfo();
        }
      }
    }
    return instance;
  }

  /**
   * @return The name of this device. If it is not known yet, it is looked up in the background
   *     and posted as a {@link DeviceNameEvent}.
   */
  public String getDeviceName() {
    // Only the first call does a lookup. Later calls return the cached value, which is the
    // fallback name until the request finishes.
    if (deviceName == null) {
      deviceName = DeviceName.getDeviceName(Build.DEVICE, Build.MODEL, null);
      if (deviceName == null) {
        deviceName = DeviceName.getDeviceName();
        // The application context is used, so the request holds no reference to a screen.
        DeviceName.with(AppContext.getAppContext()).request(new DeviceName.Callback() {
          @Override
          public void onFinished(DeviceName.DeviceInfo result, Exception error) {
            // On an error or a null result the fallback name stays and no event is posted.
            if (error == null && result != null) {
              onDeviceInfo(result);
              deviceName = result.getName();
              EventBus.getDefault().post(new DeviceNameEvent(deviceName));
            }
          }
        });
      }
    }
    return deviceName;
  }

  String deviceName;

  void onDeviceInfo(DeviceName.DeviceInfo deviceInfo) {
    // Device details are sent only when the remote config flag is on.
    if (RemoteConfig.getInstance().getBoolean("get_device_info")) {
      Analytics.event("retrieved device info")
          .put("codename", deviceInfo.codename)
          .put("model", deviceInfo.model)
          .put("manufacturer", deviceInfo.manufacturer)
          .put("marketName", deviceInfo.marketName)
          .put("name", deviceInfo.getName())
          .send();
    }
  }

  private static volatile DeviceInfo instance;

  /**
   * Carries the name resolved by the background request, for subscribers such as
   * SafetyNetCheckingFragment.
   */
  public static final class DeviceNameEvent {

    public final String deviceName;

    DeviceNameEvent(String deviceName) {
      this.deviceName = deviceName;
    }
  }
}
