/*
 * Abstract FrameLayout base for ad banners that keeps the ad unit id, the banner type and a loaded
 * flag. Subclasses implement load and update, report outcomes through BannerLoadListener and read
 * mBannerId and mBannerType, so both setters must be called before load.
 */
package com.lge.ad.manager.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.lge.ad.manager.enums.BannerType;

public abstract class Banner extends FrameLayout {

	protected String mBannerId;
	protected BannerType mBannerType;
	protected boolean mLoadStatus;

	public Banner(Context context) {
		super(context);
	}

	public void setBannerId(String bannerId) {
		mBannerId = bannerId;
	}

	public void setBannerType(BannerType bannerType) {
		mBannerType = bannerType;
	}

	public boolean isLoaded() {
		return mLoadStatus;
	}

	public void setLoadStatus(boolean loadStatus) {
		this.mLoadStatus = loadStatus;
	}

	public abstract void load(final BannerLoadListener bannerLoadListener);
	public abstract void update(final BannerLoadListener bannerLoadListener);
}
