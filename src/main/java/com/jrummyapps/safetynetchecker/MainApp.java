/*
 * Sets up process-wide services when the application starts: Crashlytics crash reporting,
 * analytics loggers, a default EventBus, the ad cache and a Picasso singleton that can load
 * installed app icons. The application registers itself on EventBus so it can log exceptions
 * thrown by other subscribers. A nested log tree forwards warnings and errors to Crashlytics. A
 * device-model analytics event is sent 15 seconds after start.
 */
package com.jrummyapps.safetynetchecker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jrummyapps.android.ResourcesApplication;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.analytics.AnalyticsLoggers;
import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.util.Logger;
import com.jrummyapps.safetynetchecker.utils.DeviceInfo;
import com.jrummyapps.safetynetchecker.util.ads.AdCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import io.fabric.sdk.android.Fabric;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.SubscriberExceptionEvent;

public class MainApp extends ResourcesApplication {

  @Override public void onCreate() {
    super.onCreate();
    Logger.plant(new CrashLogTree());
    // Fabric has to be initialized before the Crashlytics.setString calls below and before
    // CrashLogTree reports anything.
    Fabric.with(this,
        new Crashlytics(), new Answers());
    Crashlytics.setString("GIT_SHA", "781b5cf");
    Crashlytics.setString("BUILD_TIME", "2018-01-10T11:07Z");
    Crashlytics.setString("BUILD_TYPE", "release");
    Analytics.setLogger(AnalyticsLoggers.create());
    Analytics.setLogger(new AnalyticsLogger());

    // When isDebuggable() is true, subscriber exceptions are logged and rethrown. Otherwise they
    // arrive only as SubscriberExceptionEvent, which onEvent below logs.
    org.greenrobot.eventbus.EventBus.builder()
      .logNoSubscriberMessages(isDebuggable())
      .logSubscriberExceptions(isDebuggable())
      .throwSubscriberException(isDebuggable())
      .installDefaultEventBus();
    // installDefaultEventBus has to run first, because it throws if a default bus already exists.
    // Registering this object is what lets onEvent receive SubscriberExceptionEvent.
    org.greenrobot.eventbus.EventBus.getDefault()
                                          .register(this);

    // Called only for its side effect; the returned name is discarded.
    DeviceInfo.getInstance()
              .getDeviceName();

    AdCache.init(this);

    // Picasso allows setSingletonInstance only once and only before any Picasso.with call, which
    // is why it is done in onCreate.
    Picasso.setSingletonInstance(new Picasso.Builder(this)
        .addRequestHandler(new AppIconRequestHandler()).build());

    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        // The model is sent twice: under "name" as manufacturer plus model, and under a key that
        // is the manufacturer itself.
        Analytics.event("device_model")
            .put("name", Build.MANUFACTURER + " " + Build.MODEL)
            .put(Build.MANUFACTURER, Build.MODEL)
            .send();
      }
    }, 15 * 1000);
  }

  @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(SubscriberExceptionEvent event) {
    Logger.error("Crash in onEvent() in " + event.causingSubscriber.getClass()
      .getSimpleName() + " while handling " + event.causingEvent.getClass()
      .getSimpleName(), event.throwable);
  }

  static final class CrashLogTree extends Logger.Tree {
    @Override protected void log(int priority, String tag, String message, Throwable t) {
      // Verbose, debug and info messages are dropped; only higher priorities such as WARN and
      // ERROR reach Crashlytics.
      if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
        return;
      }
      Crashlytics.setInt("priority", priority);
      Crashlytics.setString("tag", tag);
      Crashlytics.setString("message", message);

      // Without a throwable, the message is wrapped in a new Exception so it is still recorded as
      // a non-fatal report.
      if (t == null) {
        Crashlytics.logException(new Exception(message));
      } else {
        Crashlytics.logException(t);
      }
    }
  }


  /** Loads {@code pkg:<package name>}, the image address of an installed app, as its icon. */
  static final class AppIconRequestHandler extends RequestHandler {
    @Override public boolean canHandleRequest(Request data) {
      return "pkg".equals(data.uri.getScheme());
    }

    /**
     * The package name is the scheme-specific part, e.g. pkg:com.example.app gives
     * com.example.app. An unknown package becomes an IOException, so Picasso treats it as a failed
     * load and shows the error drawable.
     */
    @Override public Result load(Request request, int networkPolicy) throws IOException {
      Context context = AppContext.getAppContext();
      try {
        return new Result(com.d.a.b_2.a(context).a(context.getPackageManager()
            .getApplicationInfo(request.uri.getSchemeSpecificPart(), 0)), Picasso.LoadedFrom.DISK);
      } catch (PackageManager.NameNotFoundException e) {
        throw new IOException(e);
      }
    }
  }

  static class AnalyticsLogger implements Analytics.Logger {

    @Override
    public void logEvent(String event, Bundle params) {
      // Uses the application context, so the logger keeps no reference to an activity.
      FirebaseAnalytics.getInstance(AppContext.getAppContext())
              .logEvent(event, params);
    }
  }

}
