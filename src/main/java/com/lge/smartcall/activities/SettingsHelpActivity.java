/*
 * Shows the help screen from its layout, logs a "Help" screen view, and styles the window like the
 * other settings screens: status bar color, an up button in the action bar, and action bar
 * elevation on Lollipop or higher.
 */
package com.lge.smartcall.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.lge.smartcall.Globals;
import com.lge.smartcall.R;
import com.lge.smartcall.application.MainApplication;
import com.lge.smartcall.utils.Utils;

public class SettingsHelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        MainApplication.getInstance().getAnalyticsTracker().trackScreenView("Help");

        Utils.setStatusBarColor(getWindow());
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(Globals.ACTION_BAR_ELEVATION);
        }
    }
}
