/*
 * Reads three contact-list preferences from Settings.System and maps each stored value of 1 or 2
 * onto this class's own constants. Callers can then compare against the SORT_BY_*, VIEW_* and
 * SORT_SEARCH_RESULTS_* values instead of raw setting values. A missing or non-integer setting
 * gives the matching DEFAULT_* constant, while any other stored number gives -1.
 */
package com.lge.smartcall.utils;

import android.content.Context;
import android.provider.Settings;

public class ContactsDisplayOptions {
	/**
	 * Vars for contact sort order
	 */
	public final static int DEFAULT_SORT_BY = 1;
	/**
	 * The three groups use separate ranges (sort 1-2, view 3-4, search 5-6), so a value from one
	 * getter never equals a constant of another.
	 */
	public final static int SORT_BY_FIRST_NAME = 1;
	public final static int SORT_BY_LAST_NAME = 2;

	public static final int DEFAULT_VIEW = 3;
	public static final int VIEW_FIRST_NAME_FIRST = 3;
	public static final int VIEW_LAST_NAME_FIRST = 4;

	public static final int DEFAULT_SORT_SEARCH_RESULTS = 6;
	public static final int SORT_SEARCH_RESULTS_ALPHA = 5;
	public static final int SORT_SEARCH_RESULTS_FREQ = 6;

	/**
	 * Get contact sort order, via Settings.System, this way, we can get it at
	 * runtime
	 * 
	 * @param context
	 * @return int, representing sort order
	 */
	public static int getSortOrderConfig(Context context) {
		final int SORT_ORDER_PRIMARY = 1;
		final int SORT_ORDER_ALTERNATIVE = 2;
		String key = "android.contacts.SORT_ORDER";
		int sort_order = -1;
		try {
			// getInt without a default throws SettingNotFoundException when the key is absent or
			// not an integer, and the catch turns that into DEFAULT_SORT_BY, which is first name.
			sort_order = Settings.System.getInt(context.getContentResolver(), key);
			switch (sort_order) {
			case SORT_ORDER_PRIMARY:
				return SORT_BY_FIRST_NAME;
			case SORT_ORDER_ALTERNATIVE:
				return SORT_BY_LAST_NAME;
			default:
				return -1;
			}

		} catch (Settings.SettingNotFoundException e) {
			return DEFAULT_SORT_BY;
		}

	}

	/**
	 * Get contact display order, via Settings.System, this way, we can get it
	 * at runtime
	 * 
	 * @param context
	 * @return int, representing View order
	 */
	public static int getDisplayOrderConfig(Context context) {
		final int DISPLAY_ORDER_PRIMARY = 1;
		final int DISPLAY_ORDER_ALTERNATIVE = 2;
		String key = "android.contacts.DISPLAY_ORDER";
		int display_order = -1;
		try {
			// As with sort order, a missing key falls through to DEFAULT_VIEW, which is
			// first-name-first; a stored 5 returns -1.
			display_order = Settings.System.getInt(context.getContentResolver(), key);
			switch (display_order) {
			case DISPLAY_ORDER_PRIMARY:
				return VIEW_FIRST_NAME_FIRST;
			case DISPLAY_ORDER_ALTERNATIVE:
				return VIEW_LAST_NAME_FIRST;
			default:
				return -1;
			}

		} catch (Settings.SettingNotFoundException e) {
			return DEFAULT_VIEW;
		}
	}

	public static int getSortSearchResultConfig(Context context) {
		final int SEARCH_SORT_ORDER_PRIMARY = 1;
		final int SEARCH_SORT_ORDER_ALTERNATIVE = 2;
		String key = "android.contacts.SORT_ORDER_FOR_SEARCH_RESULT";
		int sort_order = -1;
		try {
			sort_order = Settings.System.getInt(context.getContentResolver(), key);
			switch (sort_order) {
			case SEARCH_SORT_ORDER_PRIMARY:
				// This mapping runs the other way from the other two: a stored 1 gives frequency
				// (6) and a 2 gives alphabetical (5), so the default 6 matches a stored 1.
				return SORT_SEARCH_RESULTS_FREQ;
			case SEARCH_SORT_ORDER_ALTERNATIVE:
				return SORT_SEARCH_RESULTS_ALPHA;
			default:
				return -1;
			}

		} catch (Settings.SettingNotFoundException e) {
			return DEFAULT_SORT_SEARCH_RESULTS;
		}

	}
	
}
