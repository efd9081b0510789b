/*
 * Shared constants: the HTTP status and method for requests, string names prefixed
 * CONFIG_MANAGER_, AdMob id markers, and default key and regex pairs for reading app details from
 * a store page.
 */
package com.lge.ad.manager.util;

public interface Constants {

    int RESPONSE_CODE_OK = 200;
    String GET_REQUEST = "GET";

    String CONFIG_MANAGER_BANNER_IDS = "banner_ids";
    String CONFIG_MANAGER_LG_BANNER_BKG_COLOR = "lg_banner_bkg_color";
    String CONFIG_MANAGER_LG_BANNER_BTN_COLOR = "lg_banner_btn_color";

    String CONFIG_MANAGER_APP_ICON_KEY = "app_icon_key";
    String CONFIG_MANAGER_APP_NAME_KEY = "app_name_key";
    String CONFIG_MANAGER_APP_REVIEW_KEY = "app_review_key";
    String CONFIG_MANAGER_APP_RATE_KEY = "app_rate_key";

    String CONFIG_MANAGER_APP_ICON_REGEX = "app_icon_regex";
    String CONFIG_MANAGER_APP_NAME_REGEX = "app_name_regex";
    String CONFIG_MANAGER_APP_REVIEW_REGEX = "app_review_regex";
    String CONFIG_MANAGER_APP_RATE_REGEX = "app_rate_regex";

    String ADMOB_CODE_PREFIX = "ca-app-pub";
    String ADMOB_FULL_BANNER_IDENTIFY = "_full";

    /**
     * Each APP_*_KEY is a substring that marks the page line, and the matching APP_*_REGEX,
     * wrapped in .* so it spans the whole line, reduces that line to its first group when used
     * with "$1" as LGBannerRequest does.
     */
    String APP_ICON_KEY = "<img class=\"cover-image\"";
    String APP_ICON_REGEX = ".*<img class=\"cover-image\" src=\"(.*?)\".*";

    String APP_NAME_KEY = "id-app-title";
    String APP_NAME_REGEX = ".*<div class=\"id-app-title\" tabindex=\"0\">(.*?)</div>.*";

    String APP_RATE_KEY = "class=\"score\"";
    String APP_RATE_REGEX = ".*<div class=\"score\" aria-label=\".*?\">(.*?)</div>.*";

    String APP_REVIEW_KEY = "ratingCount";
    /**
     * Captures only the digits of the content attribute, e.g. content="1234" yields "1234".
     */
    String APP_REVIEW_REGEX = ".*<meta content=\"(\\d+)\" itemprop=\"ratingCount\">.*";
}
