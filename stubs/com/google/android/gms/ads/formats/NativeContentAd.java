// Stand-in for Google Mobile Ads' NativeContentAd: a local content ad whose text assets name its
// ad unit id, with solid colour logo and image.
package com.google.android.gms.ads.formats;

import android.graphics.Color;

import java.util.List;

public class NativeContentAd extends NativeAd {

    private final CharSequence mHeadline;
    private final CharSequence mAdvertiser;
    private final CharSequence mCallToAction;
    private final Image mLogo;
    private final List<Image> mImages;

    /** Builds the ad's assets for the given ad unit id. */
    public NativeContentAd(String adUnitId) {
        mHeadline = "Headline for " + adUnitId;
        mAdvertiser = "Advertiser for " + adUnitId;
        mCallToAction = "Open " + adUnitId;
        mLogo = solidImage(Color.BLUE);
        mImages = solidImages(Color.LTGRAY);
    }

    public CharSequence getHeadline() {
        return mHeadline;
    }

    public CharSequence getAdvertiser() {
        return mAdvertiser;
    }

    public CharSequence getCallToAction() {
        return mCallToAction;
    }

    public Image getLogo() {
        return mLogo;
    }

    public List<Image> getImages() {
        return mImages;
    }

    public interface OnContentAdLoadedListener {

        void onContentAdLoaded(NativeContentAd ad);
    }
}
