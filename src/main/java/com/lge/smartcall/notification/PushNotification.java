/*
 * Posts one status-bar notification built from a NotificationMessage's title and description.
 * showNotification asks buildSingleNotification for an Intent to MainActivity carrying a boolean
 * extra, and buildNotification wraps it with its parent back stack into a PendingIntent. Every
 * post uses the same id, so a new message replaces the one already shown instead of adding a
 * second.
 */
package com.lge.smartcall.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.lge.smartcall.R;
import com.lge.smartcall.activities.MainActivity;

@SuppressLint("InlinedApi")
public class PushNotification extends Notification {
	/**
	 * The notification manager keys posts by this id, so each call overwrites the earlier
	 * notification rather than stacking them.
	 */
	private static final int NOTIFICATION_ID = 1001;

	private int iconId;
	private Context context;

	public PushNotification(Context context) {
		this.context = context;
		
        iconId = R.drawable.btn_voice_call;
	}

	public void showNotification(NotificationMessage message) {
		NotificationManager notificationManager = 
			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, buildSingleNotification(message));
	}
	
	private Notification buildSingleNotification(NotificationMessage message) {
		Intent notificationIntent = new Intent(context, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("SHOW_FIRST_DISCONTINUITY_POPUP", true);
		notificationIntent.putExtras(bundle);
		
		return buildNotification(notificationIntent, message);
	}
	
	private Notification buildNotification(Intent notificationIntent, NotificationMessage message) {
		TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
		taskStackBuilder.addNextIntentWithParentStack(notificationIntent);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every post and
		// replaces its extras with the new Intent's.
		PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context)
					.setVisibility(NotificationType.PUBLIC.getValue())
					.setContentText(message.getDescription())
					.setContentTitle(message.getTitle())
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.automatch_call_notification_icon)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message.getDescription()));
		
		return builder.build();
	}
	
	/**
	 * Values 1, 0 and -1 match the platform's public, private and secret visibility constants,
	 * which setVisibility expects as a plain int.
	 */
	private enum NotificationType {
		PUBLIC(1),
		PRIVATE(0),
		SECRET(-1);
		
		private final int mValue;

		private NotificationType(int newValue) {
			mValue = newValue;
		}

		public int getValue() {
			return mValue;
		}
	};

}
