/*
 * setViewPager builds one TabView per page and registers this view as the pager's page listener.
 * Each onPageScrolled stores the page and the fraction scrolled toward the next page, and onDraw
 * places the strip from those two values. All three pager callbacks are then passed on to the
 * listener set with setOnPageChangeListener, if there is one.
 */
package com.jrummyapps.android.widget.tbv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of equally wide tabs, one per page of a ViewPager, with a strip under the current tab that
 * follows the pager's scrolling. Clicking a tab shows its page.
 */
public class TabBarView extends LinearLayout implements ViewPager.OnPageChangeListener {

  /** Implemented by a pager adapter that has an icon for each page. */
  public interface IconProvider {
    int getPageIconRes(int position);
  }

  private final Paint stripPaint = new Paint();
  /**
   * Zero until it is set, which draws no strip; the strip's colour comes from setStripColor.
   */
  private int stripHeight;
  private int position;
  private float offset;
  private ViewPager.OnPageChangeListener listener;

  public TabBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    // A LinearLayout does not draw itself by default, so without this onDraw would never run.
    setWillNotDraw(false);
  }

  public void setStripHeight(int height) {
    stripHeight = height;
    invalidate();
  }

  public void setStripColor(int color) {
    stripPaint.setColor(color);
    invalidate();
  }

  /** Gets the pager's page changes once the pager is set. */
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    this.listener = listener;
  }

  /** Makes one tab for each of the adapter's pages and follows the pager. */
  public void setViewPager(final ViewPager viewPager) {
    // Tabs from an earlier pager are dropped first, so calling this again does not add to them.
    // The pager must already have its adapter.
    removeAllViews();
    PagerAdapter adapter = viewPager.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      TabView tab = new TabView(getContext());
      if (adapter instanceof IconProvider) {
        tab.setImageResource(((IconProvider) adapter).getPageIconRes(i));
      }
      tab.setContentDescription(adapter.getPageTitle(i));
      // A final copy of i for the click listener, so each tab opens its own page.
      final int page = i;
      tab.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) {
          viewPager.setCurrentItem(page);
        }
      });
      // Width 0 with weight 1 shares the width equally between the tabs.
      addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }
    // Puts the strip under the current tab before the first scroll.
    position = viewPager.getCurrentItem();
    viewPager.addOnPageChangeListener(this);
  }

  public TabView getTab(int index) {
    // setViewPager adds only TabViews, in page order, so index i is the tab of page i.
    return (TabView) getChildAt(index);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Takes all the room offered, such as the whole action bar.
    super.onMeasure(
        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
  }

  @Override protected void onDraw(Canvas canvas) {
    View tab = getChildAt(position);
    if (tab != null) {
      // Example: tabs 100 px wide, position 1 and offset 0.5 give a strip from 150 to 250 px,
      // halfway toward the third tab.
      float left = tab.getLeft() + offset * tab.getWidth();
      canvas.drawRect(left, getHeight() - stripHeight, left + tab.getWidth(), getHeight(), stripPaint);
    }
  }

  @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // The pager reports the page on the left of the scroll, so offset always moves the strip
    // toward position + 1.
    this.position = position;
    offset = positionOffset;
    invalidate();
    if (listener != null) {
      listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
  }

  @Override public void onPageSelected(int position) {
    if (listener != null) {
      listener.onPageSelected(position);
    }
  }

  @Override public void onPageScrollStateChanged(int state) {
    if (listener != null) {
      listener.onPageScrollStateChanged(state);
    }
  }
}
