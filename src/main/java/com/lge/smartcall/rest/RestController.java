/*
 * Sends a request object as a JSON POST body to a path under the server's base URL and decodes the
 * reply into the given class with Gson. Both public methods go through the one post helper. It
 * keeps its connection in a field so cancelRequest, called from another thread, can disconnect it.
 * A failure, a non-200 status or a cancel gives null.
 */
package com.lge.smartcall.rest;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lge.smartcall.Config;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the contacts and buyers requests to the SmartCall server as JSON and reads its replies.
 * A failed call gives null.
 */
public class RestController {

    private static final String LOG_TAG = "RestController";
    private static final String CONTACTS_PATH = "rest/contacts";
    private static final String BUYERS_PATH = "rest/buyers";
    private static final int TIMEOUT = 30 * 1000;

    /**
     * JVM system property that, when set, replaces the server's base URL.
     */
    public static final String SERVER_URL_PROPERTY = "smartcall.url";

    private final Context mContext;
    private final Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Holds only the connection opened last, so cancelRequest reaches that call; volatile lets
     * another thread see it.
     */
    private volatile HttpURLConnection mConnection;

    public RestController(Context context) {
        mContext = context;
    }

    public ContactsResponse postContactsRequest(ContactsRequest request) {
        return post(CONTACTS_PATH, request, ContactsResponse.class);
    }

    public BuyerResponse postBuyersRequest(BuyerRequest request) {
        return post(BUYERS_PATH, request, BuyerResponse.class);
    }

    /**
     * Aborts the call in flight, which then gives null.
     */
    public void cancelRequest() {
        // Read into a local once, so the null check and disconnect act on the same connection even
        // if post replaces the field meanwhile.
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    private String getBaseUrl() {
        boolean debug = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(Config.DEBUG_UPDATE, false);
        // The system property wins over both URLs; without it, the DEBUG_UPDATE preference picks
        // the debug or normal one. The path is appended with no separator.
        return System.getProperty(SERVER_URL_PROPERTY, debug ? Config.DEBUG_SMARTCALL_URL : Config.SMARTCALL_URL);
    }

    private <T> T post(String path, Object request, Class<T> responseClass) {
        try {
            mConnection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
            mConnection.setRequestMethod("POST");
            mConnection.setConnectTimeout(TIMEOUT);
            mConnection.setReadTimeout(TIMEOUT);
            mConnection.setDoOutput(true);
            mConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            OutputStream out = mConnection.getOutputStream();
            out.write(mGson.toJson(request).getBytes("UTF-8"));
            out.close();

            // Any status but 200, other 2xx codes included, is logged and gives null before the
            // body is read.
            if (mConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, path + " answered " + mConnection.getResponseCode());
                return null;
            }
            Reader reader = new InputStreamReader(mConnection.getInputStream(), "UTF-8");
            T response = mGson.fromJson(reader, responseClass);
            reader.close();
            return response;
        } catch (Exception e) {
            Log.e(LOG_TAG, path + " failed: " + e);
            return null;
        } finally {
            // Runs on every return path, a cancel included, so the connection is released.
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }
    }
}
