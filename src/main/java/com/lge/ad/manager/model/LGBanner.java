/*
 * Holds what one LG_BANNER shows, all as plain strings: app name, review count text, rating, link,
 * icon URL and two colors. LGBannerRequest fills all seven fields in its onPostExecute. The
 * getters and setters do no checks, so any field may be null or empty.
 */
package com.lge.ad.manager.model;

public class LGBanner {

    private String mAppName;
    private String mAppReview;
    private String mAppRate;
    private String mAppUrl;
    private String mIconUrl;
    private String mBkgColor;
    private String mBtnColor;

    public String getAppUrl() {
        return mAppUrl;
    }

    /**
     * LGBannerRequest sets this from app_link_map by package name, not from the store page it
     * read, so it is null when the map has no entry for the package.
     */
    public void setAppUrl(String appUrl) {
        this.mAppUrl = appUrl;
    }

    public String getAppRate() {
        return mAppRate;
    }

    public void setAppRate(String mAppRate) {
        this.mAppRate = mAppRate;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String mAppName) {
        this.mAppName = mAppName;
    }

    public String getAppReview() {
        return mAppReview;
    }

    public void setAppReview(String mAppReview) {
        this.mAppReview = mAppReview;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String appIconUrl) {
        this.mIconUrl = appIconUrl;
    }

    public String getBkgColor() {
        return mBkgColor;
    }

    public void setBkgColor(String bkgColor) {
        this.mBkgColor = bkgColor;
    }

    public String getBtnColor() {
        return mBtnColor;
    }

    public void setBtnColor(String btnColor) {
        this.mBtnColor = btnColor;
    }

}
