/*
 * Banner that renders a native app promotion. The constructor inflates the card and its inner
 * layout and starts hidden. Load runs an LGBannerRequest for the banner id and, on a non-null
 * LGBanner, fills in the name, star rating, review count and optional colors, sizes the install
 * button for the orientation and then fetches the icon. The view becomes visible only after the
 * icon download succeeds. A click on the card or on the install button opens the banner's app URL,
 * and update re-applies only the orientation layout.
 */
package com.lge.ad.manager.banner;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.ad.manager.R;
import com.lge.ad.manager.core.AdManager;
import com.lge.ad.manager.model.LGBanner;
import com.lge.ad.manager.request.IconRequest;
import com.lge.ad.manager.request.LGBannerRequest;

public class LGNativeBanner extends Banner implements View.OnClickListener {

	public static final String TAG = LGNativeBanner.class.getSimpleName();

	private ImageView mImgRate1;
	private ImageView mImgRate2;
	private ImageView mImgRate3;
	private ImageView mImgRate4;
	private ImageView mImgRate5;
	private ImageView mAppIcon;
	private TextView mAppName;
	private TextView mAppReview;
	protected LGBanner mBanner;

	public LGNativeBanner(Context context) {
		super(context);
		initViews();
	}

	protected void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.layout_banner_card, this);

		// The LG content is inflated into the card_view_ad container, so both layouts must be in
		// place before the findViewById calls below.
		ViewGroup cardView = (ViewGroup) findViewById(R.id.card_view_ad);
		inflater.inflate(R.layout.layout_lg_banner_card, cardView);

		mImgRate1 = (ImageView) findViewById(R.id.img_rate_1);
		mImgRate2 = (ImageView) findViewById(R.id.img_rate_2);
		mImgRate3 = (ImageView) findViewById(R.id.img_rate_3);
		mImgRate4 = (ImageView) findViewById(R.id.img_rate_4);
		mImgRate5 = (ImageView) findViewById(R.id.img_rate_5);
		mAppIcon = (ImageView) findViewById(R.id.img_app_icon);
		mAppName = (TextView) findViewById(R.id.tv_app_name);
		mAppReview = (TextView) findViewById(R.id.tv_app_review);
		mInstall = (Button) findViewById(R.id.btn_install);

		mInstall.setOnClickListener(this);
		this.setOnClickListener(this);

		this.setVisibility(GONE);
	}

	@Override
	public void onClick(View view) {
		try {
			// Opens the URL with ACTION_VIEW; if no activity handles it, the exception is printed
			// and nothing else happens.
			getContext().startActivity(
					new Intent(Intent.ACTION_VIEW, Uri.parse(mBanner
							.getAppUrl())));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void load(final BannerLoadListener bannerLoadListener) {
		LGBannerRequest task = new LGBannerRequest(mBannerId, getContext()) {

			@Override
			public void onLoadComplete(LGBanner banner) {
				// A null banner is the failure case: the listener gets onBannerFailedToLoad and
				// the views are left untouched.
				if (banner != null) {
					setLoadStatus(true);

					mBanner = banner;

					mAppName.setText(mBanner.getAppName());

					configureAppRate(mBanner.getAppRate());
					configureAppReview(mBanner.getAppReview());

					// Colors are optional; when present they must be in a form Color.parseColor
					// accepts, such as #RRGGBB.
					if (mBanner.getBtnColor() != null) {
						mInstall.setBackgroundColor(Color.parseColor(mBanner
								.getBtnColor()));
					}
					if (mBanner.getBkgColor() != null) {
						findViewById(R.id.lg_banner_container)
								.setBackgroundColor(
										Color.parseColor(mBanner.getBkgColor()));
					}

					configureViewsByOrientation();

					downloadAppIcon();

					// Loaded is reported here, before the icon arrives, so a failed icon download
					// can leave a banner marked loaded but hidden.
					if (bannerLoadListener != null)
						bannerLoadListener.onBannerLoaded();
				} else {
					setLoadStatus(false);

					if (bannerLoadListener != null)
						bannerLoadListener.onBannerFailedToLoad();
				}
			}

		};
		task.execute();
	}

	@Override
	public void update(final BannerLoadListener bannerLoadListener) {
		configureViewsByOrientation();
	}

	private Button mInstall;

	/**
	 * Portrait shows the price only on screens of at least normal size, so small or undefined
	 * sizes hide it, and uses the portrait button width. Landscape always shows the price and uses
	 * the landscape width. The button's params must be LinearLayout params for the cast to
	 * succeed.
	 */
	private void configureViewsByOrientation() {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mInstall.getLayoutParams();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				findViewById(R.id.tv_app_price).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.tv_app_price).setVisibility(View.GONE);
			}

			params.width = (int) getResources().getDimension(
					R.dimen.lg_banner_btn_width_port);
		} else {
			findViewById(R.id.tv_app_price).setVisibility(View.VISIBLE);
			params.width = (int) getResources().getDimension(
					R.dimen.lg_banner_btn_width_land);
		}

		mInstall.setLayoutParams(params);
	}

	private void downloadAppIcon() {
		new IconRequest(mBanner.getIconUrl()) {

			@Override
			public void onDownloadComplete(Bitmap image) {
				if (image == null) {
					Log.e(TAG, "Error to download AppIcon from "
							+ mBanner.getAppName() + " : "
							+ mBanner.getIconUrl());
					// Calls the banner's own setVisibility, so the whole banner is hidden when the
					// icon cannot be fetched.
					setVisibility(GONE);
				} else {
					mAppIcon.setImageBitmap(image);
					setVisibility(VISIBLE);
				}
			}
		}.execute();
	}

	private void configureAppRate(String appRate) {
		try {
			// Accepts a comma as the decimal separator, so "4,3" becomes 4.3f; unparseable text is
			// logged and the stars stay as they were.
			float rate = Float.parseFloat(appRate.replace(",", "."));

			ImageView[] images = { mImgRate1, mImgRate2, mImgRate3, mImgRate4,
					mImgRate5 };
			AdManager.configureAppRate(rate, images);
		} catch (NumberFormatException exception) {
			Log.e(TAG, "NumberFormatException to " + appRate + " <> "
					+ exception.getMessage());
		}
	}

	/**
	 * Groups the characters in threes from the right with dots and wraps them in parentheses. For
	 * example, "12345" becomes "12.345" and then "(12.345)". "123" gets no dot because the count
	 * reaches 3 only at index 0, and an empty string gives "()".
	 */
	public void configureAppReview(String appReview) {
		char[] charArray = appReview.toCharArray();
		String review = "";

		int count = 0;
		for (int i = charArray.length - 1; i >= 0; i--) {
			count++;
			review = charArray[i] + review;

			if (count == 3 && i > 0) {
				count = 0;
				review = "." + review;
			}
		}
		mAppReview.setText("(" + review + ")");
	}

}
