package com.jrummyapps.safetynetchecker.utils;

import android.support.v4.a.n;
import android.support.v4.view.ViewPager;

import java.util.Locale;

public class FragmentHelper {

    public static <fragment extends android.support.v4.a.i> fragment getPageFragment(n fragmentManager,
                                                                                     ViewPager viewPager) {
        return getPageFragment(fragmentManager, viewPager, viewPager.getCurrentItem());
    }

    public static <fragment extends android.support.v4.a.i> fragment getPageFragment(n fragmentManager,
                                                                                     ViewPager viewPager,
                                                                                     int position) {
        return (fragment) fragmentManager.a(
                String.format(Locale.US, "android:switcher:%d:%d", viewPager.getId(), position)
        );
    }

}
