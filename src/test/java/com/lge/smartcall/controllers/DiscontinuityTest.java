/*
 * Checks how the app shuts itself down once its end date has passed. It reaches the shutdown
 * through two entry points, a boot-completed broadcast and the scheduler's shutdown action, and
 * also checks the notification that opens the main screen's discontinuity popup. Before each test,
 * setUp switches the enabled flag on in the default shared preferences and schedules one update
 * alarm, so each test can see the flag cleared and no alarm pending afterwards. The host is
 * stopped after each test, so one test's state does not leak into the next.
 */
package com.lge.smartcall.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lge.smartcall.AppHost;
import com.lge.smartcall.Config;
import com.lge.smartcall.activities.MainActivity;
import com.lge.smartcall.core.SchedulerManager;
import com.lge.smartcall.notification.NotificationMessage;
import com.lge.smartcall.notification.PushNotification;
import com.lge.smartcall.receivers.BootCompleteReceiver;
import com.lge.smartcall.receivers.SchedulerReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shutdown routine: the app's end date has passed, so it shuts SmartCall down.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscontinuityTest {

    private Context app;
    private SharedPreferences prefs;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start(null);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The flag is switched on first because the assertions read it with a default of true, so
        // they only pass if the shutdown has written false.
        prefs.edit().putBoolean(Config.SMARTCALL_ENABLED, true).commit();
        // One alarm is pending before the shutdown runs, so a null next-scheduled alarm afterwards
        // shows the alarms were cleared and does not just mean that none was ever set.
        SchedulerManager.scheduleExecution(app, 1, Config.UPDATE_ALARM, true);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void afterBootTheRoutineShutsSmartCallDown() {
        // This precondition requires the days left to be negative already; without it the boot
        // test would not be exercising the expired case.
        assertTrue(DiscontinuityController.getDaysUntilShutdown() < 0);
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.settle();

        assertFalse(prefs.getBoolean(Config.SMARTCALL_ENABLED, true));
        assertTrue(DiscontinuityController.isShutdownInProgress(app));
        // The discontinuity-alarm flag is read with a default of false, so this passes only if the
        // flag was stored as true, even though the next line expects no alarm to be pending.
        assertTrue(prefs.getBoolean(Config.DISCONTINUITY_ALARMS_SET, false));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // The boot path is expected to post no notification at all.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void theShutdownAlarmShutsSmartCallDown() {
        // No date precondition is asserted here; the shutdown action on its own is expected to
        // clear the enabled flag and the alarm from setUp.
        new SchedulerReceiver().onReceive(app, new Intent(Config.SHUTDOWN_ACTION));
        AppHost.settle();

        assertFalse(prefs.getBoolean(Config.SMARTCALL_ENABLED, true));
        assertTrue(DiscontinuityController.isShutdownInProgress(app));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void theNotificationOpensTheMainScreenWithThePopup() {
        new PushNotification(app).showNotification(new NotificationMessage("title", "text"));

        // The test looks the notification up under the outdated-contacts id, so showNotification
        // must post under that id, and the content text must come from the message's second
        // argument.
        Notification notification = shadowOf(notifications).getNotification(Config.OUTDATED_CONTACTS_NOTIFICATION_ID);
        assertEquals("text", shadowOf(notification).getContentText().toString());
        // The intent saved behind the PendingIntent must target MainActivity and carry the
        // first-popup extra as true; because the default is false, a missing extra fails the test.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(Config.SHOW_FIRST_DISCONTINUITY_POPUP, false));
    }
}
