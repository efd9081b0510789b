/*
 * Routes alarm broadcasts by action: "UPDATE_ALARM" starts CarrierIdentifierService with the
 * update action and a phone_id of -1, and "SHUTDOWN_ACTION" starts DiscontinuityService with that
 * same action; any other action is only logged.
 */
package com.lge.smartcall.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lge.smartcall.services.CarrierIdentifierService;
import com.lge.smartcall.services.DiscontinuityService;

/**
 * Receives the scheduled alarm broadcasts and starts the matching service.
 */
public class SchedulerReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "SchedulerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "onReceive() - Intent Action = " + intent.getAction());

        // The constant is compared first, so a broadcast with a null action falls through both
        // branches without an exception.
        if ("UPDATE_ALARM".equals(intent.getAction())) {

            // Start service
            Intent updateActionIntent = new Intent(context, CarrierIdentifierService.class);
            updateActionIntent.setAction("com.lge.smartcall.action.UPDATE_ACTION");
            updateActionIntent.putExtra("phone_id", -1);
            context.startService(updateActionIntent);

        } else if ("SHUTDOWN_ACTION".equals(intent.getAction())) {

            Intent shutDownIntent = new Intent(context, DiscontinuityService.class);
            shutDownIntent.setAction("SHUTDOWN_ACTION");
            context.startService(shutDownIntent);

        }
    }
}
