/*
 * An Application subclass that runs at process start. It stores itself in a static reference and
 * starts Flurry when LOGS_ENABLED is set. It then builds an AnalyticsTracker, sets up Branch and
 * switches the AdManager on or off from a stored preference. sendClickToFlurry is a static helper
 * that repeats the Flurry start and records a one-parameter event. getInstance returns null until
 * onCreate has run.
 */
package com.lge.smartcall.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.lge.ad.manager.core.AdManager;
import com.lge.smartcall.flurry.FlurryMessage;
import com.lge.smartcall.utils.AnalyticsTracker;
import com.lge.smartcall.utils.SharedPrefUtils;

import io.branch.referral.Branch;

import java.util.HashMap;
import java.util.Map;

public class MainApplication extends Application {

	private static MainApplication sInstance;
	private AnalyticsTracker mAnalyticsTracker;

	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

	public static boolean LOGS_ENABLED = true;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so that code called from the later steps can already reach the
		// application through getInstance.
		sInstance = this;

		if (LOGS_ENABLED) {
			FlurryAgent.setLogEnabled(true);
			FlurryAgent.init(this, FLURRY_API_KEY);
		}

		mAnalyticsTracker = new AnalyticsTracker(getApplicationContext());

		Branch.getAutoInstance(this);

		// Ad Manager Conf.
		AdManager mAdManager = AdManager.getInstance();
		
		mAdManager.setDebug(false);

		// When this preference key has never been written, the default of true leaves ads enabled.
		boolean enabled = SharedPrefUtils.getInstance().getBoolean(
				"br.com.lge.smartcall.adsenabled", true);

		mAdManager.setEnable(enabled);
	}

	// FLURRY
	private static void initFlurry(Context context) {
		if (LOGS_ENABLED) {
			FlurryAgent.setLogEnabled(true);
			FlurryAgent.init(context, FLURRY_API_KEY);
		}
	}

	/**
	 * Does nothing when LOGS_ENABLED is false. Otherwise it sends one event whose only parameter
	 * is the message's key and value pair.
	 */
	public static void sendClickToFlurry(Context context, FlurryMessage message) {
		if (LOGS_ENABLED) {
			initFlurry(context);

			Map<String, String> messageParams = new HashMap<String, String>();
			messageParams.put(message.getMessageKey(),
					message.getMessageValue());

			// The event is logged as timed and then ended straight away, so the session it belongs
			// to is written to the verbose log.
			FlurryEventRecordStatus status = FlurryAgent.logEvent(
					message.getMessageEvent(), messageParams, true);

			Log.v("session status: " + FlurryAgent.isSessionActive(), ""
					+ status);

			FlurryAgent.endTimedEvent(message.getMessageEvent());
		}
	}

	public AnalyticsTracker getAnalyticsTracker() {
		return mAnalyticsTracker;
	}

	public static MainApplication getInstance() {
		return sInstance;
	}

}
