/*
 * Drives the app's wind-down toward a fixed shutdown day, with the default shared preferences as
 * the state its methods share. checkDiscontinuityRoutine compares today with that day; once it has
 * passed, it cancels the update alarm and commits the flags from shutDownSmartCall. Unless alarms
 * are already flagged or DiscontinuityService is running, it then starts that service to set
 * alarms, saying whether shutdown began. An instance builds a two-phase warning dialog, picked by
 * the shutdown flag, and handles its clicks; createWarningPopup must run before onClick, which
 * reads the fields it sets.
 */
package com.lge.smartcall.controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lge.smartcall.Config;
import com.lge.smartcall.R;
import com.lge.smartcall.core.SchedulerManager;
import com.lge.smartcall.services.DiscontinuityService;
import com.lge.smartcall.utils.Utils;

import java.util.Calendar;

public class DiscontinuityController implements View.OnClickListener
{
    private static final String TAG = "DiscontinuityController";

    /**
     * Set by createWarningPopup and dismissed by onClick after any button press.
     */
    private Dialog warningDialog;

    private Context context;
    /**
     * Compared by identity in onClick to tell the uninstall button from the warning button.
     */
    private Button uninstallButton;
    private Button warningButton;
    private CheckBox checkBoxDoNotShowAgain;

    public DiscontinuityController(Context context)
    {
        this.context = context;
    }

    public static void checkDiscontinuityRoutine(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean alarmsScheduled = sharedPreferences.getBoolean("DISCONTINUITY_ALARMS_SET", false);
        Log.d(TAG, "alarmScheduled " + alarmsScheduled);
        // Goes negative only once a full day has passed after the shutdown day, since
        // getDaysUntilShutdown truncates.
        int daysTillShutDown = getDaysUntilShutdown();
        boolean shutdownStarted = false;
        if (daysTillShutDown < 0) {
            Log.d(TAG, "SHUTDOWN STARTED DUE TO CURRENT DATE");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            SchedulerManager.cancelAlarm(context, "UPDATE_ALARM");
            shutDownSmartCall(editor);
            shutdownStarted = true;
            // commit writes the staged flags at once and returns only after they are stored.
            editor.commit();
        }

        // Skips starting the service when the alarms flag is already true or the service is still
        // running.
        if (!alarmsScheduled && !Utils.isServiceRunning(DiscontinuityService.class, context)) {
            Log.d(TAG, "Starting Discontinuity Service");
            Intent it = new Intent(context, DiscontinuityService.class);
            it.setAction("SET_ALARMS_ACTION");
            Bundle b = new Bundle();
            // Tells the service whether this call has just begun the shutdown.
            b.putBoolean("DISCONTINUITY_SHUTDOWN_STARTED", shutdownStarted);
            it.putExtras(b);
            context.startService(it);
        }
    }

    public static boolean isShutdownInProgress(Context ctx)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sharedPreferences.getBoolean("DISCONTINUITY_SHUTDOWN_STARTED", false);
    }

    public Dialog createWarningPopup(View warningView)
    {
        AlertDialog.Builder warningDialogBuilder = new AlertDialog.Builder(context);
        warningDialog = warningDialogBuilder.create();
        // AlertDialog installs its own layout when first shown, so the supplied view is set after
        // show; set earlier, it would be replaced.
        warningDialog.show();
        warningDialog.setContentView(warningView);
        // Back presses and outside touches cannot close the dialog; only the buttons do, through
        // onClick.
        warningDialog.setCancelable(false);
        warningDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A transparent, full-screen window lets the supplied layout draw its own background over
        // the whole screen.
        warningDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        warningButton = (Button) warningView.findViewById(R.id.buttonWarningPopup);
        warningButton.setOnClickListener(this);

        checkBoxDoNotShowAgain = (CheckBox) warningDialog.findViewById(R.id.checkBoxDoNotShowWarningAgain);
        TextView title = (TextView) warningView.findViewById(R.id.textWarningPopup);
        TextView warningText = (TextView) warningView.findViewById(R.id.textViewWarning);
        uninstallButton = (Button) warningView.findViewById(R.id.buttonUninstall);

        boolean shutdownStarted = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("DISCONTINUITY_SHUTDOWN_STARTED", false);

        // Phase one, before shutdown, shows the warning text and the checkbox but hides the
        // uninstall button. Phase two shows the uninstall button and unchecks and hides the
        // checkbox, so a click there never sets the do-not-show flag.
        if (!shutdownStarted) {
            title.setText(R.string.discontinuity_popup_title_p1);
            warningText.setText(R.string.discontinuity_popup_text_p1);
            uninstallButton.setVisibility(View.GONE);
        }
        else {
            uninstallButton.setOnClickListener(this);
            checkBoxDoNotShowAgain.setChecked(false);
            checkBoxDoNotShowAgain.setVisibility(View.GONE);
            title.setText(R.string.discontinuity_popup_title_p2);
            warningText.setText(R.string.discontinuity_popup_text_p2);
        }

        return warningDialog;
    }

    /**
     * Only the phase-one flag is read; shutDownSmartCall resets it to false, so a user who ticked
     * the box earlier sees the popup again once shutdown has begun.
     */
    public boolean canShowWarningPopup()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean doNotShowPopup = sharedPreferences.getBoolean("DO_NOT_SHOW_AGAIN_FIRST_POPUP", false);
        return !doNotShowPopup;
    }

    @Override
    public void onClick(View v)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The checkbox state is saved on a click of either button.
        if (checkBoxDoNotShowAgain.isChecked()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("DO_NOT_SHOW_AGAIN_FIRST_POPUP", true);
            editor.commit();
        }

        if (v == uninstallButton) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                // A pre-installed app is disabled in place instead of uninstalled; flags of 0 omit
                // DONT_KILL_APP, so the system may stop the app's process.
                if (Utils.isApplicationPreInstalled(applicationInfo)) {
                    PackageManager packageManager = context.getPackageManager();
                    packageManager.setApplicationEnabledSetting(context.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                }
                else {
                    // Otherwise an ACTION_DELETE intent with a package URI opens the system
                    // uninstall prompt for this package.
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
                    uninstallIntent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(uninstallIntent);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // If the lookup of the app's own package fails, only the stack trace is printed
                // and the dialog is still dismissed below.
                e.printStackTrace();
            }
        }
        warningDialog.dismiss();
    }

    public static int getDaysUntilShutdown()
    {
        // Shutdown date: Nov. 26, 2018
        Calendar shutdownTime = Calendar.getInstance();
        shutdownTime.set(Calendar.DATE, 26);
        shutdownTime.set(Calendar.MONTH, 10); // remember: months start from zero.
        shutdownTime.set(Calendar.YEAR, 2018);
        Calendar currentTime = Calendar.getInstance();

        long timeTilShutDown = shutdownTime.getTimeInMillis() - currentTime.getTimeInMillis();
        // Integer division truncates toward zero: 1.5 days left gives 1, and half a day past the
        // shutdown gives 0, not -1.
        int daysTillShutDown = (int) (timeTilShutDown / (1000 * 60 * 60 * 24));

        Log.d(TAG, "DAYS UNTIL THE SHUTDOWN - " + daysTillShutDown);
        // Caps the result, so with 90 days left the method returns 45.
        if (daysTillShutDown > 45) {
            daysTillShutDown = 45;
        }

        return daysTillShutDown;
    }

    public static void shutDownSmartCall(SharedPreferences.Editor editor)
    {
        // Only stages the changes on the editor; the caller must commit them, as
        // checkDiscontinuityRoutine does.
        editor.putBoolean("DISCONTINUITY_SHUTDOWN_STARTED", true);
        editor.putBoolean("DO_NOT_SHOW_AGAIN_FIRST_POPUP", false);
        editor.putBoolean(Config.SMARTCALL_ENABLED, false);
    }
}
