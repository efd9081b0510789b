/*
 * Places a call for whatever launches it with the BID, NUM and SUB extras, using the same
 * preference keys as the call dialog. Missing extras give bid 0, an empty number and subscription
 * 0.
 */
package com.lge.smartcall.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lge.smartcall.Config;
import com.lge.smartcall.core.DialerHandler;

/**
 * Waits a second, marks the next outgoing call to be skipped, stores the
 * chosen buyer and subscription, places the call and closes itself.
 */

public class CallInterceptor extends Activity {

    private static final String LOG_TAG = "CallInterceptor";
    public static final String BID = "BID";
    public static final String NUMBER = "NUM";
    public static final String SUBSCRIPTION = "SUB";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        Long bid = extras.getLong(BID, 0);
        String num = extras.getString(NUMBER, "");
        int sub = extras.getInt(SUBSCRIPTION, 0);

        Log.d(LOG_TAG, "CallInterceptor.onCreate. (before) sleep");
        try {
            // An Activity's onCreate runs on the main thread, so this blocks the screen for a
            // second before anything is stored.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(LOG_TAG, "CallInterceptor.onCreate. (after) sleep");

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Written before makeCall so these values are in place when the call starts.
        editor.putBoolean(Config.SKIPCALL_FLAG, true);
        editor.putLong("contact_bid", bid);
        editor.putInt("subscription", sub);
        editor.apply();

        DialerHandler.makeCall(this, num, sub, bid);

        finish();
    }
}
