/*
 * Builds a list of featured and installed apps with ad slots mixed in, shown in a RecyclerView. On
 * a fresh start, or when saved state lacks either list, it sets up Firebase Remote Config, fetches
 * it and then starts AppListTask with it. The lists arrive through the subscriber for
 * AppListTask.AppListResult, which stores them and fills the adapter. Both lists and the layout
 * manager's scroll state go into the instance Bundle, so a recreated view refills without fetching
 * again. The ad cache reloads on resume and on AppsEvent, and root scan results are synced off the
 * main thread.
 */
package com.jrummyapps.safetynetchecker.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.jrummyapps.android.recycler.decoration.AdapterDecoration;
import com.jrummyapps.android.ui.base.BaseFragment;
import com.jrummyapps.android.util.TaskRunner;
import com.jrummyapps.android.widget.jazzylistview.JazzyScrollListener;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.adapters.AppListAdapter;
import com.jrummyapps.safetynetchecker.models.AppInfo;
import com.jrummyapps.safetynetchecker.models.AdSlot;
import com.jrummyapps.safetynetchecker.models.events.AppsEvent;
import com.jrummyapps.safetynetchecker.utils.AppListTask;
import com.jrummyapps.safetynetchecker.utils.RootAppScanner;
import com.jrummyapps.safetynetchecker.util.ads.AdCache;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppListFragment extends BaseFragment {

  /**
   * Set only by initRemoteConfig, so it stays null when the view was rebuilt from saved state with
   * both lists present.
   */
  private FirebaseRemoteConfig remoteConfig;
  /**
   * Filled by an AppListResult event or by restoreState and written to the Bundle in
   * onSaveInstanceState; either list may be null until then.
   */
  private ArrayList<AppInfo> installedApps;
  private ArrayList<AppInfo> featuredApps;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Paired with the unregister in onDestroy(); every @Subscribe method below only receives events while
    // registered.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.recyclerview, parent, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    JazzyScrollListener jazzyHelper = new JazzyScrollListener();
    RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
    AppListAdapter adapter = new AppListAdapter(getActivity());

    jazzyHelper.setTransitionEffect(JazzyScrollListener.SLIDE_IN);
    recyclerView.addOnScrollListener(jazzyHelper);
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.addItemDecoration(new AdapterDecoration(adapter));

    // restoreState looks up this RecyclerView and restores its layout manager, so the adapter and
    // layout manager must be set before this call.
    restoreState(savedInstanceState);

    // Loads from scratch unless both lists came back from the Bundle; a saved Bundle that lacks
    // either list also triggers a fetch.
    if (savedInstanceState == null || featuredApps == null || installedApps == null) {
      initRemoteConfig();
      fetchRemoteConfig();
    }
  }

  private void initRemoteConfig() {
    remoteConfig = FirebaseRemoteConfig.getInstance();
    // With developer mode off, fetchRemoteConfig keeps its one hour cache; values from
    // R.xml.remote_defaults apply until a fetched set is activated.
    FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
        .setDeveloperModeEnabled(false)
        .build();
    remoteConfig.setConfigSettings(configSettings);
    remoteConfig.setDefaults(R.xml.remote_defaults);
  }

  private void fetchRemoteConfig() {
    // Cache expiration in seconds passed to fetch; developer mode sets it to 0.
    long cacheExpiration = 3600; // 1 hour in seconds
    if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
      cacheExpiration = 0;
    }
    remoteConfig
        .fetch(cacheExpiration)
        .addOnCompleteListener(new OnCompleteListener<Void>() {
          @Override
          public void onComplete(Task<Void> task) {
            // Fetched values are activated only on success; a failed fetch leaves the active or
            // default values in place, and AppListTask runs in both cases.
            if (task.isSuccessful()) {
              remoteConfig.activateFetched();
            }
            AppListTask.execute(remoteConfig);
          }
        });
  }

  @Override
  public void onResume() {
    super.onResume();
    AdCache.getInstance().reload();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    RecyclerView recyclerView = findById(R.id.recyclerview);
    // The keys featured, installed and state must match those read in restoreState; a null list is
    // stored as null.
    outState.putParcelableArrayList("featured", featuredApps);
    outState.putParcelableArrayList("installed", installedApps);
    // Saves the layout manager's scroll position so restoreState can put it back.
    outState.putParcelable("state", recyclerView.getLayoutManager().onSaveInstanceState());
  }

  /**
   * Public, and called from onViewCreated once the RecyclerView has its adapter and layout
   * manager; a null Bundle does nothing. The adapter is filled only when both lists were saved;
   * otherwise the fetch started in onViewCreated supplies them.
   */
  public void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      RecyclerView recyclerView = findById(R.id.recyclerview);
      featuredApps = savedInstanceState.getParcelableArrayList("featured");
      installedApps = savedInstanceState.getParcelableArrayList("installed");
      Parcelable state = savedInstanceState.getParcelable("state");
      recyclerView.getLayoutManager().onRestoreInstanceState(state);
      AppListAdapter adapter = (AppListAdapter) recyclerView.getAdapter();
      if (featuredApps != null && installedApps != null) {
        populateAdapter(adapter);
      }
    }
  }

  /**
   * Runs on the main thread. The lists are kept even when the view is gone and recyclerView is
   * null, so a later onSaveInstanceState still saves them.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(AppListTask.AppListResult event) {
    installedApps = event.installedApps;
    featuredApps = event.featuredApps;
    RecyclerView recyclerView = findById(R.id.recyclerview);
    if (recyclerView != null) {
      AppListAdapter adapter = (AppListAdapter) recyclerView.getAdapter();
      populateAdapter(adapter);
    }
  }

  /**
   * No thread mode is set, so this runs on the posting thread; it only reloads the ad cache.
   */
  @Subscribe
  public void onEvent(AppsEvent event) {
    AdCache.getInstance().reload();
  }

  private void populateAdapter(AppListAdapter adapter) {
    List<Object> apps = new ArrayList<>();
    // Numbers the AdSlots in the order they are added, starting at 0.
    int counter = 0;
    // an ad slot follows the featured apps and every sixth installed app
    if (featuredApps != null && featuredApps.size() > 0) {
      apps.addAll(featuredApps);
      // With no featured apps there is no leading slot, so the first slot, AdSlot(0), follows the
      // sixth installed app.
      apps.add(new AdSlot(counter++));
    }
    // Example: 2 featured and 13 installed give featured, featured, AdSlot(0), installed 0 to 5,
    // AdSlot(1), installed 6 to 11, AdSlot(2), installed 12, which is 18 items.
    for (int i = 0; i < installedApps.size(); i++) {
      apps.add(installedApps.get(i));
      // (i + 1) % 6 == 0 holds at i = 5, 11, 17, so a slot follows each full group of six and none
      // follows a shorter last group.
      if (i >= 0 && (i + 1) % 6 == 0) {
        apps.add(new AdSlot(counter++));
      }
    }
    // The list passed to the adapter mixes AppInfo and AdSlot objects.
    adapter.addItems(apps);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(final RootAppScanner.ScanResult result) {
    TaskRunner.execute(new Runnable() {
      @Override
      public void run() {
        RootAppScanner.syncXposedModules();
        RootAppScanner.syncGrantedRootApps(result.packages);
      }
    });
  }

}
