package com.lge.smartcall.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lge.smartcall.R;
import com.lge.smartcall.application.MainApplication;

/**
 * The type Analytics tracker.
 * <p/>
 * Class used to track different views or events to be sent to Google Analytics
 */
public class AnalyticsTracker {

	/**
	 * The Tracker.
	 */
	private Tracker mTracker;

	/**
	 * The Context.
	 */
	private final Context mContext;

	/**
	 * Instantiates a new Analytics tracker.
	 *
	 * @param context Reference to a context object
	 */
	public AnalyticsTracker(Context context) {
		// Keeps the application context so the tracker does not hold on to an Activity.
		mContext = context.getApplicationContext();
		// With logs disabled the app opts out, so hits are dropped and nothing is sent.
		GoogleAnalytics.getInstance(mContext).setAppOptOut(!MainApplication.LOGS_ENABLED);
		mTracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);
	}

	/**
	 * Track screen view.
	 *
	 * @param screenName the screen name
	 */
	public void trackScreenView(String screenName) {
		mTracker.setScreenName(screenName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Pushes queued hits at once rather than waiting for the periodic dispatch.
		GoogleAnalytics.getInstance(mContext).dispatchLocalHits();
	}

}
