/*
 * Holds app-wide values in nested holder classes. Each holder is filled by its static initializer
 * the first time one of its fields is read, and the JVM runs that initializer once, under its own
 * lock. AppContext's getters read these fields, so the first call pays the cost. The holders form
 * a chain: DebugFlagHolder and AppLabel read PackageInfoHolder, which reads ApplicationHolder, so
 * everything rests on finding the Application.
 */
package com.jrummyapps.android.app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.jrummyapps.android.reflect.ReflectionUtils;

final class AppGlobals {

  static final class ApplicationHolder {
    @SuppressLint("StaticFieldLeak")
    static final Application application;

    static {
      Application app = AppContext.getInstance();
      // When AppContext.initialize has not run yet, the application is looked up through the
      // platform's ActivityThread by reflection and then registered, so later getInstance calls
      // see it too.
      if (app == null) {
        // Fall back to the current application of the ActivityThread
        try {
          app = ReflectionUtils.invokeMethod(Class.forName("android.app.ActivityThread"),
              "currentApplication", new Class[0]);
        } catch (ClassNotFoundException ignored) {
        }
        if (app != null) {
          AppContext.initialize(app);
        }
      }
      application = app;
    }
  }

  static final class MainHandlerHolder {
    static final Handler mainHandler = new Handler(Looper.getMainLooper());
  }

  static final class DebugFlagHolder {
    static final boolean debuggable =
        (AppContext.getPackageInfo().applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  static final class PackageInfoHolder {
    static final PackageInfo info;

    static {
      try {
        info = AppContext.getAppContext().getPackageManager().getPackageInfo(
            AppContext.getAppContext().getPackageName(), 0
        );
      } catch (PackageManager.NameNotFoundException e) {
        // A static initializer cannot throw checked exceptions. This failure reaches the caller as
        // ExceptionInInitializerError on first access.
        throw new RuntimeException();
      }
    }
  }

  static final class AppLabel {
    static final String label = AppContext.getPackageInfo().applicationInfo.loadLabel(
        AppContext.getAppContext().getPackageManager()
    ).toString();
  }
}
