/*
 * Shows the app's settings screen from the preferences XML and keeps its summaries, visible
 * sections and the scheduled update alarm in step with the stored values. onCreate builds the
 * screen and prepares a SIM-switch broadcast filter; onResume and onPause register and unregister
 * both the preference listener and that receiver, so they must stay paired. Each relevant
 * preference change goes through onSharedPreferenceChanged, which refreshes a summary, reschedules
 * "UPDATE_ALARM" through SchedulerManager, or adds or removes the usage section. The statistics
 * graph is rebuilt on resume, after a SIM switch, and when the feature is re-enabled.
 */
package com.lge.smartcall.activities;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lge.smartcall.Config;
import com.lge.smartcall.Globals;
import com.lge.smartcall.R;
import com.lge.smartcall.application.MainApplication;
import com.lge.smartcall.controllers.DiscontinuityController;
import com.lge.smartcall.core.SchedulerManager;
import com.lge.smartcall.utils.PermissionUtil;
import com.lge.smartcall.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Kept as a field because once removed from the screen, findPreference can no longer find it,
	 * and enableDisableUsage needs it to add the section back.
	 */
	private PreferenceCategory usageCategory = null;

	private SimSwitchReceiver simSwitchReceiver;
	private IntentFilter simSwtichFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calling finish() in onCreate skips onResume and onPause, so the receiver used there is
		// never registered or unregistered for this instance.
		if (!PermissionUtil.hasSelfPermission(this, MainActivity.SMARTCALL_PERMISSIONS)) {
			finish();
			return;
		}

		addPreferencesFromResource(R.xml.preferences);
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		setContentView(R.layout.settings_activity_layout);

		MainApplication.getInstance().getAnalyticsTracker().trackScreenView("Settings");

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			actionBar.setElevation(Globals.ACTION_BAR_ELEVATION);
		}
		Utils.setStatusBarColor(getWindow());

		// With readAgain false, defaults from the XML are written only for keys not yet set, so
		// user choices are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		initSummary();

		this.usageCategory = (PreferenceCategory) findPreference("usage_category");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean smartcallEnabled = prefs.getBoolean(Config.SMARTCALL_ENABLED, true);
		if (!smartcallEnabled) {
			getPreferenceScreen().removePreference(usageCategory);
		}

		// The "belt" option is shown only on Marshmallow or higher.
		if (!PermissionUtil.isAndroidMarshmallowOrHigher()) {
			PreferenceCategory generalCategory = (PreferenceCategory) findPreference("general_category");
			Preference beltSetting = findPreference("belt");
			generalCategory.removePreference(beltSetting);
		}

		simSwitchReceiver = new SimSwitchReceiver();
		simSwtichFilter = new IntentFilter();
		simSwtichFilter.addAction("android.intent.action.DUAL_SIM_SWITCHING_KEY_PRESSED");
		simSwtichFilter.addAction("qualcomm.intent.action.ACTION_DEFAULT_SUBSCRIPTION_CHANGED");
		simSwtichFilter.addAction("com.lge.android.intent.action.DUAL_SIM_SWITCHING_KEY_PRESSED");
	}

	/**
	 * Reacts to the dual-SIM switch actions in the filter by rebuilding the statistics graph 500
	 * ms later on the thread that received the broadcast.
	 */
	class SimSwitchReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Handler handler = new Handler();
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// refresh the statistics graph after the SIM switch
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
					boolean smartcallEnabled = prefs.getBoolean(Config.SMARTCALL_ENABLED, true);
					if (smartcallEnabled) {
						StatisticsGraph statistics = (StatisticsGraph) findPreference("statistics");
						statistics.initStatsView();
						getPreferenceScreen().addPreference(statistics);
						getPreferenceScreen().removePreference(statistics);
					}
				}
			};
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 500);
		}
	};

	/**
	 * Fills in summaries that the XML cannot derive from stored values.
	 */
	private void initSummary() {
		setAreaCodeSummary();
		setListPreferenceSummary("auto_update_interval", "1", R.array.auto_update_interval_human_value, R.array.auto_update_interval_value);
	}

	/**
	 * Inserts the stored value right after the first "(" in the area_code_summary string, e.g.
	 * "Code ()" with "11" becomes "Code (11)"; if there is no "(", indexOf gives -1 and the value
	 * goes at the start.
	 */
	private void setAreaCodeSummary() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String areaCode = prefs.getString("preference_default_ddd", "");
		Resources res = this.getResources();
		StringBuffer buf = new StringBuffer(res.getString(R.string.area_code_summary));
		int parentheses = buf.indexOf("(");
		buf.insert(parentheses + 1, areaCode);
		EditTextPreference areaCodePref = (EditTextPreference) findPreference("preference_default_ddd");
		areaCodePref.setSummary(buf);
	}

	/**
	 * The two resource arrays are matched by position: the stored value must appear in the value
	 * array, and the label at the same index becomes the summary, e.g. value "1" at index 0 shows
	 * the first human-readable label.
	 */
	private void setListPreferenceSummary(String key, String defaultValue, int arrayNameResId, int valueArrayResId) {

		ListPreference listPref = (ListPreference) findPreference(key);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		/*
		 * 1. get preference value. 2. convert array_values to human_value array and value array from xml and resource.
		 * 3. find indexOf(preference_value). 4. set summary listPref with human_value.
		 */

		String preferenceValue = prefs.getString(key, defaultValue);
		Resources res = this.getResources();
		List<String> humanValueArray = Arrays.asList(res.getStringArray(arrayNameResId));
		List<String> valueArray = Arrays.asList(res.getStringArray(valueArrayResId));

		int indexOfValue = valueArray.indexOf(preferenceValue);

		listPref.setSummary(humanValueArray.get(indexOfValue));
	}

	/**
	 * Called after the enabled flag changes; reads the flag from storage, so it sees any value
	 * written back just before.
	 */
	private void enableDisableUsage() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean smartcallEnabled = prefs.getBoolean(Config.SMARTCALL_ENABLED, true);

		if (smartcallEnabled) {
			getPreferenceScreen().addPreference(usageCategory);
			StatisticsGraph statistics = (StatisticsGraph) findPreference("statistics");

			statistics.initStatsView();

			// The interval is stored as a string, so it is parsed before being passed as the alarm
			// period.
			int updatePeriod = Integer.valueOf(prefs.getString("auto_update_interval", "1"));
			SchedulerManager.scheduleExecution(this,
					updatePeriod, "UPDATE_ALARM", true);
		} else {
			getPreferenceScreen().removePreference(usageCategory);

			// Passes 0 as the period when the feature is off.
			SchedulerManager.scheduleExecution(this,
					0, "UPDATE_ALARM", true);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers the listener that onPause removed, so changes made elsewhere while paused
		// do not reach this screen.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean smartcallEnabled = prefs.getBoolean(Config.SMARTCALL_ENABLED, true);
		if (smartcallEnabled) {
			StatisticsGraph statistics = (StatisticsGraph) findPreference("statistics");
			statistics.initStatsView();
			getPreferenceScreen().addPreference(statistics);
			getPreferenceScreen().removePreference(statistics);
		}
		registerReceiver(simSwitchReceiver, simSwtichFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		unregisterReceiver(simSwitchReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if ("preference_default_ddd".equals(key)) {
			setAreaCodeSummary();

			Resources res = this.getResources();
			String msg = res.getString(R.string.saved_msg);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

		} else if ("auto_update_interval".equals(key)) {
			setListPreferenceSummary(key, "1", R.array.auto_update_interval_human_value, R.array.auto_update_interval_value);
			int period = Integer.valueOf(sharedPreferences.getString(key, "1"));

			SchedulerManager.scheduleExecution(this,
					period, "UPDATE_ALARM", true);

		} else if (Config.SMARTCALL_ENABLED.equals(key)) {

			// While a shutdown is in progress, turning the feature on is refused: a warning popup
			// is built and false is committed back before enableDisableUsage reads the flag.
			if (DiscontinuityController.isShutdownInProgress(SettingsActivity.this)) {
				boolean enabledValue = sharedPreferences.getBoolean(Config.SMARTCALL_ENABLED, true);
				if (enabledValue) {
					DiscontinuityController discontinuityController = new DiscontinuityController(SettingsActivity.this);
					View view = getLayoutInflater().inflate(R.layout.warning_popup, null);
					Dialog dialog = discontinuityController.createWarningPopup(view);

					// Below Lollipop the popup's own window gets the status bar color; otherwise
					// the activity window does.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						Utils.setStatusBarColor(dialog.getWindow());
					} else {
						Utils.setStatusBarColor(getWindow());
					}

					sharedPreferences.edit().putBoolean(Config.SMARTCALL_ENABLED, false).commit();
				}
			}

			enableDisableUsage();

		} else if ("automatic_update_enabled".equals(key)) {
			boolean valueEnable = sharedPreferences.getBoolean(key, true);
			// Stores the inverse under "disable_update" with commit, so it is saved before the
			// alarm is rescheduled with period 0.
			sharedPreferences.edit().putBoolean("disable_update", !valueEnable).commit();

			SchedulerManager.scheduleExecution(this,
					0, "UPDATE_ALARM", true);

		} else if ("statistics".equals(key)) {

			StatisticsGraph statistics = (StatisticsGraph) findPreference("statistics");
			getPreferenceScreen().addPreference(statistics);
			getPreferenceScreen().removePreference(statistics);
		}

	}

}
