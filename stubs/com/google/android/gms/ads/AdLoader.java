// Stand-in for Google Mobile Ads' AdLoader: no ad service is contacted. loadAd answers, posted
// on the main looper, with one local native ad of the kind the builder asked for (the app-install
// ad when forAppInstallAd was registered, otherwise the content ad) and then calls onAdLoaded.
// An ad unit id that does not start with "ca-app-pub" gets onAdFailedToLoad(0) instead.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;


public class AdLoader {

    private static final String TAG = "AdLoader";
    private static final String AD_UNIT_PREFIX = "ca-app-pub";
    private static final int ERROR_CODE_INTERNAL_ERROR = 0;

    private final String mAdUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener mAppInstallListener;
    private final NativeContentAd.OnContentAdLoadedListener mContentListener;
    private final AdListener mAdListener;

    private AdLoader(Builder builder) {
        mAdUnitId = builder.mAdUnitId;
        mAppInstallListener = builder.mAppInstallListener;
        mContentListener = builder.mContentListener;
        mAdListener = builder.mAdListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        });
    }

    private void deliver() {
        if (mAdUnitId == null || !mAdUnitId.startsWith(AD_UNIT_PREFIX)) {
            Log.w(TAG, "Invalid ad unit id: " + mAdUnitId);
            if (mAdListener != null) {
                mAdListener.onAdFailedToLoad(ERROR_CODE_INTERNAL_ERROR);
            }
            return;
        }
        if (mAppInstallListener != null) {
            mAppInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd(mAdUnitId));
        } else if (mContentListener != null) {
            mContentListener.onContentAdLoaded(new NativeContentAd(mAdUnitId));
        }
        if (mAdListener != null) {
            mAdListener.onAdLoaded();
        }
    }

    public static class Builder {

        private final String mAdUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener mAppInstallListener;
        private NativeContentAd.OnContentAdLoadedListener mContentListener;
        private AdListener mAdListener;

        public Builder(Context context, String adUnitId) {
            mAdUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            mAppInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            mContentListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            mAdListener = listener;
            return this;
        }

        /** The loader keeps the listeners registered so far; later builder calls do not change it. */
        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
