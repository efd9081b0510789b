// Stand-in for Google Analytics' GoogleAnalytics: nothing is sent anywhere. Hits sent through
// its trackers while the app is not opted out are logged and kept in a list that tests can read
// with getSentHits(); dispatching does not remove them.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics sInstance;
    private static final List<Map<String, String>> sSentHits = new ArrayList<>();

    private volatile boolean mAppOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * Returns a copy of the hits sent while not opted out, oldest first, for tests.
     */
    public static List<Map<String, String>> getSentHits() {
        synchronized (sSentHits) {
            List<Map<String, String>> hits = new ArrayList<>();
            for (Map<String, String> hit : sSentHits) {
                hits.add(new HashMap<>(hit));
            }
            return hits;
        }
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    /**
     * The configuration resource is ignored here; Google Analytics reads the tracker's settings
     * from it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public void dispatchLocalHits() {
        synchronized (sSentHits) {
            Log.d(TAG, "dispatchLocalHits: " + sSentHits.size() + " hits kept");
        }
    }

    /** Keeps and logs a hit from a tracker, or drops it while opted out. */
    void record(Map<String, String> hit) {
        if (mAppOptOut) {
            Log.d(TAG, "Opted out, hit dropped: " + hit);
            return;
        }
        synchronized (sSentHits) {
            sSentHits.add(hit);
        }
        Log.d(TAG, "Hit: " + hit);
    }
}
