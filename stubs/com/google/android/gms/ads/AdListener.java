// Stand-in for Google Mobile Ads' AdListener: callbacks an AdLoader reports a load result to.
// The default implementations do nothing.
package com.google.android.gms.ads;

/**
 * Only these two callbacks; the Mobile Ads AdListener also has onAdOpened, onAdClosed and more.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
