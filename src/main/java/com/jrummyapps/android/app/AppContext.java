package com.jrummyapps.android.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Handler;

/**
 * A helper class for setting and getting the application context.
 * Initialize the application context by either adding this to your Application class or
 * extending it.
 *
 * <pre><code>public class MyApplication extends Application {
 *
 *     public void onCreate() {
 *         super.onCreate();
 *         AppContext.initialize(this)
 *     }
 * }</code></pre>
 */
public class AppContext extends Application {

  /**
   * Holds the Application for the whole process lifetime. That is why the static-field-leak lint
   * warning is suppressed.
   */
  @SuppressLint("StaticFieldLeak")
  private static Application instance;

  /**
   * Only the first non-null call takes effect. Later calls are ignored, so ActivityTracker is
   * registered at most once.
   */
  public static void initialize(Application application) {
    if (instance == null) {
      instance = application;
      ActivityTracker.register(application);
    }
  }

  /**
   * Gets the application instance.
   *
   * @param <T> The type of the application
   * @return The instance of the application that was passed to {@link #initialize(Application)}
   * or {@code null}
   */
  public static <T extends Application> T getInstance() {
    //noinspection unchecked
    return (T) instance;
  }

  /**
   * @return The app's global context
   */
  public static Application getAppContext() {
    // Resolved once, on first use. If initialize was never called, the application is looked up
    // through ActivityThread instead.
    return AppGlobals.ApplicationHolder.application;
  }

  /**
   * @return A handler that uses the application's main looper
   */
  public static Handler getMainHandler() {
    return AppGlobals.MainHandlerHolder.mainHandler;
  }

  /**
   * @return {@code true} if the app is flagged as debuggable
   */
  public static boolean isDebuggable() {
    return AppGlobals.DebugFlagHolder.debuggable;
  }

  /**
   * @return Get the information of this application's package, as found in
   * {@link android.content.pm.PackageManager}.
   */
  public static PackageInfo getPackageInfo() {
    return AppGlobals.PackageInfoHolder.info;
  }

  /**
   * @return The application's label
   */
  public static String getAppLabel() {
    return AppGlobals.AppLabel.label;
  }

  /**
   * Subclasses that call super.onCreate() are initialized without calling initialize themselves.
   */
  @Override public void onCreate() {
    super.onCreate();
    initialize(this);
  }
}
