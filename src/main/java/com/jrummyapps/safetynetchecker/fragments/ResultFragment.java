/*
 * Base for result screens: it either rebinds a result restored from the Bundle or starts a
 * subclass check, then shows the result through four subclass bind steps and animates it in. The
 * result type is Parcelable so onSaveInstanceState can store it under the key result and
 * restoreState can read it back before onViewCreated chooses between showResult and startCheck.
 * The fragment registers on EventBus in onCreate and unregisters in onDestroy, so subclass
 * subscriber methods receive events for that span. Banner ads load on view creation and on every
 * resume, using the ids each subclass supplies, unless Globals.adsRemoved is set.
 */
package com.jrummyapps.safetynetchecker.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaredrummler.android.widget.AnimatedSvgView;
import com.jrummyapps.android.animations.AnimationType;
import com.jrummyapps.android.ui.base.BaseFragment;
import com.jrummyapps.android.widget.cpb.CircularProgressBar;
import com.jrummyapps.safetynetchecker.R;
import com.jrummyapps.safetynetchecker.svg.LogoType;
import com.jrummyapps.safetynetchecker.utils.Globals;
import com.jrummyapps.safetynetchecker.util.ads.BannerAd;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

/**
 * Subclasses supply startCheck, the four bind methods, the logo types and the ad ids; their bind
 * methods read the shared result field.
 */
abstract class ResultFragment<Result extends Parcelable> extends BaseFragment {

  protected AnimatedSvgView svgLogo;
  protected AnimatedSvgView svgText;
  protected CircularProgressBar progressBar;
  protected NestedScrollView scrollView;
  protected View nativeAdView;
  protected ClipboardManager clipboardManager;
  /**
   * Null until it is restored or passed to showResult; saved under the key result.
   */
  protected Result result;
  /**
   * Shared by all instances to pick the logo animation in animateCards.
   */
  static final Random random = new Random();

  static final AnimationType[] animations = {
      AnimationType.PULSE,
      AnimationType.RUBBER_BAND,
      AnimationType.SHAKE,
      AnimationType.SWING,
      AnimationType.BOUNCE,
      AnimationType.TADA,
      AnimationType.WAVE
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_result, parent, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Runs first so that result is known before choosing between rebinding and a new check.
    restoreState(savedInstanceState);

    scrollView = findById(R.id.scrollview);
    progressBar = findById(R.id.cpb);
    svgLogo = findById(R.id.svg_logo);
    svgText = findById(R.id.svg_text);
    nativeAdView = findById(R.id.cardview_native_ad);

    // A restored result is the same object as this.result, so showResult treats it as not new and
    // skips the card animation.
    if (result != null) {
      showResult(result);
    } else {
      startCheck();
    }

    loadAds();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Ads load again on each resume, as well as in onViewCreated.
    loadAds();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("result", result);
  }

  public void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      result = savedInstanceState.getParcelable("result");
    }
  }

  protected abstract void startCheck();

  /** Shows the progress bar and checks again. */
  public void refresh() {
    // Needs a created view, because scrollView is set only in onViewCreated.
    scrollView.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
    startCheck();
  }

  protected void showResult(Result result) {
    // When isAdded() is false the result is dropped without being stored.
    if (!isAdded()) {
      return;
    }

    // Compares references: only a different object counts as new, so rebinding the same instance
    // skips the animation.
    boolean isNewResult = this.result != result;

    this.result = result;

    // The bind methods run before animateCards, which animates only the cards they left visible.
    bindStatus();
    bindAppInfo();
    bindDetails();
    bindProperties();

    scrollView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);

    if (Globals.adsRemoved) {
      nativeAdView.setVisibility(View.GONE);
    }

    getLogoType().applyTo(svgLogo);
    getTextType().applyTo(svgText);

    if (isNewResult) {
      animateCards();
    } else {
      // A result that is not new jumps both SVGs to their last frame instead of drawing them.
      svgLogo.setToFinishedFrame();
      svgText.setToFinishedFrame();
    }
  }

  protected abstract void bindStatus();

  protected abstract void bindAppInfo();

  protected abstract void bindDetails();

  protected abstract void bindProperties();

  protected void loadAds() {
    if (Globals.adsRemoved) {
      return;
    }

    ViewGroup nativeAdLayout = findById(R.id.adViewLayout);
    // nativeAdView is set in onViewCreated; without it or adViewLayout, no ad loads.
    if (nativeAdLayout != null && nativeAdView != null) {
      new BannerAd(nativeAdView, nativeAdLayout, getActivity())
          .load(getFacebookPlacementIds(), getAdUnitIds());
    }
  }

  protected abstract LogoType getLogoType();

  protected abstract LogoType getTextType();

  protected abstract String[] getFacebookPlacementIds();

  protected abstract String[] getAdUnitIds();

  protected void animateCards() {
    int delay = 0;
    int[] cardIds = {
        R.id.cardview_result,
        R.id.cardview_app,
        R.id.cardview_details,
        R.id.cardview_properties
    };
    // visible cards slide in one after another, 150ms apart
    for (int i = 0; i < cardIds.length; i++) {
      final View card = findById(cardIds[i]);
      // Hidden cards take no delay slot: with the app card hidden, the result, details and
      // properties cards appear at 0, 150 and 300 ms.
      if (card.getVisibility() == View.VISIBLE) {
        card.setVisibility(View.GONE);
        card.postDelayed(new Runnable() {
          @Override
          public void run() {
            card.setVisibility(View.VISIBLE);
            AnimationType.SLIDE_IN_UP.playOn(card);
          }
        }, delay);
        delay += 150;
      }
    }

    // After one second the logo plays a random entry from animations for 1500 ms while both SVGs
    // start drawing.
    getView().postDelayed(new Runnable() {
      @Override
      public void run() {
        int index = random.nextInt(animations.length);
        animations[index].composer().duration(1500L).playOn(svgLogo);
        svgLogo.start();
        svgText.start();
      }
    }, 1000L);
  }

}
