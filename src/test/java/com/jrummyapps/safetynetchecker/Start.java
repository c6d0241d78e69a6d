/*
 * Boots the app under Robolectric with MainApp as the application and opens MainActivity. For each
 * pager tab it lays the window out at 1080 by 1920, prints the visible texts and writes a PNG of
 * the screen. main runs the class through JUnit and turns the result into the process exit code.
 * The single test starts the app server first, prints the exchanges it recorded after the tabs,
 * and stops it in every case.
 */
package com.jrummyapps.safetynetchecker;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jrummyapps.safetynetchecker.activities.MainActivity;

import example.service.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: boots the app under Robolectric (the host) through its manifest, MainApp then
 * MainActivity, shows each main tab, prints its visible texts and writes target/screens/tab-N.png.
 * The app's server is the stand-in in stubs/ (example.service.AppServer), reached as the HTTP
 * proxy; what it received and served is printed after the tabs.
 * Run with {@code mvn -B -q test-compile exec:exec}; not a test, so the test command skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MainApp.class)
public class Start {

  private static final int WIDTH = 1080;
  private static final int HEIGHT = 1920;

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Start.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // The exit code is 0 only when the run passed, so a calling script can detect a failure.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void start() throws Exception {
    AppServer server = AppServer.start();
    try {
      showTabs();
      // A second settle gives requests started by the later tabs time to reach the server before
      // its exchanges are read.
      settle();
      System.out.println("== service.example (stubs/example/service/AppServer.java)");
      for (String exchange : server.getExchanges()) {
        System.out.println("   " + exchange);
      }
    } finally {
      server.stop();
    }
  }

  private static void showTabs() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewPager pager = activity.findViewById(R.id.pager);
    File dir = new File("target/screens");
    // The path is relative to the working directory, and files from an earlier run with the same
    // names are overwritten.
    dir.mkdirs();
    for (int i = 0; i < pager.getAdapter().getCount(); i++) {
      // Passing false switches page without the scroll animation, so the new page is current at
      // once.
      pager.setCurrentItem(i, false);
      settle();
      View root = activity.getWindow().getDecorView();
      // The decor view is measured and laid out by hand at the screen size, because both the
      // visibility checks in printTexts and the drawing need real bounds.
      layout(root);
      System.out.println("== Tab " + i + ": " + pager.getAdapter().getPageTitle(i));
      printTexts(root);
      // With GraphicsMode NATIVE, drawing into this ARGB_8888 bitmap renders real pixels.
      Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      File file = new File(dir, "tab-" + i + ".png");
      try (FileOutputStream out = new FileOutputStream(file)) {
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("   screen: " + file);
    }
  }

  /** Lets the checks running on background threads finish and post their results. */
  private static void settle() throws InterruptedException {
    // Twenty rounds of an idle followed by a 100 ms sleep give background threads about two
    // seconds, and each round runs whatever they have posted. The final idle runs what was posted
    // during the last sleep.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void layout(View root) {
    root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, WIDTH, HEIGHT);
  }

  private static void printTexts(View view) {
    // Skips a hidden or off-screen view together with its whole subtree, so only texts a user
    // could see are printed.
    if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
      return;
    }
    if (view instanceof TextView) {
      CharSequence text = ((TextView) view).getText();
      if (text != null && text.toString().trim().length() > 0) {
        // Line breaks inside one text are shown as " / ", so each view prints on one line; for
        // example "A\nB" prints as "A / B".
        System.out.println("   " + text.toString().trim().replace("\n", " / "));
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
