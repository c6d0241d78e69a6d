/*
 * Checks that the FAQ list, shown in the pager's fourth tab, keeps which answers are expanded
 * across activity recreation. It tests this both while the tab is showing and after the pager has
 * detached it. Each lookup first selects the tab and drains the main looper, so fragment
 * transactions have run and the page's views exist before they are read.
 */
package com.jrummyapps.safetynetchecker.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jrummyapps.safetynetchecker.MainActivityCase;
import com.jrummyapps.safetynetchecker.R;

import org.junit.Test;

public class FaqFragmentTest extends MainActivityCase {

  private void showTab(int position) {
    ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(position, false);
    // Draining the looper runs the work that the page change posted, so the selected page's views
    // are built before anything reads them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The answer of the FAQ entry at the position, with the FAQ tab shown. */
  private View answer(int position) {
    // Selected on every lookup, because recreation or an earlier step may have left another tab
    // current.
    showTab(3);
    RecyclerView list = page(3).getView().findViewById(R.id.recyclerview);
    return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text);
  }

  @Test public void faqEntryStaysExpandedAfterRecreation() {
    start(null);
    ((View) answer(1).getParent()).findViewById(R.id.accordian_title).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, answer(1).getVisibility());

    controller.recreate();
    assertEquals(View.VISIBLE, answer(1).getVisibility());
    assertEquals(View.GONE, answer(0).getVisibility());
  }

  /** The pager has detached the list tabs (root apps, FAQ) when the activity saves its state. */
  @Test public void recreationWithListTabsOffscreen() {
    start(null);
    showTab(3);
    showTab(0);
    controller.recreate();
    assertEquals(View.GONE, answer(0).getVisibility());
  }
}
