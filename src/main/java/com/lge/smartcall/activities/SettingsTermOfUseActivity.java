/*
 * Shows the terms-of-use screen and fills the device model into its text, then logs a "Disclaimer"
 * screen view and styles the window and action bar like the other settings screens.
 */
package com.lge.smartcall.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.lge.smartcall.Globals;
import com.lge.smartcall.R;
import com.lge.smartcall.application.MainApplication;
import com.lge.smartcall.core.SystemProperties;
import com.lge.smartcall.utils.Utils;

public class SettingsTermOfUseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_term_of_use);

		MainApplication.getInstance().getAnalyticsTracker().trackScreenView("Disclaimer");

		Utils.setStatusBarColor(getWindow());

		TextView termsTextView = (TextView) findViewById(R.id.textViewTermsOfUse);
		// The layout text serves as a format string with one placeholder for the model.
		String termsText = termsTextView.getText().toString();
		String model = SystemProperties.getProperty("ro.product.model", "");
		// A model such as "M1" is substituted as "(M1)"; an empty property value leaves the
		// placeholder empty.
		String modelString = !"".equals(model) ? "("+model+")" : "";
		termsTextView.setText(String.format(termsText , modelString));

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			actionBar.setElevation(Globals.ACTION_BAR_ELEVATION);
		}
	}

}
