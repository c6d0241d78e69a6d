/*
 * Looks up the fragment a ViewPager page shows by rebuilding the tag the support library's
 * FragmentPagerAdapter gives it, from the pager's view id and a page position; the two-argument
 * form uses the current page.
 */
package com.jrummyapps.safetynetchecker.utils;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Locale;

public class FragmentHelper {

    public static <T extends android.support.v4.app.Fragment> T getPageFragment(FragmentManager fragmentManager,
                                                                       ViewPager viewPager) {
        return getPageFragment(fragmentManager, viewPager, viewPager.getCurrentItem());
    }

    public static <T extends android.support.v4.app.Fragment> T getPageFragment(FragmentManager fragmentManager,
                                                                       ViewPager viewPager,
                                                                       int position) {
        // The cast is unchecked: a missing tag yields null, and a fragment of another type fails
        // only where the caller assigns the result.
        return (T) fragmentManager.findFragmentByTag(
                String.format(Locale.US, "android:switcher:%d:%d", viewPager.getId(), position)
        );
    }

}
