/*
 * Schedules broadcasts to SchedulerReceiver through AlarmManager at intervals of whole days. Both
 * methods build the same PendingIntent from the receiver, request code and the caller's action. So
 * a later call with the same action replaces or cancels that action's alarm, while other actions
 * keep their own.
 */
package com.lge.smartcall.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.lge.smartcall.Config;
import com.lge.smartcall.receivers.SchedulerReceiver;

public class SchedulerManager {
    public static final String LOG_TAG = "SchedulerManager";

    public static void scheduleExecution(Context context, int time, String action, boolean repeat) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SchedulerReceiver.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Config.ALARM_MANAGER_SCHEDULER_UID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A time of 0 cancels this action's alarm instead of scheduling one.
        if (time == 0) {
            Log.i(LOG_TAG, "Canceling all schendules");
            alarmMgr.cancel(pendingIntent);
        } else {
            // Example: time 2 gives a two-day interval, first firing two days from now on the
            // elapsed-realtime clock, which keeps counting during sleep; inexact repeats may
            // drift.
            long interval = AlarmManager.INTERVAL_DAY * time;
            long firstDo = SystemClock.elapsedRealtime() + interval;
            Log.d(LOG_TAG, "Schedulling alarm to " + time + "days");

            if (repeat) {
                alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstDo, interval, pendingIntent);
            } else {
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstDo, pendingIntent);
            }
        }
    }


    public static void cancelAlarm(Context context, String action) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SchedulerReceiver.class);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Config.ALARM_MANAGER_SCHEDULER_UID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d(LOG_TAG, "Canceling alarm of action - " + intent.getAction());
        alarmManager.cancel(pendingIntent);
    }
}
