/*
 * Decides the first screen of the app and shows a full-screen guide dialog. onCreate routes
 * returning users to the main screen. First-run users who chose not to see the guide go straight
 * to the terms or the settings. Everyone else gets the dialog. The dialog is dismissed in onStop
 * and rebuilt in onResume, and the "do not show again" box's state travels through mIsChecked and
 * the saved instance bundle. Its intro button saves that choice and moves on to the terms or the
 * settings.
 */
package com.lge.smartcall.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.flurry.android.FlurryAgent;
import com.lge.smartcall.R;
import com.lge.smartcall.application.MainApplication;
import com.lge.smartcall.utils.Utils;

public class InitialGuideHelpActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the checkbox state between a dialog being dismissed and its replacement being built.
     * Starts true, so the box is checked by default.
     */
    private boolean mIsChecked = true;
	 
	private Button mIntroButton;
	private Dialog mAlertDialogInitialGuide;

	private CheckBox mCheckBoxDoNotShowAgain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MainApplication.getInstance().getAnalyticsTracker().trackScreenView("Help");

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	
		// Only the settings screen sets this flag to false. Until then, every launch takes this
		// branch.
		if(preferences.getBoolean("is_first_run", true)) {
			preferences.edit().putBoolean("is_first_run", true).commit();
			
			// The same routing as onClick, but done without showing the dialog.
			if(preferences.getBoolean("do_not_show_again", false) == false) {
				createDialogInitialGuide();
			} else {
				if(preferences.getBoolean("is_terms_and_conditions_accepted", false) == false) {
					final Intent intent = new Intent(this, InitialGuideTermsOfUseActivity.class);
					startActivity(intent);
					finish();
				} else {
					final Intent intent = new Intent(this, InitialGuideSettingActivity.class);
					startActivity(intent);
					finish();
				}
			}
		} else {
			final Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if(MainApplication.LOGS_ENABLED) {
			FlurryAgent.onStartSession(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// onStop dereferences the dialog, so every path that reaches onStop must have created it.
		// The box's state is kept for the dialog onResume builds anew.
		mIsChecked = mCheckBoxDoNotShowAgain.isChecked();
		mAlertDialogInitialGuide.dismiss();

		if(MainApplication.LOGS_ENABLED) {
			FlurryAgent.onEndSession(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Right after onCreate the dialog is already showing, so it is only rebuilt after onStop
		// has dismissed it.
		if(mAlertDialogInitialGuide.isShowing() == false) {
			createDialogInitialGuide();
		}
		// Restores the checkbox from the saved state or from the dialog dismissed in onStop,
		// defaulting to checked when nothing was saved.
		mCheckBoxDoNotShowAgain.setChecked(mIsChecked);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The bundle key shares its name with the preference but is stored separately. It is read
		// back into mIsChecked in onRestoreInstanceState, which runs before onResume applies it.
		savedInstanceState.putBoolean("do_not_show_again", mCheckBoxDoNotShowAgain.isChecked());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		   // Restore UI state from the savedInstanceState.
		   // This bundle has also been passed to onCreate.
		mIsChecked = savedInstanceState.getBoolean("do_not_show_again");
	}

	@Override
	public void onClick(View view) {
		if(view == mIntroButton) {
			
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			
			// An unchecked box leaves any earlier true value in place, so this path never clears
			// the preference.
			if(mCheckBoxDoNotShowAgain.isChecked()) {
				final SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("do_not_show_again", true);
				editor.commit();
			}
			
			// Users who have not accepted the terms see them first. Otherwise they go straight to
			// the settings screen.
			if(preferences.getBoolean("is_terms_and_conditions_accepted", false) == false) {
				final Intent intent = new Intent(this, InitialGuideTermsOfUseActivity.class);
				startActivity(intent);
			} else {
				final Intent intent = new Intent(this, InitialGuideSettingActivity.class);
				startActivity(intent);
			} 
			
			finish();
		}
	}

	private void createDialogInitialGuide() {
		final View dialogInitialGuide = getLayoutInflater().inflate(R.layout.initial_guide_help, null);
		// The content view is set after show(), because AlertDialog installs its own layout when
		// it is first shown, which would replace an earlier one.
		mAlertDialogInitialGuide = new AlertDialog.Builder(this).create();
		mAlertDialogInitialGuide.show();
		mAlertDialogInitialGuide.setContentView(dialogInitialGuide);
		// Not cancelable, so the intro button is the only way out of the dialog.
		mAlertDialogInitialGuide.setCancelable(false);
		mAlertDialogInitialGuide.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mAlertDialogInitialGuide.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		// Before Lollipop the dialog's own window gets the status bar colour. From Lollipop on,
		// the activity window's is used.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Utils.setStatusBarColor(mAlertDialogInitialGuide.getWindow());
		} else {
			Utils.setStatusBarColor(this.getWindow());
		}

		mIntroButton = (Button) dialogInitialGuide.findViewById(R.id.buttonInitialGuideIntro);
		mIntroButton.setOnClickListener(this);

		// Each rebuild rebinds both fields to the new dialog's views. The new box starts in its
		// layout state until onResume sets it.
		mCheckBoxDoNotShowAgain = (CheckBox) dialogInitialGuide.findViewById(R.id.checkBoxDoNotShowAgain);
	}
}
