/*
 * Banner that shows a Google ad inside the card from layout_banner_card. Load builds an
 * AdLoader.Builder for the banner id and hands it, the card and an AdListener to
 * AdManager.forceLoad. The listener records the outcome, shows the view on success and notifies
 * the caller. Update just repeats load.
 */
package com.lge.ad.manager.banner;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.lge.ad.manager.R;
import com.lge.ad.manager.core.AdManager;
import com.lge.ad.manager.enums.BannerType;

public class GoogleBanner extends Banner {

	public static final String TAG = GoogleBanner.class.getSimpleName();

	public GoogleBanner(Context context) {
		super(context);
		LayoutInflater.from(getContext()).inflate(R.layout.layout_banner_card, this);
	}

	@Override
	public void load(final BannerLoadListener bannerLoadListener) {
		// True only for GOOGLE_BANNER_FULL; any other type, or null, gives false.
		boolean fullBanner = isFullGoogleBanner();

		CardView cardViewAd = (CardView) findViewById(R.id.card_view_ad);

		AdLoader.Builder builder = new AdLoader.Builder(getContext(),
				mBannerId);
		AdManager.getInstance().forceLoad(getContext(), builder, fullBanner,
				cardViewAd, new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						setLoadStatus(true);
						GoogleBanner.this.setVisibility(View.VISIBLE);
						Log.d(TAG, "onAdLoaded > bannerId: " + mBannerId);
						if (bannerLoadListener != null) {
							bannerLoadListener.onBannerLoaded();
						}

					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						setLoadStatus(false);
						Log.e(TAG, "onAdFailedToLoad > bannerId: " + mBannerId);
						if (bannerLoadListener != null) {
							bannerLoadListener.onBannerFailedToLoad();
						}
					}

				});

		// Hidden as soon as the request is issued. Only onAdLoaded sets it visible again, so a
		// failed ad leaves it gone.
		this.setVisibility(View.GONE);
	}

	private boolean isFullGoogleBanner() {
		return (mBannerType == BannerType.GOOGLE_BANNER_FULL);
	}

	@Override
	public void update(final BannerLoadListener bannerLoadListener) {
		load(bannerLoadListener);
	}
}
