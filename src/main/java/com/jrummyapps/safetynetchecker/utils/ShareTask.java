/*
 * Shares a text message about the last SafetyNet result. startShare runs the task on the thread
 * pool. createShareIntent builds an ACTION_SEND intent in the background, with subject, rooted or
 * not-rooted text and an optional screenshot. onPostExecute then logs an analytics event and
 * starts the intent on the UI thread. The activity is held through a weak reference, and both
 * stages stop when it is gone or finishing.
 */
package com.jrummyapps.safetynetchecker.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.files.FileProvider;
import com.jrummyapps.android.util.IntentUtils;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.models.events.SafetyNetResult;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ShareTask extends AsyncTask<Void, Void, Intent> {

  /**
   * Shares the SafetyNet result as text, optionally with a screenshot of the activity
   *
   * @param activity used to start the intent
   */
  public static void startShare(Activity activity, boolean attachScreenshot) {
    // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
    // queueing on the serial default executor.
    new ShareTask(activity, attachScreenshot).executeOnExecutor(THREAD_POOL_EXECUTOR);
  }

  private final WeakReference<Activity> activityRef;
  private boolean attachScreenshot;

  private ShareTask(Activity activity, boolean attachScreenshot) {
    this.activityRef = new WeakReference<>(activity);
    this.attachScreenshot = attachScreenshot;
  }

  @Override
  protected Intent doInBackground(Void... params) {
    return createShareIntent(params);
  }

  @SuppressWarnings("ConstantConditions")
  protected Intent createShareIntent(Void... params) {
    Activity activity = activityRef.get();
    // Returning null makes sendShare do nothing.
    if (activity == null || activity.isFinishing()) return null;

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
    intent.setType("text/plain");

    String deviceName = com.jaredrummler.android.device.DeviceName.getDeviceInfo(activity).getName();
    String appVersion = AppContext.getPackageInfo().versionName;
    SafetyNetResult result = SafetyNetResult.getLastResult();
    // A missing result shares the not-rooted text.
    if (result == null || !result.rooted) {
      intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_not_rooted, deviceName, appVersion));
    } else {
      intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_rooted, deviceName, appVersion));
    }

    // Any failure while capturing or writing the image leaves the text-only intent. The probe
    // intent only checks that some app accepts an image/png send before the screenshot is
    // attached.
    try {
      if (attachScreenshot) {
        Uri uri = captureScreenshot(activity);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        if (IntentUtils.isResolvable(shareIntent)) {
          // Replaces the text/plain type with the type the provider reports for the file, and the
          // grant flag lets the receiving app read the content URI.
          intent.setDataAndType(uri, activity.getContentResolver().getType(uri));
          intent.putExtra(Intent.EXTRA_STREAM, uri);
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
      }
    } catch (Exception ignored) {
    }

    return intent;
  }

  @Override
  protected void onPostExecute(Intent intent) {
    sendShare(intent);
  }

  protected void sendShare(Intent intent) {
    Activity activity = activityRef.get();
    if (activity == null || intent == null || activity.isFinishing()) return;
    try {
      SafetyNetResult result = SafetyNetResult.getLastResult();
      // The event is sent before the activity starts. A missing target app shows a message, and
      // other failures are logged to Crashlytics instead of crashing.
      Analytics.event("shared app")
              .put("safetynet", result != null && result.rooted)
              .put("busybox", BusyBoxStatus.getInstance().installed)
              .send();
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      UiHelper.showMessageRes(activity, R.string.no_apps_can_perform_this_action);
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }

  private Uri captureScreenshot(Activity activity) throws Exception {
    // The root of the content view is the whole window decor, so status and app bars are included
    // in the capture.
    final View decorView = activity.findViewById(android.R.id.content).getRootView();
    // Views may only be drawn on the UI thread; this thread waits for the capture.
    FutureTask<Bitmap> capture = new FutureTask<>(new Callable<Bitmap>() {
      @Override public Bitmap call() {
        decorView.setDrawingCacheEnabled(true);
        // The drawing cache is copied so the bitmap survives when the cache is turned off on the
        // next line.
        Bitmap bitmap = Bitmap.createBitmap(decorView.getDrawingCache());
        decorView.setDrawingCacheEnabled(false);
        return bitmap;
      }
    });
    activity.runOnUiThread(capture);
    // Blocks this background thread until the UI thread has run the capture; an exception thrown
    // there arrives wrapped and is swallowed by the caller's catch.
    Bitmap bitmap = capture.get();

    File cachePath = new File(activity.getCacheDir(), "shared_images");
    //noinspection ResultOfMethodCallIgnored
    cachePath.mkdirs();
    // The file name is fixed, so each share overwrites the previous screenshot.
    File file = new File(cachePath, "screenshot.png");
    FileOutputStream fos = new FileOutputStream(file);
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
    fos.flush();
    fos.close();

    return FileProvider.getUriForFile(activity, FileProvider.authority, file);
  }
}
