/*
 * Feeds a RecyclerView with a mixed list of app cards and ad cards under sticky section headers.
 * Items arrive through addItems. AppInfo entries become view type 0 and anything else becomes type
 * 1. bindItemViewHolder fills app cards with Picasso icons and fills ad cards with the cached ad
 * that AdCache holds for the slot's ad position, preferring a Facebook native ad over an AdMob
 * view. AdCache reports finished loads through a listener, which redraws the matching slot.
 * Tapping an app either posts its launch intent on EventBus or starts that intent directly and
 * schedules an installation check.
 */
package com.jrummyapps.safetynetchecker.adapters;

import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.squareup.picasso.Picasso;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdView;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.theme.ResourceManager;
import com.jrummyapps.android.util.Logger;
import com.jrummyapps.android.widget.stickyheaders.StickyHeaderAdapter;
import com.jrummyapps.safetynetchecker.InstalledEventReceiver;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.models.AppInfo;
import com.jrummyapps.safetynetchecker.models.AdSlot;
import com.jrummyapps.safetynetchecker.utils.Globals;
import com.jrummyapps.safetynetchecker.utils.ItemViewHolder;
import com.jrummyapps.safetynetchecker.utils.UiHelper;
import com.jrummyapps.safetynetchecker.util.ads.AdCache;
import com.jrummyapps.safetynetchecker.util.ads.AdLoadedListener;
import com.jrummyapps.safetynetchecker.ads.view.AdViewFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Displays a list of apps mixed with ads. */
public class AppListAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter {

  /**
   * Holds AppInfo rows and AdSlot ad slots, each at its ad position. Any item
   * that is not an AppInfo is treated as an ad row.
   */
  private final List<Object> items = new ArrayList<>();
  /**
   * Used for system services, display metrics and building ad views.
   */
  private Context context;
  private AdCache adCache;

  /**
   * One listener serves every app card; it looks up the item at the clicked position when the
   * click happens.
   */
  private final ItemViewHolder.ItemClickListener clickListener = new ItemViewHolder.ItemClickListener() {
    @Override
    public void onItemClick(View view, int position) {
      Object item = getItem(position);

      if (item instanceof AppInfo) {
        AppInfo appInfo = (AppInfo) item;
        try {
          if (appInfo.installed) {
            // Installed apps are opened by posting the intent on EventBus for a subscriber to
            // start; this adapter does not start it itself.
            org.greenrobot.eventbus.EventBus.getDefault().post(new Globals.IntentHolder(appInfo.launchIntent));
          } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Schedules InstalledEventReceiver for 10 minutes (600 000 ms) from now. The alarm is
            // set before startActivity, so it is already scheduled if that call throws.
            alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 10 * 60 * 1000,
                    InstalledEventReceiver.createPendingIntent(context, appInfo.title, appInfo.packageName));
            view.getContext().startActivity(appInfo.launchIntent);
          }
          // Both analytics events are sent only after the open succeeds; an
          // ActivityNotFoundException skips them.
          Analytics.event(appInfo.installed
              ? "opened root app"
              : "opened featured app")
              .put("name", appInfo.title)
              .put("pname", appInfo.packageName)
              .put("installed", appInfo.installed)
              .send();
          Analytics.event("clicks_on_cross_promo")
              .put("clicks", appInfo.title + " ("+appInfo.packageName + ")")
              .send();
        } catch (ActivityNotFoundException e) {
          UiHelper.showMessageRes(view.getContext(), R.string.error_opening_application);
        }
      }
    }
  };

  public AppListAdapter(Context context) {
    this.context = context;
    adCache = AdCache.getInstance();
    adCache.setListener(new AdLoadedListener() {
      @Override public void onAdLoaded(int position) {
        Logger.d("onAdFetched position " + position);
        int index = -1;
        // The search starts at index position, so a slot at ad position p is found only at index p
        // or later. If several match, the last one wins.
        for (int i = position; i < items.size(); i++) {
          if (items.get(i) instanceof AdSlot && ((AdSlot) items.get(i)).getPosition() == position) {
            index = i;
          }
        }
        // When no slot matches, nothing is redrawn.
        if (index >= 0) {
          Logger.d("onAdFetched notifyItemChanged at position " + index);
          notifyItemChanged(index);
        }
      }
    });
    adCache.ensurePrefetch();
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Screen width in dp minus 22. For example, 1080 px at density 3.0 gives 360 - 22 = 338. AdMob
    // ads wider than this are not added when binding.
    int placementWidth = (int) (metrics.widthPixels / metrics.density) - 22;
    adCache.setPlacementWidth(placementWidth);
    // Stable ids come from getItemId, which returns each item's hashCode.
    setHasStableIds(true);
  }

  /**
   * Appends rather than replaces, ignores null, and redraws the whole list.
   */
  public void addItems(Collection<Object> collection) {
    if (collection != null) {
      items.addAll(collection);
      notifyDataSetChanged();
    }
  }

  public Object getItem(int position) {
    return items.get(position);
  }

  // view type: 0 for apps, 1 for ads
  @Override public int getItemViewType(int position) {
    return items.get(position) instanceof AppInfo ? 0 : 1;
  }

  @Override public RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
    return createSectionHeaderViewHolder(parent);
  }

  // binds an item view
  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItemViewHolder((ItemViewHolder) holder, position);
  }

  @Override public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindSectionHeaderViewHolder((ItemViewHolder) holder, position);
  }

  // creates an item view
  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }


  public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    ItemViewHolder viewHolder = null;
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    if (viewType == 0) {
      View root = inflater.inflate(R.layout.cardview_rootapp, parent, false);
      // Only app cards get a click listener, attached to their main_layout view; ad cards get none
      // here.
      viewHolder = new ItemViewHolder(root).setItemClickListenerById(R.id.main_layout, clickListener);
    } else if (viewType == 1) {
      View root = inflater.inflate(R.layout.cardview_ad, parent, false);
      viewHolder = new ItemViewHolder(root);
    } else {
      // Reached only if a view type other than 0 or 1 is returned by getItemViewType(int).
      throw new RuntimeException("unknown view type");
    }

    return viewHolder;
  }

  public void bindItemViewHolder(ItemViewHolder holder, int position) {
    Logger.d("onBindViewHolder at position " + position);
    Object item = getItem(position);

    if (item instanceof AppInfo) {
      AppInfo appInfo = (AppInfo) item;

      // Placeholder and error both use the system default icon, so a missing or failed icon still
      // shows a generic one. pkg: addresses are handled by the request handler registered in
      // MainApp.
      Picasso.with(holder.getContext())
          .load(appInfo.iconUri)
          .placeholder(android.R.drawable.sym_def_app_icon)
          .error(android.R.drawable.sym_def_app_icon)
          .into(holder.getImageView(R.id.icon));

      holder.setText(R.id.text, appInfo.title);
      holder.setText(R.id.subtext1, appInfo.subtitle);
      holder.setText(R.id.subtext2, appInfo.summary);
    } else if (item instanceof AdSlot) {
      AdSlot adSlot = (AdSlot) item;
      CardView adCardView = holder.getView(R.id.ad_car_view);
      Logger.d("onBindViewHolder Ad item at position " + position);

      // show the ad only for a valid placement
      if (AdCache.getInstance().isValidPosition(adSlot.getPosition())) {
        adCardView.setVisibility(View.VISIBLE);
        Logger.d("before getChildCount =" + adCardView.getChildCount());
        // Holders are recycled, so the card may still hold an earlier slot's ad; it is cleared
        // before this slot's ad is added.
        if (adCardView.getChildCount() > 0) {
          adCardView.removeAllViews();
        }

        NativeAd fbAd = adCache.getFbAd(adSlot.getPosition());
        // When a Facebook ad is cached it is used, and AdMob is tried only when there is none.
        if (fbAd != null) {
          adCardView.addView(AdViewFactory.createView(context, fbAd, NativeAdView.Type.HEIGHT_100));
        } else  {
          Logger.d("getChildCount =" + adCardView.getChildCount());
          AdView adView = adCache.getAdmobAd(adSlot.getPosition());
          if (adView != null) {
            // A view can have only one parent, and addView throws if it already has one. So the
            // AdView is detached from any card that showed it before.
            ViewParent viewParent = adView.getParent();
            if (viewParent != null) {
              ((ViewGroup) viewParent).removeView(adView);
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int placementWidth = (int) (metrics.widthPixels / metrics.density) - 22;
            int adWidth = adView.getAdSize().getWidth();
            Logger.d("AD width =" + adWidth);
            Logger.d("View width =" + placementWidth);
            // An ad wider than the placement is not added, and the card stays visible without it.
            // For example, a 468-wide ad on a 338 dp placement is skipped.
            if (adWidth <= placementWidth) {
              adCardView.addView(adView);
            }
          } else {
            // With neither kind of ad cached, the card is hidden.
            adCardView.setVisibility(View.GONE);
          }
        }
      } else {
        adCardView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Walks back from position to the nearest AppInfo and returns its section string: root_apps if
   * installed, featured_apps otherwise. An ad row takes the header of the app above it, e.g. in
   * [installed app, ad] index 1 gives root_apps. Rows before any app reach position -1 and get
   * featured_apps.
   */
  @Override public long getHeaderId(int position) {
    if (position >= 0) {
      Object item = items.get(position);
      if (item instanceof AppInfo) {
        return ((AppInfo) item).installed
            ? R.string.root_apps
            : R.string.featured_apps;
      }
    } else {
      return R.string.featured_apps;
    }
    return getHeaderId(position - 1);
  }

  public ItemViewHolder createSectionHeaderViewHolder(ViewGroup parent) {
    ResourceManager resMgr = ResourceManager.getInstance(parent.getContext());
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_header, parent, false);
    // Header colors come from the theme's background and accent colors.
    view.setBackgroundColor(resMgr.getBackgroundColor());
    view.findViewById(R.id.section_divider).setBackgroundColor(resMgr.getAccentColor());
    return new ItemViewHolder(view);
  }

  public void bindSectionHeaderViewHolder(ItemViewHolder holder, int position) {
    // The header id is a string resource id, so it is cast back to int for setTextRes.
    holder.setTextRes(R.id.section_text, (int) getHeaderId(position));
  }

  // item id
  @Override public long getItemId(int position) {
    // Ids are the items' hashCode values, so an item keeps its id across addItems calls as long as
    // its hashCode doesn't change.
    return items.get(position).hashCode();
  }

  // item count
  @Override public int getItemCount() {
    return items.size();
  }
}
