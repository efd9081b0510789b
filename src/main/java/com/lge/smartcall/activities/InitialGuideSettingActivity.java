/*
 * Collects the user's first settings: an area code, an update interval and whether syncing is on.
 * It ends the first run. The area code starts from saved state or from the SIM numbers, the done
 * button stays disabled until at least two characters are typed, and a text watcher keeps
 * mAreaCode current for onSaveInstanceState. On done, the code is checked against a resource list,
 * the choices are stored, an update alarm is scheduled if syncing was chosen, and the main screen
 * opens.
 */
package com.lge.smartcall.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.lge.smartcall.Config;
import com.lge.smartcall.R;
import com.lge.smartcall.application.MainApplication;
import com.lge.smartcall.core.SIMReader;
import com.lge.smartcall.core.SchedulerManager;
import com.lge.smartcall.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class InitialGuideSettingActivity extends AppCompatActivity implements View.OnClickListener {

	private static final String AREA_CODE = "AreaCode";
	/**
	 * Mirrors the edit text so its value survives a restart of the activity through
	 * onSaveInstanceState.
	 */
	private String mAreaCode;
	private AppCompatSpinner mSpinner;
    private Button mInitialGuideDoneButton;
    private AppCompatEditText mAreaCodeEditText;
    private CheckBox mSyncNowCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initial_guide_setting);

		MainApplication.getInstance().getAnalyticsTracker().trackScreenView("Initial Settings");

		// A restored value wins over the SIM so the user's edits are kept. getAreaCode may return
		// an empty string.
		if(savedInstanceState != null) {
			mAreaCode = savedInstanceState.getString(AREA_CODE);
		} else {
			mAreaCode = getAreaCode();
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mSpinner = (AppCompatSpinner) findViewById(R.id.spinnerUpdateInterval);
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.auto_update_interval_human_value, R.layout.spinner_simple_item);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_custom);
		mSpinner.setAdapter(adapter);
		// The integer resource is used as a position in the human-readable array, not as a number
		// of days.
		mSpinner.setSelection(getResources().getInteger(R.integer.update_interval_default));

		mInitialGuideDoneButton = (Button) findViewById(R.id.buttonInitialGuideEnterInfo);
		mInitialGuideDoneButton.setOnClickListener(this);

		mAreaCodeEditText = (AppCompatEditText) findViewById(R.id.editTextAreaCode);
		mAreaCodeEditText.setText(mAreaCode);
		
		// Sets the button state for the starting text, since the watcher attached in onResume only
		// reacts to later edits.
		if(mAreaCodeEditText.getText().length() < 2) {
    		mInitialGuideDoneButton.setEnabled(false);
    	} else {
    		mInitialGuideDoneButton.setEnabled(true);
    	}

		mSyncNowCheckBox = (CheckBox) findViewById(R.id.checkBoxSyncNow);
		
		Utils.setStatusBarColor(this.getWindow());
	}

	@Override
    protected void onResume() {
    	super.onResume();

    	// Each call to onResume attaches a new watcher to the same field.
    	mAreaCodeEditText.addTextChangedListener(new TextWatcher() {

    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {

    			if (mAreaCodeEditText.length() < 2) {
    				mInitialGuideDoneButton.setEnabled(false);
    			} else {
    				mInitialGuideDoneButton.setEnabled(true);
    			}
    		}

    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {

    		}

    		@Override
    		public void afterTextChanged(Editable s) {
    			// Runs after every edit, so mAreaCode always matches the field when state is
    			// saved.
    			mAreaCode = s.toString();
    		}
    	});
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(AREA_CODE, mAreaCode);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		if(mInitialGuideDoneButton == v) {

			final List<String> dddList = Arrays.asList(getResources().getStringArray(R.array.ddd_array));

			// An exact string match, so "11 " or "011" is rejected even if "11" is listed.
			if (!dddList.contains(mAreaCodeEditText.getText().toString())) {
				Toast.makeText(this, getString(R.string.toast_invalid_dd), Toast.LENGTH_SHORT).show();
			} else {
				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				final SharedPreferences.Editor editor = preferences.edit();
				
				editor.putBoolean("is_first_run", false);
				editor.putString("preference_default_ddd", mAreaCodeEditText.getText().toString());
				// Stores the machine value at the spinner's position, not the label shown.
				editor.putString("auto_update_interval", getAutoUpdateIntervalValue(mSpinner.getSelectedItemPosition()));
				editor.putBoolean(Config.SMARTCALL_ENABLED, mSyncNowCheckBox.isChecked());
				
				editor.commit();

				if(mSyncNowCheckBox.isChecked()) {
					// Reads back the value just committed, falling back to "1". The stored value
					// must be an integer string, or valueOf throws.
					final int intervalOfDays = Integer.valueOf(preferences.getString("auto_update_interval", "1"));
					SchedulerManager.scheduleExecution(this, intervalOfDays, "UPDATE_ALARM", true);
					editor.putBoolean("disable_update", false);

					editor.commit();
				}

				final Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("BELT_PERMISSION", true);
				startActivity(intent);

				finish();
			}
		}
	}

	private String getAutoUpdateIntervalValue(int position) {
		// auto_update_interval_value must be in the same order as
		// auto_update_interval_human_value, so a position in one picks the matching entry in the
		// other.
		final List<String> updateInterval = Arrays.asList(getResources().getStringArray(R.array.auto_update_interval_value));
		return updateInterval.get(position);
	}

	public static String getAreaCode() {
		String areaCode = "";
		// Scans the active SIM slots and returns the first two digits of the first usable number.
		// It returns an empty string when no slot qualifies.
		for(int slot = 0; slot < SIMReader.getNumberOfSlots(); slot++) {
		    if(!SIMReader.isActiveSlot(slot)) {
		        continue;
		    }
			final String line1Number = SIMReader.getLine1Number(slot);
			final String simCode = SIMReader.getSimCode(slot);

			// Only slots whose SIM code starts with "724" and that report a non-empty number are
			// used.
			if(simCode != null && simCode.startsWith("724") && line1Number != null && !line1Number.isEmpty()) {
				
				String iNumber = line1Number;
				
				// Remove + if exists
				if(iNumber.startsWith("+")) {
					iNumber = iNumber.replaceFirst("\\+", "");
				}

				// Remove CC if exists
				if(iNumber.startsWith("55") && iNumber.length() > 11) {
					// This is applied only to numbers longer than 11 digits. For example,
					// "+5511912345678" becomes "5511912345678" (13 digits) and then "11912345678".
					// The 11-digit "55912345678" is kept as is.
					iNumber = iNumber.replaceFirst("55", "");
				}

				// Remove leading 0 if exists
				if(iNumber.startsWith("0")) {
					iNumber = iNumber.replaceFirst("0", "");
				}

				// Take the 2-digit area code from a 10 or 11 digit number
				if(iNumber.length() == 10 || iNumber.length() == 11) {
					// For "11912345678" this yields "11". A slot whose cleaned number has another
					// length falls through to the next slot.
					areaCode = iNumber.substring(0, 2);
					break;
				}
				
			}
		}
		
		return areaCode;
	}
}
