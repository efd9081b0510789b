// Stand-in for Flurry's FlurryAgent: nothing is sent anywhere. It counts open sessions, records
// events only after init, keeps the recorded event names for tests (getLoggedEvents()) and logs
// with android.util.Log while logging is enabled.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static final List<String> sLoggedEvents = new ArrayList<>();
    private static boolean sLogEnabled;
    private static boolean sInitialized;
    private static int sOpenSessions;

    private FlurryAgent() {
    }

    /**
     * Returns a copy of the names of the events recorded so far, oldest first, for tests.
     */
    public static synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(sLoggedEvents);
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    /** An empty or null API key leaves the agent uninitialised. */
    public static synchronized void init(Context context, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            log("init ignored: no API key");
            return;
        }
        sInitialized = true;
        log("init");
    }

    public static synchronized void onStartSession(Context context) {
        sOpenSessions++;
        log("onStartSession, open sessions: " + sOpenSessions);
    }

    public static synchronized void onEndSession(Context context) {
        if (sOpenSessions > 0) {
            sOpenSessions--;
        }
        log("onEndSession, open sessions: " + sOpenSessions);
    }

    public static synchronized boolean isSessionActive() {
        return sOpenSessions > 0;
    }

    public static synchronized FlurryEventRecordStatus logEvent(String eventId,
            Map<String, String> parameters, boolean timed) {
        if (!sInitialized) {
            log("logEvent before init: " + eventId);
            return FlurryEventRecordStatus.kFlurryEventFailed;
        }
        sLoggedEvents.add(eventId);
        log("logEvent " + eventId + " " + parameters + (timed ? " (timed)" : ""));
        return FlurryEventRecordStatus.kFlurryEventRecorded;
    }

    public static synchronized void endTimedEvent(String eventId) {
        log("endTimedEvent " + eventId);
    }

    private static void log(String message) {
        if (sLogEnabled) {
            Log.d(TAG, message);
        }
    }
}
