// Stand-in for Google Mobile Ads' VideoController: the controller of an ad that has no video.
package com.google.android.gms.ads;

public class VideoController {

    public VideoController() {
    }

    /**
     * Always false here; in Mobile Ads it reports whether the ad actually has video.
     */
    public boolean hasVideoContent() {
        return false;
    }
}
