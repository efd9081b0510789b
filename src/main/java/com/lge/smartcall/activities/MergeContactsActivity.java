/*
 * Shows merge suggestions in one container by swapping in a JoinSuggestion or SeparateSuggestion
 * fragment as its tab is tapped. On the first run it first seeds the join condition preferences
 * with every configured condition.
 */
package com.lge.smartcall.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;

import com.lge.smartcall.Config;
import com.lge.smartcall.Globals;
import com.lge.smartcall.R;
import com.lge.smartcall.application.MainApplication;
import com.lge.smartcall.fragments.JoinSuggestion;
import com.lge.smartcall.fragments.SeparateSuggestion;
import com.lge.smartcall.utils.Utils;

/**
 * Merge contacts: the join suggestions and the separate suggestions, each under its tab.
 */
public class MergeContactsActivity extends FragmentActivity implements View.OnClickListener {

    private View mJoinTab;
    private View mSeparateTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_contacts);

        MainApplication.getInstance().getAnalyticsTracker().trackScreenView(Globals.ANALYTICS_MERGE_CONTACTS);
        Utils.setStatusBarColor(getWindow());
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setElevation(Globals.ACTION_BAR_ELEVATION);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(Config.FIRST_RUN_MERGE_CONTACTS, true)) {
            // The first time, contacts are matched on every join condition.
            CharSequence[] conditions = getResources().getTextArray(R.array.join_condition_setting_value);
            // Stored as a count plus one entry per index. For example, three conditions give keys
            // join_condition_preferences_0 to _2 and a size of 3.
            SharedPreferences.Editor editor = getSharedPreferences("join_condition_preferences", MODE_PRIVATE).edit();
            editor.putInt("join_condition_preferences_size", conditions.length);
            for (int i = 0; i < conditions.length; i++) {
                editor.putString("join_condition_preferences_" + i, String.valueOf(conditions[i]));
            }
            editor.commit();
            // The first-run flag is cleared only after the condition preferences are committed, so
            // on every later run the seeding is skipped.
            prefs.edit().putBoolean(Config.FIRST_RUN_MERGE_CONTACTS, false).commit();
        }

        mJoinTab = findViewById(R.id.tab_join);
        mSeparateTab = findViewById(R.id.tab_separate);
        mJoinTab.setOnClickListener(this);
        mSeparateTab.setOnClickListener(this);
        // On a restore, the fragment manager brings back the fragment that was showing, so the
        // join tab is selected only on a fresh start.
        if (savedInstanceState == null) {
            onClick(mJoinTab);
        }
    }

    /**
     * A tab shows its suggestions; the tab showing is the one that cannot be tapped.
     */
    @Override
    public void onClick(View tab) {
        // Any view other than mJoinTab is taken as the separate tab.
        Fragment suggestions = tab == mJoinTab ? new JoinSuggestion() : new SeparateSuggestion();
        getFragmentManager().beginTransaction().replace(R.id.merge_container, suggestions).commit();
        // Disables the tab that was tapped and enables the other one.
        mJoinTab.setEnabled(tab != mJoinTab);
        mSeparateTab.setEnabled(tab != mSeparateTab);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
