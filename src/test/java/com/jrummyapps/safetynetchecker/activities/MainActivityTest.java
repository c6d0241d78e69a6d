/*
 * Tests MainActivity's tabs and the BusyBox install prompt, using the start and page helpers from
 * MainActivityCase. The tab test opens the activity through the launcher intent, so it also proves
 * the manifest routes the launcher there. The prompt test posts a BusyBox status on the event bus,
 * as the check would, and ticks the dialog's don't-ask-again checkbox. It then shows that posting
 * the same status again adds no dialog.
 */
package com.jrummyapps.safetynetchecker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.safetynetchecker.MainActivityCase;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.fragments.AppListFragment;
import com.jrummyapps.safetynetchecker.fragments.BusyboxResultFragment;
import com.jrummyapps.safetynetchecker.fragments.FaqFragment;
import com.jrummyapps.safetynetchecker.fragments.SafetyNetCheckingFragment;
import com.jrummyapps.safetynetchecker.utils.BusyBoxStatus;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends MainActivityCase {

  @Test public void launcherOpensMainActivityWithFourTabs() {
    Context app = RuntimeEnvironment.getApplication();
    // The launch intent is resolved from the manifest, so this fails if MainActivity is not the
    // launcher activity.
    MainActivity activity = start(app.getPackageManager()
        .getLaunchIntentForPackage(app.getPackageName()));
    TabLayout tabs = activity.findViewById(R.id.tabs);
    ViewPager pager = activity.findViewById(R.id.pager);
    String[] titles = {"SafetyNet", "BusyBox", "Root apps", "FAQ"};
    Class<?>[] pages = {SafetyNetCheckingFragment.class, BusyboxResultFragment.class,
        AppListFragment.class, FaqFragment.class};
    assertEquals(4, tabs.getTabCount());
    // Tabs are walked from last to first, so every select moves away from the current page,
    // starting from the default tab 0.
    for (int i = 3; i >= 0; i--) {
      assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
      tabs.getTabAt(i).select();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(i, pager.getCurrentItem());
      Fragment page = page(i);
      // The page must be of the expected fragment type, resumed and with a view, which shows the
      // adapter created and attached it.
      assertTrue(pages[i].isInstance(page) && page.isResumed() && page.getView() != null);
    }
  }

  @Test public void busyBoxPromptUntilDontAskAgain() {
    // Forces the prompt on, because the stored preference can survive from an earlier test; the
    // finally block puts the same value back.
    Prefs.getInstance().putBoolean("prompt_install_busybox", true);
    try {
      // A null intent gives a plain start, and the prompt dialog lives in the framework
      // FragmentManager, not the support one.
      FragmentManager fm = start(null).getFragmentManager();
      EventBus.getDefault().post(missingBusyBox());
      shadowOf(Looper.getMainLooper()).idle();
      AlertDialog dialog = (AlertDialog)
          ((DialogFragment) fm.findFragmentByTag("busybox_prompt")).getDialog();
      assertTrue(dialog.isShowing());
      ((CheckBox) dialog.findViewById(R.id.checkbox)).performClick();
      // The checkbox is ticked before the negative button is pressed, and the second half of the
      // test relies on that choice being stored.
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(fm.findFragmentByTag("busybox_prompt"));

      EventBus.getDefault().post(missingBusyBox());
      shadowOf(Looper.getMainLooper()).idle();
      // The same event arrives again, and with the preference now off no dialog fragment is added.
      assertNull(fm.findFragmentByTag("busybox_prompt"));
    } finally {
      Prefs.getInstance().putBoolean("prompt_install_busybox", true);
    }
  }

  /** A status as the BusyBox check gives it when no busybox binary exists. */
  private static BusyBoxStatus missingBusyBox() {
    // Every field is written as null and the flag byte as 0, and the write order must match what
    // BusyBoxStatus.CREATOR reads back.
    Parcel parcel = Parcel.obtain();
    parcel.writeParcelable(null, 0);
    parcel.writeString(null);
    parcel.writeStringArray(null);
    parcel.writeParcelable(null, 0);
    parcel.writeParcelable(null, 0);
    parcel.writeByte((byte) 0);
    // Rewinds to the start so the CREATOR reads the fields just written.
    parcel.setDataPosition(0);
    BusyBoxStatus status = BusyBoxStatus.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    return status;
  }
}
