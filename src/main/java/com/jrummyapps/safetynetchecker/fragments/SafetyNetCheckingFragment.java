/*
 * Runs a SafetyNet check and shows its outcome. SafetyNetHelper's response is posted on the
 * EventBus as a SafetyNetResult, received on the main thread by onEvent, and handed to showResult.
 * The bind methods set the status text and logo from result.passed, hide the app and details
 * cards, and build a striped table of build info whose values copy to the clipboard when tapped.
 * ctsProfileMatch survives through saved instance state, and while it is non-null startCheck makes
 * no new request. Other bus events rewrite the device-name text, hide the native ad card, or call
 * refresh.
 */
package com.jrummyapps.safetynetchecker.fragments;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.os.AndroidVersion;
import com.jrummyapps.android.safetynet.SafetyNetHelper;
import com.jrummyapps.android.util.BugReporter;
import com.jrummyapps.android.util.ColorUtils;
import com.jrummyapps.android.util.DisplayUtils;
import com.jrummyapps.safetynetchecker.AdUnitIds;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.models.events.RefreshEvent;
import com.jrummyapps.safetynetchecker.models.events.SafetyNetResult;
import com.jrummyapps.safetynetchecker.svg.LogoType;
import com.jrummyapps.safetynetchecker.utils.DeviceInfo;
import com.jrummyapps.safetynetchecker.utils.Globals;
import com.jrummyapps.safetynetchecker.utils.UiHelper;

import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SafetyNetCheckingFragment extends ResultFragment<SafetyNetResult> {

  /**
   * Null means no value was restored. In this class only onViewCreated sets it, from saved state,
   * and a non-null value makes fetchSafetyNetResult skip the request.
   */
  Boolean ctsProfileMatch;

  @Override
  protected void startCheck() {
    fetchSafetyNetResult();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // The containsKey check keeps the field null when the key is absent, so the default of true is
    // never used for a missing value.
    if (savedInstanceState != null && savedInstanceState.containsKey("ctsProfileMatch")) {
      ctsProfileMatch = savedInstanceState.getBoolean("ctsProfileMatch", true);
    }
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Null is not written, so a state saved with no value leaves the key out and a later restore
    // keeps the field null.
    if (ctsProfileMatch != null) {
      outState.putBoolean("ctsProfileMatch", ctsProfileMatch);
    }
  }

  /**
   * MAIN thread mode delivers on the UI thread whatever thread posted the result, so showResult
   * can touch views.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(SafetyNetResult result) {
    showResult(result);
  }

  @SuppressLint("RtlHardcoded")
  @Override
  protected void bindStatus() {
    configureLogo();
    final TextView resultText = findById(R.id.result_title);
    final TextView textAboveSvg = findById(R.id.text_above_svg);
    final TextView textBelowSvg = findById(R.id.text_below_svg);

    // The cast requires result_title to sit in a RelativeLayout. The existing params are changed
    // in place, with 8dp converted to pixels by screen density (16px at density 2.0).
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) resultText.getLayoutParams();
    lp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
        .getDisplayMetrics());
    lp.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
        .getDisplayMetrics());
    textAboveSvg.setTextSize(16);
    textAboveSvg.setGravity(Gravity.LEFT);
    textBelowSvg.setGravity(Gravity.LEFT);

    // The name may be a fallback at first; the DeviceNameEvent handler below rewrites this text
    // once the real name is known.
    String deviceName = DeviceInfo.getInstance().getDeviceName();
    int statusRes = result.passed
        ? R.string.this_device_is
        : R.string.this_device_is_not;
    String versionText = getString(R.string.running_android_version, Build.VERSION.RELEASE,
        AndroidVersion.getInstance().getName());

    resultText.setText(R.string.safety_net_check_result);
    // Html.fromHtml renders any markup in the string resources, and the SafetyNet label is
    // appended after a space.
    textAboveSvg.setText(Html.fromHtml(getString(statusRes, deviceName) + " " + getString(R.string.safety_net)));
    textBelowSvg.setText(Html.fromHtml(versionText));
  }

  @Override
  protected void bindAppInfo() {
    findById(R.id.cardview_app).setVisibility(View.GONE);
  }

  @Override
  protected void bindDetails() {
    findById(R.id.cardview_details).setVisibility(View.GONE);
  }

  @Override
  protected void bindProperties() {
    final TextView title = findById(R.id.properties_title);
    final LinearLayout propertiesLayout = findById(R.id.properties_layout);
    title.setText(R.string.device_info);

    final TableLayout table = new TableLayout(getActivity());
    final TypedArray resListSelector = getActivity().obtainStyledAttributes(
        new int[]{android.R.attr.selectableItemBackground});
    // TreeMap orders the build-info keys alphabetically, which fixes the row order and therefore
    // which rows get striped.
    Map<String, String> info = new TreeMap<>(BugReporter.getBuildInfo());

    // The accent colour at 25% alpha tints every other row; the key column is a fixed 135dp so
    // values line up.
    int altColor = ColorUtils.withAlpha(getColorScheme().getAccentColor(), 0.25f);
    int primaryKeyWidth = DisplayUtils.dpToPx(135f);
    int padding = DisplayUtils.dpToPx(10f);

    int i = 0;
    for (String key : info.keySet()) {
      final LinearLayout row = new LinearLayout(getActivity());
      TextView tvKey = new TextView(getActivity());
      TextView tvValue = new TextView(getActivity());

      // Each value takes the theme's selectable background from index 0 of the one-entry
      // TypedArray, which gives tap feedback for copying.
      ViewCompat.setBackground(tvValue, resListSelector.getDrawable(0));

      row.setOrientation(LinearLayout.HORIZONTAL);
      // Even indexes stay transparent and odd ones get altColor, so rows 0, 2 and 4 are plain and
      // rows 1 and 3 are tinted.
      row.setBackgroundColor(i % 2 == 0 ? Color.TRANSPARENT : altColor);

      tvKey.setLayoutParams(new LinearLayout.LayoutParams(primaryKeyWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
      tvValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      tvKey.setTypeface(null, Typeface.BOLD);
      tvKey.setPadding(padding, padding, 0, padding);
      tvValue.setPadding(padding, padding, 0, padding);
      // Only the first "SUPPORTED " is removed, so a key such as "SUPPORTED ABIS" shows as "ABIS".
      tvKey.setText(key.replaceFirst("SUPPORTED ", ""));
      tvValue.setText(info.get(key));
      // The listener captures the stripped key as the clip label and the value as the clip text,
      // both read at this point.
      tvValue.setOnClickListener(new CopyOnClickListener(tvKey.getText(), tvValue.getText()));

      row.addView(tvKey);
      row.addView(tvValue);
      table.addView(row);

      // The fingerprint gets a one-line marquee. A marquee scrolls only while the view is
      // selected, so setSelected(true) and focusability are what start it.
      if (key.equals("FINGERPRINT")) {
        tvValue.setSingleLine();
        tvValue.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tvValue.setHorizontallyScrolling(true);
        tvValue.setFocusableInTouchMode(true);
        tvValue.setFocusable(true);
        tvValue.setSelected(true);
        tvValue.setEnabled(true);
      }
      i++;
    }

    table.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    table.setStretchAllColumns(true);
    // A refresh binds again: drop the previous check's table (child 0 is the title).
    propertiesLayout.removeViews(1, propertiesLayout.getChildCount() - 1);
    propertiesLayout.addView(table);
    // Recycled only after the loop, because every row drew its background from this array.
    resListSelector.recycle();
  }

  @Override
  protected LogoType getLogoType() {
    // The logo follows the same passed flag that chose the status text in bindStatus.
    return result.passed
        ? LogoType.ROOT_ENABLED_LOGO
        : LogoType.ROOT_DISABLED_LOGO;
  }

  @Override
  protected LogoType getTextType() {
    return LogoType.ROOT_CHECK_TEXT;
  }

  @Override
  protected String[] getFacebookPlacementIds() {
    return AdUnitIds.facebookIdsTertiary;
  }

  @Override
  protected String[] getAdUnitIds() {
    return AdUnitIds.admobIdsTertiary;
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(DeviceInfo.DeviceNameEvent event) {
    // The text is rewritten only once a result exists, using the same status string as bindStatus
    // but with the name from the event.
    if (result != null) {
      int statusRes = result.passed
          ? R.string.this_device_is
          : R.string.this_device_is_not;
      TextView textAboveSvg = findById(R.id.text_above_svg);
      textAboveSvg.setText(Html.fromHtml(getString(statusRes, event.deviceName) + " " + getString(R.string.safety_net)));
    }
  }

  /**
   * With no thread mode the event is delivered on the posting thread, so it must be posted from
   * the UI thread because it changes a view.
   */
  @Subscribe
  public void onEvent(Globals.Marker event) {
    findById(R.id.cardview_native_ad).setVisibility(View.GONE);
  }

  private void fetchSafetyNetResult() {
    // The request runs only when no value was restored.
    if (ctsProfileMatch == null) {
      // Start time used to log the round-trip time in onResponse.
      final long start = System.currentTimeMillis();
      SafetyNetHelper.with(getActivity()).setCallback(new SafetyNetHelper.Callback() {
        @Override
        public void onError(int errorCode, String errorMessage) {
          // The error code and message go to analytics before the UI is updated.
          Bundle bundle = new Bundle();
          bundle.putInt("error_code", errorCode);
          bundle.putString("error_message", errorMessage);
          Analytics.logEvent("safety_net_error", bundle);
          // No answer will come: stop the progress and say why. Refresh checks again.
          if (isAdded()) {
            progressBar.setVisibility(View.GONE);
            UiHelper.showMessage(getActivity(), getString(R.string.safety_net_check_failed, errorMessage));
          }
        }

        @Override
        public void onResponse(SafetyNetHelper.Response response, SafetyNetHelper.ResponseError error) {
          Log.d(SafetyNetCheckingFragment.class.getSimpleName(), "Safety Net response time: " + (System.currentTimeMillis() - start) + "ms");
          // The response is not shown here; it is posted on the bus so that
          // onEvent(SafetyNetResult) shows it on the main thread.
          EventBus.getDefault().post(new SafetyNetResult(response));
        }
      }).run();
    }
  }

  private void configureLogo() {
    // The text logo is hidden and the image logo is made a 60dp square with a 4dp right margin.
    svgText.setVisibility(View.GONE);
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) svgLogo.getLayoutParams();
    layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, getResources().getDisplayMetrics());
    layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, getResources().getDisplayMetrics());
    layoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(RefreshEvent event) {
    refresh();
  }


  /**
   * An inner class, so onClick can reach the fragment's clipboardManager and getActivity.
   */
  final class CopyOnClickListener implements View.OnClickListener {

    private final CharSequence label;
    private final CharSequence text;

    CopyOnClickListener(CharSequence label, CharSequence text) {
      this.label = label;
      this.text = text;
    }

    @Override
    public void onClick(View v) {
      // The label and text were fixed when the row was built, so a tap copies that row's key and
      // value.
      ClipData clipData = ClipData.newPlainText(label, text);
      clipboardManager.setPrimaryClip(clipData);
      UiHelper.showMessageRes(getActivity(), R.string.copied_to_clipboard);
    }
  }
}
