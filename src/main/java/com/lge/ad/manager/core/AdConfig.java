/*
 * Holds ad settings fetched from a config server. A loadServerConfig variant picks the URL, and
 * startRequestConfig runs a GeneralRequest. When a non-null result arrives, handleServerResult
 * parses it into scraping keys and regexes, button and background colors, and a map from banner
 * order to banner id. The getters return the parsed values: the key and regex getters fall back to
 * built-in defaults, while the colors and the banner map stay null when absent. A listener set
 * beforehand is notified after each non-null result has been handled.
 */
package com.lge.ad.manager.core;

import android.os.AsyncTask;
import android.util.Log;

import com.lge.ad.manager.listener.ConfigManagerListener;
import com.lge.ad.manager.request.GeneralRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {
	private static final String TAG = AdConfig.class.getName();
	private static final String CONFIG_MANAGER_IP_HOST = "http://203.0.113.10:15000/versionmanager/";
	private static final String CONFIG_MANAGER_WEB_SERVICE_URL = CONFIG_MANAGER_IP_HOST
			+ "adManager/version";
	private static final String CONFIG_MANAGER_CONFIG_KEY_DEFAULT = "adManager";
	/**
	 * Passed to GeneralRequest as its wait limit.
	 */
	private static final int WAIT_TIMEOUT = 10000;
	private Map<Integer, String> mBannerIdMap;
	private String mAppNameKey;
	private String mAppNameRegex;
	private String mAppIconKey;
	private String mAppIconRegex;
	private String mAppRateKey;
	private String mAppRateRegex;
	private String mAppReviewKey;
	private String mAppReviewRegex;
	private boolean mServerConfigLoaded = false;
	private String mButtonColor;
	private String mBackgroundColor;
	private JSONObject mJsonConfig;
	private GeneralRequest mGeneralRequest;
	private ConfigManagerListener mListener;

	AdConfig() {
	}

	/**
	 * Swaps the adManager segment of the URL for the given key, so adManager/version becomes
	 * myApp/version for key myApp; every occurrence is replaced.
	 */
	void loadServerConfig(String configKey) {
		String urlConfig = getConfigUrl().replace(
				CONFIG_MANAGER_CONFIG_KEY_DEFAULT, configKey);
		startRequestConfig(urlConfig);
	}

	void loadServerConfig() {
		startRequestConfig(getConfigUrl());
	}

	/**
	 * The JVM system property admanager.config.url, when set, replaces the server's URL.
	 */
	private static String getConfigUrl() {
		return System.getProperty("admanager.config.url", CONFIG_MANAGER_WEB_SERVICE_URL);
	}

	/**
	 * Stored before the request starts so this request's callback can reach it; it stays set for
	 * later loads.
	 */
	void loadServerConfig(ConfigManagerListener listener) {
		mListener = listener;
		loadServerConfig();
	}

	private void startRequestConfig(String urlConfig) {
		// A still-running earlier request is cancelled so that only the newest one writes the
		// shared fields.
		if (mGeneralRequest != null
				&& mGeneralRequest.getStatus() == AsyncTask.Status.RUNNING) {
			mGeneralRequest.cancel(true);
		}

		mGeneralRequest = new GeneralRequest(urlConfig, WAIT_TIMEOUT) {
			@Override
			public void onReceivedResult(String result) {
				if (result != null) {
					// A null result skips both parsing and the listener.
					handleServerResult(result);

					// Stays false while no body has parsed; the listener still runs so the
					// caller can fall back to the bundled banners.
					mServerConfigLoaded = mJsonConfig != null;
					if (mListener != null)
						mListener.onLoadServerConfigComplete();
				}
			}
		};
		mGeneralRequest.execute();
	}

	private void handleServerResult(String result) {
		try {
			// A malformed body throws here, before any field is assigned, so values from an
			// earlier successful parse are kept.
			mJsonConfig = new JSONObject(result);

			// Each value is null when its key is missing, which makes the matching key or regex
			// getter fall back to its default.
			mAppNameKey = getConfigValue("app_name_key");
			mAppNameRegex = getConfigValue("app_name_regex");
			mAppIconKey = getConfigValue("app_icon_key");
			mAppIconRegex = getConfigValue("app_icon_regex");
			mAppRateKey = getConfigValue("app_rate_key");
			mAppRateRegex = getConfigValue("app_rate_regex");
			mAppReviewKey = getConfigValue("app_review_key");
			mAppReviewRegex = getConfigValue("app_review_regex");
			mButtonColor = getConfigValue("lg_banner_btn_color");
			mBackgroundColor = getConfigValue("lg_banner_bkg_color");

			if (mJsonConfig.has("banner_ids")) {
				JSONObject bannerJson = mJsonConfig.getJSONObject("banner_ids");
				Iterator<String> iterator = bannerJson.keys();

				String key = "";
				// Keys must be integers: {"1":"a","x":"b"} maps 1 to a and logs x as invalid. An
				// order repeated in a later response overwrites the earlier id, and the map is
				// never cleared.
				while (iterator.hasNext()) {
					try {
						if (mBannerIdMap == null) {
							mBannerIdMap = new HashMap<Integer, String>();
						}
						key = iterator.next();
						String bannerId = bannerJson.getString(key);
						mBannerIdMap.put(Integer.parseInt(key), bannerId);
					} catch (org.json.JSONException exception) {
						Log.e(TAG, "Could not find a valid banner id to key: "
								+ key);
					} catch (NumberFormatException exception) {
						Log.e(TAG, "Invalid banner order argument " + key);
					}
				}
			}

		} catch (JSONException exception) {
			Log.e(TAG, "Could not parse malformed JSON: " + result);
		}
	}

	/**
	 * Returns null for an absent key instead of throwing JSONException.
	 */
	private String getConfigValue(String key) throws JSONException {
		return mJsonConfig.has(key) ? mJsonConfig.getString(key) : null;
	}

	public boolean isServerConfigLoaded() {
		return mServerConfigLoaded;
	}

	/**
	 * Null until a response with at least one banner_ids entry has been parsed.
	 */
	public Map<Integer, String> getBannerIds() {
		return mBannerIdMap;
	}

	public String getAppNameKey() {
		return mAppNameKey != null ? mAppNameKey : "id-app-title";
	}

	/**
	 * Each default regex has a single capture group between a leading and a trailing .*.
	 */
	public String getAppNameRegex() {
		return mAppNameRegex != null ? mAppNameRegex
				: ".*<div class=\"id-app-title\" tabindex=\"0\">(.*?)</div>.*";
	}

	public String getAppIconKey() {
		return mAppIconKey != null ? mAppIconKey : "<img class=\"cover-image\"";
	}

	public String getAppIconRegex() {
		return mAppIconRegex != null ? mAppIconRegex
				: ".*<img class=\"cover-image\" src=\"(.*?)\".*";
	}

	public String getAppRateKey() {
		return mAppRateKey != null ? mAppRateKey : "class=\"score\"";
	}

	public String getAppRateRegex() {
		return mAppRateRegex != null ? mAppRateRegex
				: ".*<div class=\"score\" aria-label=\".*?\">(.*?)</div>.*";
	}

	public String getAppReviewKey() {
		return mAppReviewKey != null ? mAppReviewKey
				: "ratingCount";
	}

	public String getAppReviewRegex() {
		return mAppReviewRegex != null ? mAppReviewRegex
				: ".*<meta content=\"(\\d+)\" itemprop=\"ratingCount\">.*";
	}

	/**
	 * Unlike the key and regex getters, the color getters have no default and return null when the
	 * server omitted the color.
	 */
	public String getButtonColor() {
		return mButtonColor;
	}

	public String getBackgroundColor() {
		return mBackgroundColor;
	}
}
