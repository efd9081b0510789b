/*
 * Logs each broadcast it receives, then runs DiscontinuityController's discontinuity check with
 * the receiving context; the intent's action and extras are not read.
 */
package com.lge.smartcall.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lge.smartcall.controllers.DiscontinuityController;

public class BootCompleteReceiver extends BroadcastReceiver {

    private final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive started");
        DiscontinuityController.checkDiscontinuityRoutine(context);
    }
}
