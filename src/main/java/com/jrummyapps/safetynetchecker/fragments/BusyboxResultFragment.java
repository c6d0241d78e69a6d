/*
 * Fills the shared result layout with the BusyBox state: a status message, an installer app card,
 * a table of binary properties and a clickable list of applets. startCheck runs BusyBoxStatusTask,
 * and a BusyBoxStatus event received on the main thread goes to showResult, which calls the four
 * bind methods on the stored result. Each bind method hides its card when the result lacks the
 * data for it, such as no installer package or BusyBox not installed. Ads use the secondary
 * placement and unit id sets; the native ad card is hidden on a Globals.Marker event and ads are
 * reloaded on a DeviceEvent.
 */
package com.jrummyapps.safetynetchecker.fragments;

import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.binaries.tools.BusyBox;
import com.jrummyapps.android.files.FilePermission;
import com.jrummyapps.android.util.ArrayUtils;
import com.jrummyapps.android.util.ColorUtils;
import com.jrummyapps.android.util.DisplayUtils;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.android.util.HtmlBuilder;
import com.jrummyapps.safetynetchecker.AdUnitIds;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.applets.AppletInfo;
import com.jrummyapps.safetynetchecker.models.events.DeviceEvent;
import com.jrummyapps.safetynetchecker.svg.LogoType;
import com.jrummyapps.safetynetchecker.utils.BusyBoxStatus;
import com.jrummyapps.safetynetchecker.utils.BusyBoxStatusTask;
import com.jrummyapps.safetynetchecker.utils.Globals;
import com.jrummyapps.safetynetchecker.utils.UiHelper;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the BusyBox install state from a BusyBoxStatus result. The shared layout, animation and
 * ads come from ResultFragment.
 */
public class BusyboxResultFragment extends ResultFragment<BusyBoxStatus> {

  private boolean firstLaunch;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // True only when there is no saved state; passed on to BusyBoxStatusTask in startCheck.
    firstLaunch = savedInstanceState == null;
  }

  /**
   * Called by ResultFragment when no result was restored and on refresh; passes whether this
   * fragment started without saved state.
   */
  @Override
  protected void startCheck() {
    BusyBoxStatusTask.execute(firstLaunch);
  }

  /**
   * Delivered on the main thread so showResult can touch views; showResult drops the status if the
   * fragment is no longer added.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(BusyBoxStatus status) {
    showResult(status);
  }

  /**
   * Hides the native ad card; no thread mode is set, so this runs on the thread that posts the
   * marker.
   */
  @Subscribe
  public void onEvent(Globals.Marker marker) {
    findById(R.id.cardview_native_ad).setVisibility(View.GONE);
  }

  @Override
  protected void bindStatus() {
    TextView titleText = findById(R.id.result_title);
    TextView textAboveSvg = findById(R.id.text_above_svg);
    TextView textBelowSvg = findById(R.id.text_below_svg);
    // Both texts go through Html.fromHtml below, so HTML in these string resources renders as
    // styled text, including the not installed text.
    String installMessage = new HtmlBuilder().append(getString(R.string.the_swiss_army_knife)).toString();
    String statusText = result.installed
        ? new HtmlBuilder().append(getString(R.string.is_correctly_installed)).toString()
        : getString(R.string.is_not_installed);
    titleText.setText(R.string.install_status);
    textAboveSvg.setText(Html.fromHtml(installMessage));
    textBelowSvg.setText(Html.fromHtml(statusText));
  }

  @Override
  protected void bindAppInfo() {
    // The card needs both the installer package and a launch intent; without either, the whole app
    // card is hidden.
    if (result.packageInfo == null || result.launchIntent == null) {
      findById(R.id.cardview_app).setVisibility(View.GONE);
    } else {
      TextView appTitle = findById(R.id.app_title);
      TextView appName = findById(R.id.app_name);
      TextView appPackageName = findById(R.id.app_pname);
      TextView appVersion = findById(R.id.app_ver);
      ImageView appIcon = findById(R.id.app_icon);
      // Supplies the icon bitmap drawn from the installer's ApplicationInfo below.
      com.d.a.b_2 iconLoader = com.d.a.b_2.a(getActivity());

      appTitle.setText(R.string.busybox_installer);
      appIcon.setImageBitmap(iconLoader.a(result.packageInfo.applicationInfo));
      // For the com.android.vending package the card shows fixed strings, with the JRUMMY_APPS
      // installer package name in the version field, instead of the package's own label, name and
      // version.
      if (result.packageInfo.packageName.equals("com.android.vending")) {
        appName.setText(R.string.one_click_installer);
        appPackageName.setText(R.string.jrummy_apps_inc);
        appVersion.setText(BusyBox.Installer.JRUMMY_APPS.packageName);
      } else {
        PackageManager packageManager = getActivity().getPackageManager();
        appName.setText(result.packageInfo.applicationInfo.loadLabel(packageManager));
        appPackageName.setText(result.packageInfo.packageName);
        appVersion.setText(getString(R.string.version_s, result.packageInfo.versionName));
      }

      findById(R.id.app_layout).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          try {
            // The com.android.vending intent is started here; any other launch intent is posted as
            // a Globals.IntentHolder for a subscriber to handle.
            if (result.packageInfo.packageName.equals("com.android.vending")) {
              startActivity(result.launchIntent);
            } else {
              EventBus.getDefault().post(new Globals.IntentHolder(result.launchIntent));
            }
            // The analytics event is sent only after the launch call returns; an
            // ActivityNotFoundException skips it and is ignored.
            Analytics
                .event("opened busybox installer")
                .put("package", result.packageInfo.packageName)
                .send();
          } catch (ActivityNotFoundException ignored) { }
        }
      });
    }
  }

  @Override
  protected void bindDetails() {
    // No details table is shown when BusyBox is not installed.
    if (!result.installed) {
      findById(R.id.cardview_details).setVisibility(View.GONE);
    } else {
      FilePermission permissions = result.binary.getPermissions();
      // A null permission object shows nine dashes instead of the symbolic and octal modes.
      String perms = permissions != null
          ? String.format("%s (%s)", permissions.permissions, permissions.octalMode)
          : "---------";
      // detailKeys and detailValues are parallel arrays: entry i of each forms row i, so both must
      // keep the same length and order.
      int[] detailKeys = new int[]{R.string.binary,
          R.string.permissions,
          R.string.version,
          R.string.size
      };
      String[] detailValues = new String[]{result.binary.absolutePath,
          perms,
          result.binaryVersion,
          FileUtils.formatSize(result.binary.length())
      };

      LinearLayout detailsLayout = findById(R.id.details_layout);
      TableLayout tableLayout = new TableLayout(getActivity());
      TextView detailTitle = findById(R.id.details_title);
      tableLayout.setLayoutParams(new TableLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT)
      );
      tableLayout.setStretchAllColumns(true);
      detailTitle.setText(R.string.busybox_properties);
      // Rows alternate: even rows are transparent and odd rows use the primary color at 25% alpha,
      // so binary and version stay plain while permissions and size are tinted.
      int zebraColor = ColorUtils.withAlpha(getColorScheme().getPrimaryColor(), 0.25F);

      // A fixed 135dp key column and 10dp padding, converted to pixels once for all rows.
      final int width = DisplayUtils.dpToPx(135.0F);
      final int padding = DisplayUtils.dpToPx(10.0F);

      for (int i = 0; i < detailKeys.length; i++) {
        LinearLayout rowLayout = new LinearLayout(getActivity());
        TextView key = new TextView(getActivity());
        TextView value = new TextView(getActivity());

        rowLayout.setBackgroundColor(i % 2 == 0 ? Color.TRANSPARENT : zebraColor);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        key.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Upper cased with Locale.ENGLISH so the keys do not depend on the device locale's case
        // rules.
        key.setText(getString(detailKeys[i]).toUpperCase(Locale.ENGLISH));
        key.setTypeface(null, Typeface.BOLD);
        key.setPadding(padding, padding, 0, padding);
        value.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        );
        value.setPadding(padding, padding, 0, padding);
        value.setText(detailValues[i]);
        rowLayout.addView(key);
        rowLayout.addView(value);
        tableLayout.addView(rowLayout);
      }
      detailsLayout.addView(tableLayout);
    }
  }

  @Override
  protected void bindProperties() {
    // When ArrayUtils.isEmpty reports no applets, the properties card is hidden.
    if (ArrayUtils.isEmpty(result.binaries)) {
      findById(R.id.cardview_properties).setVisibility(View.GONE);
    } else {
      // One listener serves every row: it reads the applet name from the view tag set in the loop
      // and opens it through AppletInfo.
      final View.OnClickListener onAppletClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          String applet = (String) view.getTag();
          AppletInfo.open(getActivity(), applet);
        }
      };

      // Gives each applet row the theme's selectable item background for touch feedback; the
      // TypedArray is recycled after the loop.
      TypedArray ta = getActivity().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
      int lineColor = UiHelper.getThemeColor(getActivity(), R.attr.dividerColor, 0xFFDDDDDD);
      // Divider lines are 0.5dp high and inset by 10dp on each side.
      int height = DisplayUtils.dpToPx(0.5F);
      int bottomAndTopPadding = DisplayUtils.dpToPx(16.0F);
      int marginAndPadding = DisplayUtils.dpToPx(10.0F);

      LinearLayout propertiesLayout = findById(R.id.properties_layout);
      TextView propertiesTitle = findById(R.id.properties_title);
      propertiesTitle.setText(R.string.supported_applets);

      int size = result.binaries.length;
      for (int i = 0; i < size; i++) {
        TextView applet = new TextView(getActivity());
        View line = new View(getActivity());
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, height);
        lineParams.rightMargin = marginAndPadding;
        lineParams.leftMargin = marginAndPadding;
        ViewCompat.setBackground(applet, ta.getDrawable(0));
        applet.setPadding(marginAndPadding, bottomAndTopPadding, 0, bottomAndTopPadding);
        applet.setClickable(true);
        applet.setText(result.binaries[i]);
        applet.setTag(result.binaries[i]);
        applet.setOnClickListener(onAppletClick);

        line.setLayoutParams(lineParams);
        line.setBackgroundColor(lineColor);
        propertiesLayout.addView(applet);
        // Dividers go only between rows: three applets give applet, line, applet, line, applet.
        if (i < size - 1) {
          propertiesLayout.addView(line);
        }
      }

      ta.recycle();
    }
  }

  @Override
  protected LogoType getLogoType() {
    // showResult applies this type to svgLogo and getTextType's type to svgText.
    return LogoType.BUSYBOX_CHECK_LOGO;
  }

  @Override
  protected LogoType getTextType() {
    return LogoType.BUSYBOX_CHECK_TEXT;
  }

  @Override
  protected String[] getFacebookPlacementIds() {
    // Passed together with getAdUnitIds to BannerAd.load in loadAds.
    return AdUnitIds.facebookIdsSecondary;
  }

  @Override
  protected String[] getAdUnitIds() {
    return AdUnitIds.admobIdsSecondary;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DeviceEvent event) {
    loadAds();
  }

}
