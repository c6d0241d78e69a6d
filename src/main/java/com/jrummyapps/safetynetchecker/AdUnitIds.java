/*
 * Holds fixed lists of AdMob ad unit IDs and Facebook placement IDs. Each network has a primary,
 * single, secondary and tertiary set, and the class only declares these constants.
 */
package com.jrummyapps.safetynetchecker;

public final class AdUnitIds {

    /**
     * The arrays are public and final, so the references can't be reassigned, but any caller can
     * still overwrite their elements.
     */
    public static final String[] admobIdsPrimary = {
            "YOUR_ADMOB_AD_UNIT_ID_1",
            "YOUR_ADMOB_AD_UNIT_ID_2",
            "YOUR_ADMOB_AD_UNIT_ID_3"
    };
    /**
     * The trailing comma after the only entry adds no element, so this array has length one.
     */
    public static final String[] admobIdsSingle = {
            "YOUR_ADMOB_AD_UNIT_ID_4",
    };
    public static final String[] admobIdsSecondary = {
            "YOUR_ADMOB_AD_UNIT_ID_5",
            "YOUR_ADMOB_AD_UNIT_ID_6",
            "YOUR_ADMOB_AD_UNIT_ID_7"
    };
    public static final String[] admobIdsTertiary = {
            "YOUR_ADMOB_AD_UNIT_ID_8",
            "YOUR_ADMOB_AD_UNIT_ID_9",
            "YOUR_ADMOB_AD_UNIT_ID_10"
    };
    public static final String[] facebookIdsPrimary = {
            "YOUR_FACEBOOK_PLACEMENT_ID_1",
            "YOUR_FACEBOOK_PLACEMENT_ID_2",
            "YOUR_FACEBOOK_PLACEMENT_ID_3"
    };
    public static final String[] facebookIdsSingle = {
            "YOUR_FACEBOOK_PLACEMENT_ID_4"
    };
    public static final String[] facebookIdsSecondary = {
            "YOUR_FACEBOOK_PLACEMENT_ID_5",
            "YOUR_FACEBOOK_PLACEMENT_ID_6",
            "YOUR_FACEBOOK_PLACEMENT_ID_7"
    };
    public static final String[] facebookIdsTertiary = {
            "YOUR_FACEBOOK_PLACEMENT_ID_8",
            "YOUR_FACEBOOK_PLACEMENT_ID_9",
            "YOUR_FACEBOOK_PLACEMENT_ID_10"
    };
}
