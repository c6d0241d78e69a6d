/*
 * Base class for tests that drive MainActivity through a Robolectric controller. start builds the
 * activity from an intent, runs it through setup and keeps the controller in a shared field. page
 * reads that field to find a pager fragment by the tag the support FragmentPagerAdapter gives each
 * page. finish tears the activity down after each test.
 */
package com.jrummyapps.safetynetchecker;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.jrummyapps.safetynetchecker.activities.MainActivity;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity, and ends it after the test. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainActivityCase {

  protected ActivityController<MainActivity> controller;

  protected MainActivity start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    return controller.get();
  }

  /** The page of the main pager at the position, as its adapter tags it. */
  @SuppressWarnings("unchecked")
  protected <T extends Fragment> T page(int position) {
    return (T) controller.get().getSupportFragmentManager()
        .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
  }

  @After public void finish() {
    // A test that never called start leaves the controller null, so there is nothing to tear down.
    if (controller != null) {
      controller.pause().stop().destroy();
    }
  }
}
