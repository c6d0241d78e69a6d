// Stand-in for support-v13's FragmentPagerAdapter (support-v13 is not served): only what
// TabbedActivity uses. Pages are android.app.Fragments kept in the FragmentManager under the tag
// "android:switcher:<pager id>:<position>", attached while in the pager's range, detached outside.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {

  private final FragmentManager fm;
  private FragmentTransaction tx;

  public FragmentPagerAdapter(FragmentManager fm) {
    this.fm = fm;
  }

  /** Makes the fragment for a page that is not in the FragmentManager yet. */
  public abstract Fragment getItem(int position);

  @Override public Object instantiateItem(ViewGroup container, int position) {
    if (tx == null) tx = fm.beginTransaction();
    // Tagged by position, where the library uses getItemId(position), which by default is the same
    // number.
    String tag = "android:switcher:" + container.getId() + ":" + position;
    Fragment fragment = fm.findFragmentByTag(tag);
    if (fragment != null) {
      // Pages get none of the setMenuVisibility or setUserVisibleHint calls that the library
      // makes.
      tx.attach(fragment);
    } else {
      fragment = getItem(position);
      tx.add(container.getId(), fragment, tag);
    }
    return fragment;
  }

  @Override public void destroyItem(ViewGroup container, int position, Object object) {
    if (tx == null) tx = fm.beginTransaction();
    tx.detach((Fragment) object);
  }

  @Override public void finishUpdate(ViewGroup container) {
    if (tx != null) {
      tx.commitAllowingStateLoss();
      tx = null;
      // The pager matches pages to views right after this, so the views must exist now.
      fm.executePendingTransactions();
    }
  }

  @Override public boolean isViewFromObject(View view, Object object) {
    return ((Fragment) object).getView() == view;
  }
}
