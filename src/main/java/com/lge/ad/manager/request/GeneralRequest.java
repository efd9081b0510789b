/*
 * Fetches a URL by HTTP GET on a background thread and hands the body, as one string, to the
 * subclass's onReceivedResult on the main thread. The caller builds a subclass with the URL and a
 * timeout in milliseconds, then calls execute(). doInBackground reads the body and onPostExecute
 * passes it on. Any exception or non-200 status yields an empty string rather than an error, so a
 * subclass cannot tell a failed request from an empty body.
 */
package com.lge.ad.manager.request;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lge.ad.manager.util.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public abstract class GeneralRequest extends AsyncTask<Void, String, String> {

    private static final String TAG = GeneralRequest.class.getName();
    private String mUrl;
    private int mTimeout;

    public GeneralRequest(String url, int timeout) {
        super();
        mUrl = url;
        mTimeout = timeout;
    }

    /**
     * From Honeycomb on, AsyncTask.execute() runs tasks one at a time on a serial executor; the
     * thread pool lets this request run alongside other tasks.
     */
    public void execute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.executeOnExecutor(THREAD_POOL_EXECUTOR);
        } else {
            super.execute();
        }
    }

    @Override
    protected String doInBackground(Void... unused) {
        Log.v(TAG, "Start content request from url: " + mUrl);
        StringBuilder result = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(mUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(mTimeout);
            // The same value bounds connecting and each single read, so a slow server can take
            // longer than mTimeout in total.
            urlConnection.setReadTimeout(mTimeout);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            Log.v(TAG, "## responseCode: " + responseCode);
            if (responseCode == Constants.RESPONSE_CODE_OK) {
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line body arrives joined with no
                    // separators, e.g. "a\nb" becomes "ab".
                    result.append(line);
                }
                in.close();
                reader.close();
            }
        } catch (SocketTimeoutException ste) {
            Log.e(TAG, "> SocketTimeoutException : " + ste.getMessage());
            ste.printStackTrace();
        } catch (IOException ioe) {
            Log.e(TAG, "> IOException : " + ioe.getMessage());
            ioe.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "> Exception : " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        Log.v(TAG, "Receive content from url: " + mUrl + "\nContent: " + result);
        onReceivedResult(result);
    }

    public abstract void onReceivedResult(String result);

}
