// Stand-in for Google Mobile Ads' NativeAppInstallAdView: a FrameLayout, inflatable from XML,
// holding the app-install asset views set on it.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeAppInstallAdView extends NativeAdView {

    private View mIconView;
    private View mPriceView;
    private MediaView mMediaView;

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconView(View view) {
        mIconView = view;
    }

    public View getIconView() {
        return mIconView;
    }

    public void setPriceView(View view) {
        mPriceView = view;
    }

    public View getPriceView() {
        return mPriceView;
    }

    /**
     * Only stores the view, unlike Google Mobile Ads, which shows the ad's media in the registered
     * MediaView.
     */
    public void setMediaView(MediaView view) {
        mMediaView = view;
    }
}
