/*
 * Turns a banner ID string into a Banner, choosing the class from the ID's form and storing the
 * cleaned ID and the type on it.
 */
package com.lge.ad.manager.core;

import android.content.Context;

import com.lge.ad.manager.banner.Banner;
import com.lge.ad.manager.banner.GoogleBanner;
import com.lge.ad.manager.banner.LGNativeBanner;
import com.lge.ad.manager.enums.BannerType;

public class BannerFactory {



    /**
     * Stores the ID with _full removed, so ca-app-pub-x_full yields a full Google banner whose ID
     * reads ca-app-pub-x. replace removes every occurrence, not only a suffix.
     */
    public static Banner build(Context context, String bannerId) {

        Banner banner;
        BannerType bannerType = getBannerTypeFromBannerID(bannerId);

        switch (bannerType) {

            case LG_BANNER:
                banner = new LGNativeBanner(context);
                break;

            case GOOGLE_BANNER_SMALL:
            case GOOGLE_BANNER_FULL:
                banner = new GoogleBanner(context);
                break;
            default:
                banner = null;
                break;
        }


        if (banner != null) {

            banner.setBannerId(bannerId.replace("_full", ""));
            banner.setBannerType(bannerType);


        }

        return banner;


    }



    /**
     * IDs beginning with ca-app-pub are Google banners: full when they end in _full, small
     * otherwise. Any other ID is an LG banner.
     */
    private static BannerType getBannerTypeFromBannerID(String bannerId) {

        BannerType bannerType;

        if (bannerId.startsWith("ca-app-pub")) {

            if (bannerId.endsWith("_full"))
                bannerType = BannerType.GOOGLE_BANNER_FULL;
            else
                bannerType = BannerType.GOOGLE_BANNER_SMALL;

        } else {
            bannerType = BannerType.LG_BANNER;
        }

        return bannerType;

    }
}
