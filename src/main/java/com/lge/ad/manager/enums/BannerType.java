/*
 * Lists the three banner kinds the code can name: LG_BANNER, GOOGLE_BANNER_SMALL and
 * GOOGLE_BANNER_FULL.
 */
package com.lge.ad.manager.enums;

public enum BannerType {
    LG_BANNER,
    GOOGLE_BANNER_SMALL,
    GOOGLE_BANNER_FULL,
}
