/*
 * Keeps the adapter-position range of the rows shown at the last scroll callback and compares each
 * new callback's rows against it. Rows outside the old range have just come in and get the slide
 * animation.
 */
package com.jrummyapps.android.widget.jazzylistview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Animates rows as they scroll into view. Effect 14 (slide in) is the one there is. */
public class JazzyScrollListener extends RecyclerView.OnScrollListener {

  /** Rows slide in from half their height beyond the edge they enter at. */
  public static final int SLIDE_IN = 14;

  private int effect;
  /**
   * NO_POSITION until the first callback that has positioned rows; that callback only records the
   * range.
   */
  private int first = RecyclerView.NO_POSITION;
  private int last = RecyclerView.NO_POSITION;

  public void setTransitionEffect(int effect) {
    this.effect = effect;
  }

  @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
    int count = recyclerView.getChildCount();
    if (count == 0) {
      return;
    }
    // Rows outside the range shown before a scroll are new; a layout pass (no dx, dy) animates none.
    boolean animate = effect == SLIDE_IN && first != RecyclerView.NO_POSITION && (dx != 0 || dy != 0);
    // Start values that any real position replaces; if no child has a position, the old range is
    // kept.
    int newFirst = Integer.MAX_VALUE;
    int newLast = RecyclerView.NO_POSITION;
    for (int i = 0; i < count; i++) {
      View child = recyclerView.getChildAt(i);
      int position = recyclerView.getChildAdapterPosition(child);
      if (position == RecyclerView.NO_POSITION) {
        continue;
      }
      if (animate && (position < first || position > last)) {
        // Example: the range was 3 to 8 and a scroll down shows 4 to 9, so row 9 starts half its
        // height lower and moves into place in 600 ms; a row entering above starts half its height
        // higher.
        child.setTranslationY(child.getHeight() / 2f * (position > last ? 1 : -1));
        child.animate().translationY(0).setDuration(600);
      }
      newFirst = Math.min(newFirst, position);
      newLast = Math.max(newLast, position);
    }
    if (newLast != RecyclerView.NO_POSITION) {
      first = newFirst;
      last = newLast;
    }
  }
}
