/*
 * Handles two intent actions on the IntentService worker thread. SET_ALARMS_ACTION schedules a
 * SHUTDOWN_ACTION after the number of days DiscontinuityController returns and shows a
 * notification, unless the intent's extra says the shutdown has already started. SHUTDOWN_ACTION
 * cancels the update alarm and hands shutdown to the controller. Both branches write through one
 * SharedPreferences editor that is committed once at the end, so the alarms-set flag and whatever
 * the controller puts in the editor are saved together.
 */
package com.lge.smartcall.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lge.smartcall.R;
import com.lge.smartcall.controllers.DiscontinuityController;
import com.lge.smartcall.core.SchedulerManager;
import com.lge.smartcall.notification.NotificationMessage;
import com.lge.smartcall.notification.PushNotification;

public class DiscontinuityService extends IntentService {
	private final String TAG = "DiscontinuityService";

	public DiscontinuityService() {
		// IntentService uses this name for its worker thread, on which onHandleIntent runs one
		// intent at a time.
		super("DiscontinuityService");
	}

	/**
	 * If the intent is SET_ALARMS_ACTION and the shutdown has not started yet,
	 * schedule SHUTDOWN_ACTION and show the discontinuity notification. If the
	 * intent is SHUTDOWN_ACTION, cancel the update alarm and shut down
	 * SmartCall.
	 */
	@Override
	protected void onHandleIntent(@Nullable Intent intent) {

		if (intent != null) {
			Log.d(TAG, "onHanlde intent action = " + intent.getAction());
			String action = intent.getAction();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();

			if ("SET_ALARMS_ACTION".equals(action)) {
				Log.d(TAG, "Discontinuity started = " + intent.getBooleanExtra("DISCONTINUITY_SHUTDOWN_STARTED", false));
				if (!intent.getBooleanExtra("DISCONTINUITY_SHUTDOWN_STARTED", false)) {
					int shutDownDays = DiscontinuityController.getDaysUntilShutdown();
					SchedulerManager.scheduleExecution(getApplicationContext(), shutDownDays, "SHUTDOWN_ACTION", false);
					showDiscontinuityNotification();
				}
				// Set whatever the started flag says, so a repeated SET_ALARMS_ACTION intent for a
				// shutdown already under way neither reschedules nor notifies again, but still
				// records the alarms as set.
				editor.putBoolean("DISCONTINUITY_ALARMS_SET", true);
			} else if ("SHUTDOWN_ACTION".equals(action)) {
				Log.d(TAG, "SHUTDOWN STARTED DUE TO ALARM");
				SchedulerManager.cancelAlarm(getApplicationContext(), "UPDATE_ALARM");
				DiscontinuityController.shutDownSmartCall(editor);
			}
			// commit() writes synchronously, which is fine on this worker thread. An intent with
			// any other action commits an editor with no changes.
			editor.commit();
		}
	}

	private void showDiscontinuityNotification() {
		NotificationMessage notificationMessage = new NotificationMessage(getString(R.string.discontinuity_notification_title_p1),
				getString(R.string.discontinuity_notification_text_p1));
		PushNotification pushNotification = new PushNotification(this);
		pushNotification.showNotification(notificationMessage);
	}
}
