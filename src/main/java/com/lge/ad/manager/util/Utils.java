/*
 * Static helpers: jsonToMap parses a flat JSON object into a map from key to string value, and
 * hasInternetConnection asks the system connectivity service whether the active network is
 * connected.
 */
package com.lge.ad.manager.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    private Utils() {
    }

    /**
     * Turns a flat JSON object into a map of its keys to their string values; malformed JSON
     * gives an empty map.
     */
    public static Map<String, String> jsonToMap(String json) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString also returns numbers and booleans as their text, so a value of 5 is
                // stored as "5", and a nested object comes back as its JSON text.
                map.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse malformed JSON: " + json);
        }
        return map;
    }

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, and that reads as no
        // connection.
        return info != null && info.isConnected();
    }
}
