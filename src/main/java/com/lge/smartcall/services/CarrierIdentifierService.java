/*
 * Runs carrier-identifier work requested by intents. UPDATE_ACTION starts an UpdateTask for an
 * optional "phone_id" extra, and QUERY_ACTION starts a QueryTask for a "phone_number" extra. Both
 * tasks run on AsyncTask.THREAD_POOL_EXECUTOR, so onHandleIntent returns right away and the tasks
 * keep running after the intent is handled. The current tasks and the application context live in
 * static fields, which lets other components call isUpdating and cancelUpdate. Update state is
 * reported through the "com.lge.smartcall.UPDATE_BROADCAST" broadcast with "state" and "result"
 * extras.
 */
package com.lge.smartcall.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lge.smartcall.activities.MainActivity;
import com.lge.smartcall.utils.PermissionUtil;
import com.lge.smartcall.utils.QueryTask;
import com.lge.smartcall.utils.RequestConstants;
import com.lge.smartcall.utils.UpdateTask;

/**
 * CarrierIdentifierService handles the update and query actions of the carrier identifier
 * in the background.
 */

public class CarrierIdentifierService extends IntentService {

    private static final String LOG_TAG = "CarrierIdentifier";

    public static final String UPDATE_ACTION = "com.lge.smartcall.action.UPDATE_ACTION";
    public static final String QUERY_ACTION = "com.lge.smartcall.action.QUERY_ACTION";

    /**
     * Static so the running tasks can be found from isUpdating, cancelUpdate and later intents;
     * each new task replaces the stored reference.
     */
    private static UpdateTask sUpdateTask;
    private static QueryTask sQueryTask;
    private static Context sContext;

    public CarrierIdentifierService() {
        super("CarrierIdentifierService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Kept for cancelUpdate, which sends nothing until some intent has been handled.
        sContext = getApplicationContext();

        if (UPDATE_ACTION.equals(action)) {
            // Stays -1 when the intent has no extras or no "phone_id".
            long phoneId = -1;

            Bundle extra = intent.getExtras();
            if(extra != null) {
                phoneId = extra.getLong("phone_id", -1);
            }

            update(phoneId);

        } else if (QUERY_ACTION.equals(action)) {

            String phoneNumber = null;

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                phoneNumber = bundle.getString("phone_number");
            }

            // A missing or empty number ends handling without starting a query.
            if(phoneNumber == null || phoneNumber.isEmpty()) return;

            query(phoneNumber);

        }
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    private void update(long phoneId) {
        // Without the permissions, only an error is logged: no task starts and nothing is
        // broadcast.
        if (PermissionUtil.hasSelfPermission(getApplicationContext(), MainActivity.SMARTCALL_PERMISSIONS)) {


            // A second update while one is running only broadcasts REQUEST_ALREADY_UPDATING and starts nothing.
            if (sUpdateTask != null && sUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
                Intent intent = new Intent("com.lge.smartcall.UPDATE_BROADCAST");
                intent.putExtra("state", RequestConstants.REQUEST_ALREADY_UPDATING);
                sendBroadcast(intent);
            } else {
                sUpdateTask = new UpdateTask(getApplicationContext());
                sUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phoneId);
            }
        } else {
            Log.e(LOG_TAG, "Contact permissions has NOT been granted. Requesting permission.");
        }
    }

    private void query(String phoneNumber) {

        // An earlier query is cancelled only while an update runs; otherwise it keeps running
        // alongside the new one.
        if (isUpdating() && sQueryTask != null) {
            sQueryTask.cancel(true);
        }

        sQueryTask = new QueryTask(getApplicationContext());
        sQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phoneNumber);
    }

    /**
     * client might check if worker Thread is executing
     */
    public static boolean isUpdating() {
        return sUpdateTask != null && sUpdateTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * the Update action can be cancelled
     */
    public static void cancelUpdate() {

        // cancel(true) may interrupt the task's thread, and clearing the reference lets the next
        // update start a new task right away.
        if (sUpdateTask != null) {
            sUpdateTask.cancel(true);
            sUpdateTask = null;
        }

        // Broadcasts REQUEST_END with REQUEST_RESULT_CANCELED even when no update was running.
        Intent intent = new Intent("com.lge.smartcall.UPDATE_BROADCAST");
        intent.putExtra("state", RequestConstants.REQUEST_END);
        intent.putExtra("result", RequestConstants.REQUEST_RESULT_CANCELED);

        if (sContext != null) {
            sContext.sendBroadcast(intent);
        }
    }
}
