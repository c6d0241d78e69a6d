/*
 * An ImageView that shows a tab icon centered at its own size and can recolour it.
 */
package com.jrummyapps.android.widget.tbv;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ImageView;

/** One tab of a {@link TabBarView}: the page's icon. {@code setAlpha(int)} sets the icon's alpha. */
public class TabView extends ImageView {

  public TabView(Context context) {
    super(context);
    setScaleType(ScaleType.CENTER);
  }

  /** Draws the icon in the colour. */
  public void setColor(int color) {
    // SRC_IN keeps the icon's shape and alpha and paints it in the colour.
    setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }

  /** Draws the icon in its own colours again. */
  public void resetColor() {
    clearColorFilter();
  }
}
