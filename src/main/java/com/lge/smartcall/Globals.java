package com.lge.smartcall;

/**
 * Class used to store many common static resource "keys"
 * for Shared Preferences, Cursorloaders, etc
 *
 */
public abstract class Globals {
    //Constants for SharedPref keys
    // - name of our shared file
    public static final String SHARED_PREFS_NAME = "smartcall.preferences";
    /**
     * Key includes the package name so it cannot clash with other keys in the shared preferences
     * file.
     */
    public static final String STORE_WAS_OPENED_BEFORE_KEY = "com.lge.smartcall.store_was_opened_before";

    public static final String REQUEST_BELT_PERMISSION = "BELT_PERMISSION";

    /**
     * this string is the ADS_ENABLED key, which tells whether ads are enabled
     */
    public static final String ADS_ENABLED = "br.com.lge.smartcall.adsenabled";

    /**
     * ACTION BAR Elevation
     */
    public static final int ACTION_BAR_ELEVATION = 8;

    /**
     * Analytics Constants
     */
    public static final String ANALYTICS_HELP = "Help";
    public static final String ANALYTICS_HOME = "Home";
    public static final String ANALYTICS_IDENTIFY_CARRIER = "Identify Carrier";
    public static final String ANALYTICS_SETTINGS = "Settings";
    public static final String ANALYTICS_STORE = "Store";
    public static final String ANALYTICS_INITIAL_SETTINGS = "Initial Settings";
    public static final String ANALYTICS_DISCLAIMER = "Disclaimer";
    public static final String ANALYTICS_CALL_POPUP = "Call Popup";
    public static final String ANALYTICS_MERGE_CONTACTS = "Merge Contacts";

    // DEFAULT interval values
    public static final String UPDATE_INTERVAL_DEFAULT = "1";
}
