/*
 * Callbacks through which a banner reports whether its load succeeded or failed.
 */
package com.lge.ad.manager.banner;

public interface BannerLoadListener {
	void onBannerLoaded();
	void onBannerFailedToLoad();
}
