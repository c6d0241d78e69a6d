/*
 * Recolours the overscroll glow of scrolling views. For a ViewPager it reads the pager's private
 * edge fields by reflection and tints each one through tintEdgeEffect.
 */
package com.jrummyapps.android.theme.tint;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.widget.EdgeEffect;

import com.jrummyapps.android.reflect.ReflectionUtils;

/** Tints overscroll glows. */
public class EdgeEffectColorizer {

  /** Tints both of the pager's overscroll glows. */
  public static void tintViewPager(ViewPager viewPager, int color) {
    for (String name : new String[] {"mLeftEdge", "mRightEdge"}) {
      Object edge = ReflectionUtils.getFieldValue(viewPager, name);
      // instanceof is false for null, so a field that is missing or holds something else is
      // skipped.
      if (edge instanceof EdgeEffect) {
        tintEdgeEffect((EdgeEffect) edge, color);
      }
    }
  }

  public static void tintEdgeEffect(EdgeEffect edgeEffect, int color) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      edgeEffect.setColor(color);
      // From API 21 the effect is coloured directly, so the drawable path below is not run.
      return;
    }
    // Before API 21 the glow is drawn from two drawables.
    for (String name : new String[] {"mEdge", "mGlow"}) {
      Drawable drawable = ReflectionUtils.getFieldValue(edgeEffect, name);
      if (drawable != null) {
        // SRC_IN keeps each drawable's shape and alpha and replaces its colour.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
    }
  }
}
