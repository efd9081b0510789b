/*
 * Tests SettingsActivity against preferences seeded in setUp: SmartCall on, area code "11", update
 * interval "7", and three buyers with ids 1, 2 and 4 stored through BuyerController. open launches
 * the screen. tap finds a preference's row by object identity and clicks it, and dialog returns
 * the latest dialog as an AlertDialog. The tests check summaries, saved values, the rescheduled
 * alarm, the per-buyer call graph built from DialerHandler's counters, and the master switch
 * during shutdown.
 */
package com.lge.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lge.smartcall.AppHost;
import com.lge.smartcall.Config;
import com.lge.smartcall.R;
import com.lge.smartcall.controllers.BuyerController;
import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.DialerHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The Settings screen, with SmartCall on (as before the end date) unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SharedPreferences prefs;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        // No contacts file is loaded, because these tests use only preferences and buyers.
        app = AppHost.start(null);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean(Config.SMARTCALL_ENABLED, true).putString(Config.PREFERENCE_DEFAULT_DDD, "11")
                .putString(Config.AUTO_UPDATE_INTERVAL, "7").commit();
        // The graph tests count calls by these buyer ids. Id 9 used later is deliberately not
        // among them.
        new BuyerController(app).bulkInsert(Arrays.asList(
                new Buyer(1L, "TIM", Arrays.asList("72402"), ""),
                new Buyer(2L, "Claro", Arrays.asList("72405"), ""),
                new Buyer(4L, "Vivo", Arrays.asList("72406"), "")));
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private void open() {
        settings = AppHost.launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
    }

    /** Taps the row of the preference, as the user does. */
    private void tap(String key) {
        ListView list = settings.getListView();
        Preference preference = settings.findPreference(key);
        // Matches the exact Preference object in the adapter, then passes its position as both
        // position and id. A preference not shown fails with an AssertionError instead of clicking
        // nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError(key + " is not shown");
    }

    private AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theIntervalShowsItsSummaryAndAChoiceReschedulesTheUpdate() {
        open();
        // The stored interval "7" is summarised as weekly.
        assertEquals("Every week", settings.findPreference(Config.AUTO_UPDATE_INTERVAL).getSummary().toString());

        tap(Config.AUTO_UPDATE_INTERVAL);
        ListView rows = dialog().getListView();
        // The interval dialog offers five choices.
        assertEquals(5, rows.getChildCount());
        // The first choice stores "1". The dialog closes, the summary becomes daily and the
        // repeating alarm is rescheduled with a one-day interval.
        rows.getChildAt(0).performClick();
        AppHost.settle();

        assertFalse(dialog().isShowing());
        assertEquals("1", prefs.getString(Config.AUTO_UPDATE_INTERVAL, null));
        assertEquals("Every day", settings.findPreference(Config.AUTO_UPDATE_INTERVAL).getSummary().toString());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void theAreaCodeShowsItsSummaryAndANewOneIsSaved() {
        open();
        EditTextPreference areaCode = (EditTextPreference) settings.findPreference(Config.PREFERENCE_DEFAULT_DDD);
        assertEquals("Default area code (11)", areaCode.getSummary().toString());
        // Setting the text directly, without opening the dialog, is enough to refresh the summary
        // and show the saved toast.
        areaCode.setText("21");
        assertEquals("Default area code (21)", areaCode.getSummary().toString());
        assertEquals(app.getString(R.string.saved_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void carrierCodesAreSavedAndReset() {
        open();
        tap("csp_codes");
        ListView rows = dialog().getListView();
        // The dialog always has five rows, independent of the three buyers stored in setUp.
        assertEquals(5, rows.getChildCount());
        // Rows: Oi, Vivo, TIM, Claro, Nextel, each on its carrier's default code
        Spinner vivo = (Spinner) rows.getChildAt(1).findViewById(R.id.optionSpinnerButton);
        assertEquals("15", vivo.getSelectedItem());
        String[] codes = app.getResources().getStringArray(R.array.csp_codes_id);
        // Selects by position in the code array, so the spinner must use the same array order. A
        // code missing from the array would give index -1.
        vivo.setSelection(Arrays.asList(codes).indexOf("23"));
        AppHost.settle();
        // The positive button saves every row, so the untouched first row's default "31" is stored
        // too.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("23", prefs.getString(Config.CURRENT_VIVO_CSP_CODE, null));
        assertEquals("31", prefs.getString(Config.CURRENT_OI_CSP_CODE, null));

        tap("csp_codes");
        // The neutral button restores the defaults at once and keeps the dialog open.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.settle();
        assertTrue(dialog().isShowing());
        assertEquals("15", prefs.getString(Config.CURRENT_VIVO_CSP_CODE, null));
        // The spinner is fetched again from the current dialog's list, because the old reference
        // would not show the reset.
        vivo = (Spinner) dialog().getListView().getChildAt(1).findViewById(R.id.optionSpinnerButton);
        assertEquals("15", vivo.getSelectedItem());
    }

    @Test
    public void theGraphShowsTheCallsPerCarrierAndIsReset() {
        // Three calls for buyer 1 and one for buyer 2 give 75% and 25%. Buyer 4 has no calls, so
        // no third legend item exists.
        for (long buyer : new long[] { 1, 1, 1, 2 }) {
            DialerHandler.increaseCallCounter(app, buyer);
        }
        open();
        // getView builds a fresh graph view, so it is called again after each change instead of
        // reusing the earlier view.
        View graph = settings.findPreference("statistics").getView(null, null);
        assertEquals("4 calls in total", ((TextView) graph.findViewById(R.id.total)).getText().toString());
        assertEquals("TIM", ((TextView) graph.findViewById(R.id.legend_item_1).findViewById(R.id.carrier)).getText().toString());
        assertEquals("75%", ((TextView) graph.findViewById(R.id.legend_item_1).findViewById(R.id.percentage)).getText().toString());
        assertEquals("25%", ((TextView) graph.findViewById(R.id.legend_item_2).findViewById(R.id.percentage)).getText().toString());
        assertNull(graph.findViewById(R.id.legend_item_3));

        // Calls made while the screen is open show after a SIM switch.
        DialerHandler.increaseCallCounter(app, 4L);
        // The broadcast is sent from the activity itself. After settling, a newly built graph
        // counts the fifth call.
        settings.sendBroadcast(new Intent("android.intent.action.DUAL_SIM_SWITCHING_KEY_PRESSED"));
        AppHost.settle();
        graph = settings.findPreference("statistics").getView(null, null);
        assertEquals("5 calls in total", ((TextView) graph.findViewById(R.id.total)).getText().toString());

        // Reset first asks for confirmation. Answering yes writes 0 under buyer 1's key, instead
        // of removing it, and the empty graph hides its legend.
        graph.findViewById(R.id.reset_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.YesButtonTextView).performClick();
        AppHost.settle();
        assertEquals(0, app.getSharedPreferences(Config.OUTGOING_CALLS_PREFS_FILE, 0).getInt("1", -1));
        graph = settings.findPreference("statistics").getView(null, null);
        assertEquals("0 call in total", ((TextView) graph.findViewById(R.id.total)).getText().toString());
        assertEquals(View.GONE, graph.findViewById(R.id.legend).getVisibility());
    }

    @Test
    public void duringTheShutdownTheMasterSwitchStaysOffAndSaysWhy() {
        // The shutdown flag is set with the switch already off. In this state the usage category
        // is not shown.
        prefs.edit().putBoolean(Config.SMARTCALL_ENABLED, false).putBoolean(Config.DISCONTINUITY_SHUTDOWN_STARTED, true).commit();
        open();
        assertNull(settings.findPreference("usage_category"));

        ToggleButton toggle = (ToggleButton) settings.findViewById(R.id.toggleButtonSmartCall);
        // Clicking the toggle does not turn SmartCall on. The preference and the toggle stay off,
        // the category stays hidden and a warning popup shows the shutdown title.
        toggle.performClick();
        AppHost.settle();

        assertFalse(prefs.getBoolean(Config.SMARTCALL_ENABLED, true));
        assertFalse(toggle.isChecked());
        assertNull(settings.findPreference("usage_category"));
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textWarningPopup);
        assertEquals(app.getString(R.string.discontinuity_popup_title_p2), title.getText().toString());
    }

    @Test
    public void aCounterOfACarrierNoLongerListedLeavesTheGraphShowingTheRest() {
        // Buyer 9 has a counter but is not a stored buyer. The graph shows buyer 1 alone at 100%
        // and no second legend item.
        DialerHandler.increaseCallCounter(app, 1L);
        DialerHandler.increaseCallCounter(app, 9L);
        open();
        View graph = settings.findPreference("statistics").getView(null, null);
        assertEquals("TIM", ((TextView) graph.findViewById(R.id.legend_item_1).findViewById(R.id.carrier)).getText().toString());
        assertEquals("100%", ((TextView) graph.findViewById(R.id.legend_item_1).findViewById(R.id.percentage)).getText().toString());
        assertNull(graph.findViewById(R.id.legend_item_2));
    }
}
