/*
 * Shows the terms text with the device model inserted and records acceptance. On accept it stores
 * the flag and opens the settings screen. On decline it just closes, so the next launch shows the
 * terms again.
 */
package com.lge.smartcall.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.application.MainApplication;
import com.lge.smartcall.core.SystemProperties;
import com.lge.smartcall.utils.Utils;

public class InitialGuideTermsOfUseActivity extends AppCompatActivity implements View.OnClickListener {

	private Button declineButton;
    private Button acceptButton;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initial_guide_terms_of_use);

		MainApplication.getInstance().getAnalyticsTracker().trackScreenView("Disclaimer");

		Utils.setStatusBarColor(this.getWindow());

		declineButton = (Button) findViewById(R.id.buttonTermsOfUseDecline);
		declineButton.setOnClickListener(this);

		acceptButton = (Button) findViewById(R.id.buttonTermsOfUseAccept);
		acceptButton.setOnClickListener(this);

		final TextView terms = (TextView) findViewById(R.id.textViewTermsOfUse);
		final String termsText = terms.getText().toString();
		final String model = SystemProperties.getProperty("ro.product.model", "");
		// An empty model leaves the placeholder empty, with no parentheses. The terms text must
		// hold one format placeholder.
		terms.setText(String.format(termsText, model.isEmpty() ? "" : "("+model+")") );
	}

	@Override
	public void onClick(final View v) {
		// Nothing is stored on decline, so the help screen routes here again on the next launch.
		if(v == declineButton) {
			finish();
		} else if(v == acceptButton) {
			
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			final SharedPreferences.Editor editor = preferences.edit();
			// The help screen reads this flag to skip the terms from now on.
			editor.putBoolean("is_terms_and_conditions_accepted", true);
			editor.commit();

			final Intent intent = new Intent(this, InitialGuideSettingActivity.class);
			startActivity(intent);
			
			finish();
		}
	}
}
