/*
 * Runs a swipeable tab screen: subclasses supply per-page fragments, titles, icons and a start and
 * end color for each page. onCreate puts a tab bar into the action bar and links it to a ViewPager
 * whose adapter builds pages through createFragment. As the pager scrolls, onPageScrolled mixes
 * the current and next page colors into the tab strip and the primary, dark and navigation bar
 * colors. onPageSelected recolors the tabs, and overscroll glows take the first and last pages'
 * start colors.
 */
package com.jrummyapps.android.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.EdgeEffectCompat;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EdgeEffect;

import com.jrummyapps.android.res.R;
import com.jrummyapps.android.theme.ResourceManager;
import com.jrummyapps.android.theme.app.BaseActivity;
import com.jrummyapps.android.reflect.ReflectionUtils;
import com.jrummyapps.android.theme.tint.EdgeEffectColorizer;
import com.jrummyapps.android.theme.tint.TabColorizer;
import com.jrummyapps.android.util.ColorUtils;
import com.jrummyapps.android.util.DisplayUtils;
import com.jrummyapps.android.widget.tbv.TabBarView;
import com.jrummyapps.android.widget.tbv.TabView;

public abstract class TabbedActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

  private TabColorizer tabColorizer;
  private TabBarView tabBar;
  private ViewPager viewPager;

  /**
   * The order matters: the pager and tab bar must exist before the adapter, colors and listener
   * are attached, and the adapter must be set before setViewPager links the tab bar to it.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getLayoutId());
    tabColorizer = new TabColorizer(this);
    viewPager = findViewById(R.id.pager);

    final TabPagerAdapter adapter = new TabPagerAdapter(getFragmentManager());
    final View header = getLayoutInflater().inflate(R.layout.tabbarview, null);
    tabBar = header.findViewById(R.id.tab_bar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    actionBar.setCustomView(header);

    viewPager.setPageMargin(DisplayUtils.dpToPx(3.0F));
    viewPager.setAdapter(adapter);
    // With the limit equal to the page count, every page stays alive off screen instead of being
    // rebuilt while swiping.
    viewPager.setOffscreenPageLimit(getPageCount());
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      EdgeEffectColorizer.tintViewPager(viewPager, getResourceManager().getPrimaryColor());
    }
    tabBar.setStripHeight(DisplayUtils.dpToPx(4.0F));
    tabBar.setStripColor(getEndColor(0));
    tabBar.setOnPageChangeListener(this);
    tabBar.setViewPager(viewPager);

    // Sets the initial tab colors without waiting for a page change, since none has fired yet.
    updateTabSelection(viewPager.getCurrentItem());
    applyEdgeEffectColors();
  }

  @Override public int getTabCount() {
    return getResourceManager().getTabCount();
  }

  protected int getLayoutId() {
    return R.layout.viewpager;
  }

  /**
   * Lightness is judged from the current pager item, not from page. On a light start color, every
   * tab gets a fixed color; otherwise the tabs get their default color back. Each tab is dimmed to
   * alpha 0xcc, then only the selected tab gets its end color at full alpha. page must be below
   * getPageCount().
   */
  protected void updateTabSelection(int page) {
    final boolean dark = ColorUtils.isDark(getStartColor(viewPager.getCurrentItem()), .75);
    TabView[] tabs = getTabViews();
    for (TabView tabView : tabs) {
      if (!dark) {
        tabView.setColor(-10395295);
      } else {
        tabView.resetColor();
      }
      tabView.setAlpha(0xcc);
    }
    tabs[page].setColor(getEndColor(page));
    tabs[page].setAlpha(0xff);
  }

  /**
   * positionOffset runs from 0 to 1 while moving toward the next page. With 3 pages, page 1 and
   * offset 0.4 give nextPage 2, so the colors sit between pages 1 and 2. On the last page, or at
   * offset 0, nextPage equals page, so each color is mixed with itself and stays unchanged.
   */
  protected void blendColors(int page, float positionOffset) {
    int nextPage = positionOffset == 0 || page >= getPageCount() - 1 ? page : page + 1;
    int startColor = getStartColor(page);
    int nextStartColor = getStartColor(nextPage);
    int endColor = getEndColor(page);
    int nextEndColor = getEndColor(nextPage);

    startColor = ColorUtils.blend(positionOffset, startColor, nextStartColor);
    endColor = ColorUtils.blend(positionOffset, endColor, nextEndColor);
    final int darkStart = ColorUtils.darken(startColor, .85f);

    tabBar.setStripColor(endColor);
    tabColorizer.setPrimaryColor(startColor);
    tabColorizer.setPrimaryDarkColor(darkStart);
    ResourceManager rm = getResourceManager();
    // On page 0 the navigation bar turns black when the primary color is light; otherwise it
    // follows the mixed start color.
    if (rm.isNavigationBarColored()) {
      tabColorizer.setNavigationBarColor(
          page == 0 && !ColorUtils.isDark(rm.getPrimaryColor(), .75) ? Color.BLACK : startColor);
    }
  }

  /**
   * Each glow is reached through the pager's private fields by reflection. Any exception is
   * swallowed, leaving that glow as it was. The left glow is tinted on Android M and later, or
   * when the first page's start color differs from the primary color. The right glow is tinted
   * only when the last page's start color differs from it.
   */
  protected void applyEdgeEffectColors() {
    // Tint the ViewPager's overscroll glows, reached through reflection.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        || getResourceManager().getPrimaryColor() != getStartColor(0)) {
      try {
        EdgeEffectCompat leftEdge = ReflectionUtils.getFieldValue(viewPager, "mLeftEdge");
        EdgeEffect edgeEffect = ReflectionUtils.getFieldValue(leftEdge, "mEdgeEffect");
        EdgeEffectColorizer.tintEdgeEffect(edgeEffect, getStartColor(0));
      } catch (Exception ignore) {
      }
    }
    if (getResourceManager().getPrimaryColor() != getStartColor(getPageCount() - 1)) {
      try {
        EdgeEffectCompat rightEdge = ReflectionUtils.getFieldValue(viewPager, "mRightEdge");
        EdgeEffect edgeEffect = ReflectionUtils.getFieldValue(rightEdge, "mEdgeEffect");
        EdgeEffectColorizer.tintEdgeEffect(edgeEffect, getStartColor(getPageCount() - 1));
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * The title array sets the page count, so the icon array and the color methods must cover at
   * least as many positions.
   */
  public int getPageCount() {
    return getTitleResIds().length;
  }

  /**
   * Needs the tab bar from onCreate, so it can only be called after that.
   */
  public TabView[] getTabViews() {
    TabView[] tabs = new TabView[getPageCount()];
    for (int i = 0; i < getPageCount(); i++) {
      tabs[i] = tabBar.getTab(i);
    }
    return tabs;
  }

  public int getTabTitleRes(int position) {
    return getTitleResIds()[position];
  }

  public int getPageIconRes(int position) {
    return getIconResIds()[position];
  }

  /**
   * Fires on every scroll frame, so the colors follow the finger continuously.
   */
  @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    blendColors(position, positionOffset);
  }

  @Override public void onPageSelected(int position) {
    updateTabSelection(position);
  }

  @Override public void onPageScrollStateChanged(int state) {
  }

  protected abstract Fragment createFragment(int position);

  protected abstract int getStartColor(int tabPos);

  protected abstract int getEndColor(int tabPos);

  protected abstract int[] getTitleResIds();

  protected abstract int[] getIconResIds();

  /**
   * Each page fragment comes from the subclass's createFragment. Titles are the title resources
   * resolved to strings, and icons are passed through to the tab bar as resource ids.
   */
  protected class TabPagerAdapter extends android.support.v13.app.FragmentPagerAdapter implements TabBarView.IconProvider {

    protected TabPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override public Fragment getItem(int pos) {
      return createFragment(pos);
    }

    @Override public int getCount() {
      return getPageCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return getString(getTabTitleRes(position));
    }

    @Override public int getPageIconRes(int position) {
      return TabbedActivity.this.getPageIconRes(position);
    }
  }
}
