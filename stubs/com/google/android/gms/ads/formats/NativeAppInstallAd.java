// Stand-in for Google Mobile Ads' NativeAppInstallAd: a local app-install ad whose text assets
// name its ad unit id, priced "Free", rated 4.5, with solid colour images and no video.
package com.google.android.gms.ads.formats;

import android.graphics.Color;

import com.google.android.gms.ads.VideoController;

import java.util.List;

public class NativeAppInstallAd extends NativeAd {

    private final CharSequence mHeadline;
    private final CharSequence mCallToAction;
    private final Image mIcon;
    private final List<Image> mImages;
    private final VideoController mVideoController = new VideoController();

    /** Builds the ad's assets for the given ad unit id. */
    public NativeAppInstallAd(String adUnitId) {
        mHeadline = "Headline for " + adUnitId;
        mCallToAction = "Install " + adUnitId;
        mIcon = solidImage(Color.BLUE);
        mImages = solidImages(Color.LTGRAY);
    }

    public CharSequence getHeadline() {
        return mHeadline;
    }

    public CharSequence getCallToAction() {
        return mCallToAction;
    }

    public Image getIcon() {
        return mIcon;
    }

    public List<Image> getImages() {
        return mImages;
    }

    public CharSequence getPrice() {
        return "Free";
    }

    /**
     * Fixed at 4.5 here; in Mobile Ads the rating is null when the ad has none.
     */
    public Double getStarRating() {
        return 4.5;
    }

    public VideoController getVideoController() {
        return mVideoController;
    }

    public interface OnAppInstallAdLoadedListener {

        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
