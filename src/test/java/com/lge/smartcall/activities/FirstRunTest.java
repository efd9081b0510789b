/*
 * Tests the first-run path from the guide activity: the intro dialog, the terms screen, the
 * area-code setting and the main screen. It also tests that later starts skip it, and that the
 * guide dialog can be off while the terms are declined. Each test starts AppHost with the contacts
 * CSV and checks most results in the default SharedPreferences, which the screens write. It moves
 * from screen to screen with AppHost.followStartedActivity. screensTracked reads the screen names
 * of the Analytics hits sent after a given index, so a test takes the hit count before it launches
 * anything.
 */
package com.lge.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.lge.smartcall.AppHost;
import com.lge.smartcall.Config;
import com.lge.smartcall.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The first run from the launcher to the main screen, and the starts after it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start("stubs/standin/contacts.csv");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Launches the guide directly with an explicit intent, as the launcher would.
     */
    private Activity launcher() {
        return AppHost.launch(InitialGuideHelpActivity.class, new Intent(app, InitialGuideHelpActivity.class));
    }

    /**
     * "&cd" is the screen-name parameter of an Analytics hit. The sublist holds only hits from
     * index from onward: with 3 hits before the launch, from = 3 returns just the new ones. An
     * index past the end throws.
     */
    private static List<String> screensTracked(int from) {
        List<String> screens = new ArrayList<>();
        List<Map<String, String>> hits = GoogleAnalytics.getSentHits();
        for (Map<String, String> hit : hits.subList(from, hits.size())) {
            screens.add(hit.get("&cd"));
        }
        return screens;
    }

    @Test
    public void firstRunGoesThroughGuideTermsAndSettingsToTheMainScreen() {
        // The count is taken before the launch so hits sent during setUp are left out.
        int hits = GoogleAnalytics.getSentHits().size();
        Activity guide = launcher();
        // The intro dialog is the first dialog shown; its button both sets DO_NOT_SHOW_AGAIN and
        // starts the Flurry session, as the next two asserts check.
        AppHost.shownDialogs(guide).get(0).findViewById(R.id.buttonInitialGuideIntro).performClick();
        assertTrue(prefs.getBoolean(Config.DO_NOT_SHOW_AGAIN, false));
        assertTrue(FlurryAgent.isSessionActive());

        Activity terms = AppHost.followStartedActivity(guide);
        assertTrue(terms instanceof InitialGuideTermsOfUseActivity);
        String text = ((TextView) terms.findViewById(R.id.textViewTermsOfUse)).getText().toString();
        // The text is passed as the assertion message, so a failure prints the terms shown.
        assertTrue(text, text.contains("(robolectric)"));
        terms.findViewById(R.id.buttonTermsOfUseAccept).performClick();
        assertTrue(prefs.getBoolean(Config.TERMS_AND_CONDITIONS_ACCEPTED, false));

        Activity setting = AppHost.followStartedActivity(terms);
        EditText areaCode = (EditText) setting.findViewById(R.id.editTextAreaCode);
        Button done = (Button) setting.findViewById(R.id.buttonInitialGuideEnterInfo);
        // Proposed from the SIM's line number, +55 11 98765-0000
        assertEquals("11", areaCode.getText().toString());
        // One digit leaves the button disabled and two digits enable it, so "2" and then "20" test
        // both sides.
        areaCode.setText("2");
        assertFalse(done.isEnabled());
        areaCode.setText("20");
        assertTrue(done.isEnabled());
        // "20" has two digits but is still rejected: a toast is shown, the screen stays, and the
        // first-run flag keeps its default of true.
        done.performClick();
        assertEquals(app.getString(R.string.toast_invalid_dd), ShadowToast.getTextOfLatestToast());
        assertFalse(setting.isFinishing());
        assertTrue(prefs.getBoolean(Config.FIRST_RUN_PREFERENCE_KEY, true));

        areaCode.setText("21");
        done.performClick();
        // The default of true means a missing key would fail here, so the setting screen must have
        // written false.
        assertFalse(prefs.getBoolean(Config.FIRST_RUN_PREFERENCE_KEY, true));
        assertEquals("21", prefs.getString(Config.PREFERENCE_DEFAULT_DDD, null));
        // The update interval is stored as the string "1", and the scheduled alarm repeats once a
        // day.
        assertEquals("1", prefs.getString(Config.AUTO_UPDATE_INTERVAL, null));
        assertTrue(prefs.getBoolean(Config.SMARTCALL_ENABLED, false));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        Activity main = AppHost.followStartedActivity(setting);
        assertTrue(main instanceof MainActivity);
        assertTrue(main.getIntent().getBooleanExtra("BELT_PERMISSION", false));
        assertEquals(List.of("Help", "Disclaimer", "Initial Settings", "Home"), screensTracked(hits));
    }

    @Test
    public void laterStartsGoStraightToTheMainScreen() {
        // commit writes synchronously, so the guide reads the flag as soon as it is launched.
        prefs.edit().putBoolean(Config.FIRST_RUN_PREFERENCE_KEY, false).commit();
        Activity guide = launcher();
        // On later starts the guide finishes itself and starts the main screen.
        assertTrue(guide.isFinishing());
        assertTrue(AppHost.followStartedActivity(guide) instanceof MainActivity);
    }

    @Test
    public void declinedTermsCloseAndTheGuideIsNotShownAgain() {
        prefs.edit().putBoolean(Config.DO_NOT_SHOW_AGAIN, true).commit();
        Activity guide = launcher();
        // With DO_NOT_SHOW_AGAIN already set, no intro dialog is shown and the guide starts the
        // terms screen straight away.
        assertTrue(AppHost.shownDialogs(guide).isEmpty());
        Activity terms = AppHost.followStartedActivity(guide);
        terms.findViewById(R.id.buttonTermsOfUseDecline).performClick();
        assertTrue(terms.isFinishing());
        // Declining starts no other activity, and the accepted flag stays at its false default.
        assertNull(AppHost.followStartedActivity(terms));
        assertFalse(prefs.getBoolean(Config.TERMS_AND_CONDITIONS_ACCEPTED, false));
    }
}
