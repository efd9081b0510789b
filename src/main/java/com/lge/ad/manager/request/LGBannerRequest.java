/*
 * Downloads an app's store page by package name and pulls its name, icon URL, rating and review
 * count out of the HTML line by line, then builds an LGBanner for the subclass's onLoadComplete.
 * Each value is found by a substring key and a regex from the AdConfig held by AdManager, which
 * also gives the colors; the banner link comes from the app_link_map string resource.
 * doInBackground only fills the fields and onPostExecute, on the main thread, reads them, so
 * results pass through instance state, not the task's return value. The subclass gets null unless
 * all four values were found.
 */
package com.lge.ad.manager.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lge.ad.manager.R;
import com.lge.ad.manager.core.AdConfig;
import com.lge.ad.manager.core.AdManager;
import com.lge.ad.manager.model.LGBanner;
import com.lge.ad.manager.util.Constants;
import com.lge.ad.manager.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class LGBannerRequest extends AsyncTask {

    private static final String TAG = LGBannerRequest.class.getSimpleName();

    /**
     * Replacement for replaceAll: when the whole line matches the regex, the line becomes just the
     * first capture group; when it does not match, the line is kept whole.
     */
    private static final String REGEX_MATCH_GROUP_1 = "$1";
    private static final String GOOGLE_PLAY_PREFIX = "https://play.google.com/store/apps/details?id=";
    /**
     * Used as both the connect and the read timeout, in milliseconds.
     */
    private static final int WAIT_TIMEOUT = 10 * 1000; // 10 secs

    private String mAppPackage;
    private String mAppIconUrl;
    private String mAppName;
    private String mAppReview;
    private String mAppRate;
    private String mAppUrl;
    private boolean mSuccess;

    /**
     * Package name to banner link, parsed once at construction from the JSON in
     * R.string.app_link_map.
     */
    private Map<String, String> mAppLinkMap;

    private AdConfig mAdConfig;

    public LGBannerRequest(String packageName, Context context) {
        super();
        mAppPackage = packageName;
        mAppName = "";
        mAppRate = "";
        mAppReview = "";
        mAppIconUrl = "";
        // The store page is fetched by package id; the link given to the banner later comes from
        // app_link_map instead.
        // The JVM system property store.url, when set, replaces the store's page URL.
        mAppUrl = System.getProperty("store.url", GOOGLE_PLAY_PREFIX) + packageName;
        mSuccess = false;
        // The AdConfig instance is fetched once here and reused by doInBackground and
        // onPostExecute.
        mAdConfig = AdManager.getInstance().getAdConfig();

        String jsonLinkMaps = context.getString(R.string.app_link_map);
        mAppLinkMap = Utils.jsonToMap(jsonLinkMaps);
    }

    public void execute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.executeOnExecutor(THREAD_POOL_EXECUTOR);
        } else {
            super.execute();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        Log.v(TAG, "## AppRequestTask - doInBackground");
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(mAppUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod(Constants.GET_REQUEST);
            urlConnection.setConnectTimeout(WAIT_TIMEOUT);
            urlConnection.setReadTimeout(WAIT_TIMEOUT);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            Log.v(TAG, "## CheckForUpdateAsyncTask - responseCode: " + responseCode);
            if (responseCode == Constants.RESPONSE_CODE_OK) {
                InputStream in = urlConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = rd.readLine()) != null) {
                    // Each value keeps the first line that contains its key; later lines with the
                    // same key are skipped once it is non-empty.
                    if (mAppName.isEmpty() && line.contains(mAdConfig.getAppNameKey())) {
                        mAppName = line.replaceAll(mAdConfig.getAppNameRegex(), REGEX_MATCH_GROUP_1);
                    }

                    if (mAppIconUrl.isEmpty() && line.contains(mAdConfig.getAppIconKey())) {
                        mAppIconUrl = line.replaceAll(mAdConfig.getAppIconRegex(),
                                REGEX_MATCH_GROUP_1);

                        if (!mAppIconUrl.startsWith("https:")) {
                            mAppIconUrl = "https:" + mAppIconUrl;
                        }
                    }

                    if (mAppReview.isEmpty() && line.contains(mAdConfig.getAppReviewKey())) {
                        mAppReview = line.replaceAll(mAdConfig.getAppReviewRegex(),
                                REGEX_MATCH_GROUP_1);
                    }

                    if (mAppRate.isEmpty() && line.contains(mAdConfig.getAppRateKey())) {
                        mAppRate = line.replaceAll(mAdConfig.getAppRateRegex(),
                                REGEX_MATCH_GROUP_1);
                    }

                    // Success only once every field has been found on the page
                    if (!mAppIconUrl.isEmpty() && !mAppName.isEmpty() && !mAppRate.isEmpty()
                            && !mAppReview.isEmpty()) {
                        // Stops reading as soon as all four are present; mSuccess stays false if
                        // the page ends first, on a non-200 status, or on an I/O error.
                        mSuccess = true;
                        break;
                    }
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
        // The return value is unused; onPostExecute works from the fields set above.
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        LGBanner result = null;
        if (mSuccess) {
            result = new LGBanner();
            result.setAppName(mAppName);
            result.setAppRate(mAppRate);
            result.setAppReview(mAppReview);
            result.setIconUrl(mAppIconUrl);
            // Null when app_link_map has no entry for this package.
            result.setAppUrl(mAppLinkMap.get(mAppPackage));
            result.setBtnColor(mAdConfig.getButtonColor());
            result.setBkgColor(mAdConfig.getBackgroundColor());
        }
        onLoadComplete(result);
    }

    public abstract void onLoadComplete(LGBanner lgBanner);
}
