// Stand-in for Google Mobile Ads' NativeAd: the base of the local native ads, with the Image
// asset type.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class NativeAd {

    NativeAd() {
    }

    /** One image asset of a native ad. */
    public static class Image {

        private final Drawable mDrawable;

        public Image(Drawable drawable) {
            mDrawable = drawable;
        }

        public Drawable getDrawable() {
            return mDrawable;
        }
    }

    static Image solidImage(int color) {
        return new Image(new ColorDrawable(color));
    }

    static List<Image> solidImages(int color) {
        List<Image> images = new ArrayList<>();
        images.add(solidImage(color));
        return images;
    }
}
