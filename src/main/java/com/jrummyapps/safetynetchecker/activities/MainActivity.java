/*
 * On creation it sets up the four-tab pager and its TabLayout; after that it acts on menu items
 * and on EventBus events. It is registered with EventBus only between onStart and onStop, so
 * intents and BusyBox results posted while it is stopped do not reach it. The creation link and
 * intents from events both go through startIntent, which turns a missing target app into a message
 * instead of a crash. The refresh item only posts a RefreshEvent for other subscribers to handle.
 */
package com.jrummyapps.safetynetchecker.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.jrummyapps.android.preferences.activities.MainPreferenceActivity;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.theme.app.BaseActivity;
import com.jrummyapps.android.util.IntentUtils;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.dialog.BusyBoxPromptDialog;
import com.jrummyapps.safetynetchecker.fragments.AppListFragment;
import com.jrummyapps.safetynetchecker.fragments.BusyboxResultFragment;
import com.jrummyapps.safetynetchecker.fragments.FaqFragment;
import com.jrummyapps.safetynetchecker.fragments.SafetyNetCheckingFragment;
import com.jrummyapps.safetynetchecker.models.events.RefreshEvent;
import com.jrummyapps.safetynetchecker.utils.BusyBoxStatus;
import com.jrummyapps.safetynetchecker.utils.Globals;
import com.jrummyapps.safetynetchecker.utils.ReportTask;
import com.jrummyapps.safetynetchecker.utils.ShareTask;
import com.jrummyapps.safetynetchecker.utils.UiHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The start screen: tabs SafetyNet, BusyBox, root apps and FAQ. While started it starts the
 * intents posted as {@link Globals.IntentHolder} and asks to install BusyBox when it is missing.
 */
public class MainActivity extends BaseActivity {

  private static final String EXTRA_WEB_LINK = "web_link";
  private static final String BUSYBOX_PROMPT_TAG = "busybox_prompt";

  /**
   * The order must match the cases in TabsAdapter.getItem: 0 SafetyNet, 1 BusyBox, 2 root apps, 3
   * FAQ. The array's length is also the page count.
   */
  private static final int[] TAB_TITLES = {
      R.string.safety_net, R.string.busybox, R.string.root_apps, R.string.faq
  };

  /**
   * @param webLink a page to open once the activity is created, or null
   */
  public static Intent createIntent(Context context, String webLink) {
    // With a null link the extra is null, and onCreate opens nothing.
    return new Intent(context, MainActivity.class).putExtra(EXTRA_WEB_LINK, webLink);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    ViewPager viewPager = findViewById(R.id.pager);
    viewPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
    // Keeps every tab's fragment and view alive, as TabbedActivity does: the tabs save their
    // state from their views.
    viewPager.setOffscreenPageLimit(TAB_TITLES.length);
    ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    // Opened on first creation only, not again when the activity is recreated.
    String webLink = getIntent().getStringExtra(EXTRA_WEB_LINK);
    if (savedInstanceState == null && !TextUtils.isEmpty(webLink)) {
      startIntent(IntentUtils.createWebIntent(webLink));
    }
  }

  @Override protected void onStart() {
    super.onStart();
    // Paired with the unregister in onStop; EventBus throws when an object is registered twice, so
    // the two calls must stay balanced.
    EventBus.getDefault().register(this);
  }

  @Override protected void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_refresh) {
      EventBus.getDefault().post(new RefreshEvent());
    } else if (id == R.id.action_share) {
      ShareTask.startShare(this, true);
    } else if (id == R.id.action_email_report) {
      ReportTask.start(this);
    } else if (id == R.id.action_settings) {
      startActivity(new Intent(this, MainPreferenceActivity.class));
    } else {
      // Items not matched here go to the superclass, and its result is returned.
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Delivered on the main thread, because it starts an activity.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(Globals.IntentHolder holder) {
    if (holder.intent != null) {
      startIntent(holder.intent);
    }
  }

  /** The BusyBox check is done: ask to install it when missing, unless the user said not to. */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(BusyBoxStatus status) {
    // The tag check keeps a second prompt from stacking when the status is posted again while one
    // is shown; the "prompt_install_busybox" preference asks by default.
    if (!status.installed && Prefs.getInstance().getBoolean("prompt_install_busybox", true)
        && getFragmentManager().findFragmentByTag(BUSYBOX_PROMPT_TAG) == null) {
      new BusyBoxPromptDialog().show(getFragmentManager(), BUSYBOX_PROMPT_TAG);
    }
  }

  private void startIntent(Intent intent) {
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // ActivityNotFoundException means no installed app handles the intent.
      UiHelper.showMessageRes(this, R.string.error_opening_application);
    }
  }

  /**
   * FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for that page
   * yet, so after recreation the restored fragments are reused.
   */
  private final class TabsAdapter extends FragmentPagerAdapter {

    TabsAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override public Fragment getItem(int position) {
      switch (position) {
        case 0:
          return new SafetyNetCheckingFragment();
        case 1:
          return new BusyboxResultFragment();
        case 2:
          return new AppListFragment();
        default:
          // Position 3, and any other position, gives the FAQ tab.
          return new FaqFragment();
      }
    }

    @Override public int getCount() {
      return TAB_TITLES.length;
    }

    @Override public CharSequence getPageTitle(int position) {
      // setupWithViewPager uses these titles as the TabLayout's tab labels.
      return getString(TAB_TITLES[position]);
    }
  }
}
