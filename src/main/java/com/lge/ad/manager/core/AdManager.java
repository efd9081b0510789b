/*
 * Coordinates ad display through one shared instance that holds an AdConfig and a list of built
 * banners. Native ads are requested through an AdLoader.Builder. load applies the enabled flag and
 * a manufacturer check first, while forceLoad does not. Both hand each loaded app-install or
 * content ad to the populate methods, which bind its assets to an inflated view that then replaces
 * the contents of a CardView. Banners are built from ID strings taken from the server config or a
 * resource array, kept in mBanners for reuse, and loaded with a listener that can retry after a
 * delay.
 */
package com.lge.ad.manager.core;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.lge.ad.manager.R;
import com.lge.ad.manager.banner.Banner;
import com.lge.ad.manager.banner.BannerLoadListener;
import com.lge.ad.manager.listener.ConfigManagerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class AdManager {

    /**
     * Delay in milliseconds before a failed banner is loaded again: 30 × 1000 = 30 000, which is
     * 30 seconds.
     */
    private final int RETRY_LOAD_INTERVAL = 30 * 1000;


    /**
     * Compared by isLGDevice against the start of the lowercased manufacturer string.
     */
    private static final String LG_MANUFACTURER = "lg";

    private static AdManager sInstance;
    /**
     * Static, so every caller shares the one config; getInstance creates it together with the
     * instance, and both the load paths and banner ID lookup read it.
     */
    private static AdConfig sAdConfig;

    private boolean mDebug;
    private boolean mAdEnabled;
    private boolean mAutoReload;

    /**
     * Holds every banner that buildBanner has built, in build order. It stays null until the first
     * banner is built, which is how loadBannersFromServer tells a first call from a later one.
     */
    private List<Banner> mBanners;


    private AdManager() {
    }

    /**
     * Creates the config and the instance together on the first call, so loadConfig and
     * getAdConfig only work on a non-null config after getInstance has run once.
     */
    public static AdManager getInstance() {

        if (sInstance == null) {
            sAdConfig = new AdConfig();
            sInstance = new AdManager();
        }

        return sInstance;
    }


    /**
     * Both overloads only delegate to the shared AdConfig.
     */
    public void loadConfig(String serverConfig) {
        sAdConfig.loadServerConfig(serverConfig);
    }

    public void loadConfig(){
        sAdConfig.loadServerConfig();
    }



    /**
     * Uses a listener that adds nothing to the default AdListener behavior, so callers that need
     * no ad events can omit one.
     */
    public void load(final FragmentActivity context, AdLoader.Builder builder, CardView mAdContainer) {

        load(context, builder, mAdContainer, new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }


    /**
     * Checks the manufacturer once per call and passes the result on, so the private overload does
     * not read Build itself.
     */
    public void load(final FragmentActivity context, AdLoader.Builder builder, CardView mAdContainer, AdListener adListener) {

        load(context, builder, isLGDevice(), mAdContainer, adListener);
    }

    /**
     * Does nothing when ads are disabled or the device is an LG device: no request is sent and
     * adListener gets no callback. Otherwise it registers handlers for both native formats on the
     * builder, so whichever format comes back is shown, and only then builds the loader and sends
     * one request.
     */
    private void load(final FragmentActivity context, AdLoader.Builder builder, boolean isLGDevice, final CardView mAdContainer, AdListener adListener) {


        if (isEnabled() && !isLGDevice) {


            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {

                    // Inflated with no parent, because the container's addView below supplies one.
                    // Only the small layout is used here, matching the false passed for
                    // isFullBanner.
                    NativeAppInstallAdView adView = (NativeAppInstallAdView) context.getLayoutInflater().inflate(R.layout.layout_ad_app, null);
                    populateAppInstallAdView(context, appInstallAd, adView, false);
                    // A loaded ad replaces the one shown before, so repeated loads never stack ads.
                    mAdContainer.removeAllViews();
                    mAdContainer.addView(adView);
                    // The container may start hidden, so it is shown only once an ad has actually
                    // been placed in it.
                    mAdContainer.setVisibility(View.VISIBLE);

                }
            });


            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd contentAd) {

                    NativeContentAdView adView = (NativeContentAdView) context.getLayoutInflater().inflate(R.layout.layout_ad_content, null);
                    populateContentAdView(context, contentAd, adView, false);
                    mAdContainer.removeAllViews();
                    mAdContainer.addView(adView);
                    mAdContainer.setVisibility(View.VISIBLE);

                }
            });


            // The listener is attached before build because the built loader issues the request.
            // The format handlers above are set on the same builder for the same reason.
            AdLoader adLoader = builder.withAdListener(adListener).build();
            adLoader.loadAd(requestNewAd());


        }


    }

    /**
     * Requests an ad without the enabled and manufacturer checks that load applies, and lets the
     * caller choose the small or full layouts. Unlike load, it never changes the container's
     * visibility.
     */
    public void forceLoad(final Context context, AdLoader.Builder builder, final boolean isFullBanner, final CardView mAdContainer, AdListener adListener) {


        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {

                NativeAppInstallAdView adView = null;
                // isFullBanner picks the layout here and, in the populate call, whether a main
                // image or video is bound. The two must agree, because only the full layouts hold
                // those media views.
                if (isFullBanner)
                    adView = (NativeAppInstallAdView) LayoutInflater.from(context).inflate(R.layout.layout_ad_app_full, null);
                else
                    adView = (NativeAppInstallAdView) LayoutInflater.from(context).inflate(R.layout.layout_ad_app, null);
                populateAppInstallAdView(context, appInstallAd, adView, isFullBanner);
                mAdContainer.removeAllViews();
                mAdContainer.addView(adView);

            }
        });


        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd contentAd) {
                NativeContentAdView adView = null;

                if (isFullBanner)
                    adView = (NativeContentAdView) LayoutInflater.from(context).inflate(R.layout.layout_ad_content_full, null);
                else
                    adView = (NativeContentAdView) LayoutInflater.from(context).inflate(R.layout.layout_ad_content, null);
                populateContentAdView(context, contentAd, adView, isFullBanner);
                mAdContainer.removeAllViews();
                mAdContainer.addView(adView);

            }
        });


        AdLoader adLoader = builder.withAdListener(adListener).build();
        adLoader.loadAd(requestNewAd());

    }


    /**
     * Skips any ID equal to the app's own package name. Every other ID becomes a banner that is
     * registered in mBanners, starts loading and is added to the container at once, in array
     * order.
     */
    public void loadBanners(LinearLayout bannerContainer, String[] bannersIds) {

        for (String bannerID : bannersIds) {

            if (!bannerID.equals(bannerContainer.getContext().getPackageName())) {

                Banner banner = buildBanner(bannerContainer.getContext(), bannerID);
                loadBanner(banner);
                bannerContainer.addView(banner);
            }
        }
    }

    public void loadBanner(Banner banner) {

        banner.load(getBannerLoadListenerForBanner(banner));

    }

    /**
     * Builds a fresh listener for each call. Only failures act, and only if auto reload is on at
     * the moment of failure. Each failure schedules one more load after 30 seconds, so retries
     * repeat for as long as loads keep failing.
     */
    private BannerLoadListener getBannerLoadListenerForBanner(final Banner banner) {
        return new BannerLoadListener() {
            @Override
            public void onBannerLoaded() {

            }

            @Override
            public void onBannerFailedToLoad() {

                if(mAutoReload) {
                    // A Handler built without a Looper argument posts to the calling thread's
                    // Looper. The failure callback must therefore arrive on a thread that has one,
                    // such as the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadBanner(banner);
                        }
                    }, RETRY_LOAD_INTERVAL);

                }

            }
        };
    }

    public void updateBanner(Banner banner) {
        banner.update(getBannerLoadListenerForBanner(banner));
    }

    /**
     * On a first call, builds banners from config IDs. On later calls, it reuses the banners
     * already built and moves them into the given container instead of building new ones.
     */
    public void loadBannersFromServer(final LinearLayout bannerContainer) {

        if (mBanners != null) {
            for (Banner banner : mBanners) {

                // A view can have only one parent, and addView fails on a child that still has
                // one, so the banner is detached from its previous container first.
                ViewGroup viewGroup = (ViewGroup) banner.getParent();
                if (viewGroup != null)
                    viewGroup.removeView(banner);

                // A banner that has already loaded is refreshed with update; one that never loaded
                // gets a fresh load.
                if (banner.isLoaded())
                    updateBanner(banner);
                else
                    loadBanner(banner);

                bannerContainer.addView(banner);

            }
        } else {
            final Context context = bannerContainer.getContext();

            // When the server config is not loaded yet, banners are added only after its load
            // completes, so the container stays empty until then.
            if (sAdConfig.isServerConfigLoaded()) {
                String[] bannersId = getBannersIds(context);
                AdManager.this.loadBanners(bannerContainer, bannersId);

            } else {
                sAdConfig.loadServerConfig(new ConfigManagerListener() {
                    @Override
                    public void onLoadServerConfigComplete() {
                        String[] bannersId = getBannersIds(context);
                        AdManager.this.loadBanners(bannerContainer, bannersId);
                    }
                });
            }
        }


    }

    public void updateBanners() {

        if (mBanners != null) {
            for (Banner banner : mBanners) {

                updateBanner(banner);
            }
        }


    }

    /**
     * Orders config banner IDs by their integer keys, ascending: keys 3, 1, 2 give the values of
     * keys 1, 2, 3 in that order. When the config has no ID map, the default_banner_ids resource
     * array is used instead.
     */
    private String[] getBannersIds(Context context) {

        String[] bannersId;


        if (sAdConfig.getBannerIds() != null) {
            SortedSet<Integer> keys = new TreeSet<>(sAdConfig.getBannerIds().keySet());
            List<String> bannersList = new ArrayList<>();
            for (Integer key : keys) {
                bannersList.add(sAdConfig.getBannerIds().get(key));
            }
            String[] bannersDynamic = new String[bannersList.size()];
            bannersId = bannersList.toArray(bannersDynamic);

        } else
            bannersId = context.getResources().getStringArray(R.array.default_banner_ids);

        return bannersId;

    }


    public AdConfig getAdConfig() {
        return sAdConfig;
    }


    /*****************************************************************************************************************
     * MANAGER SETTINGS
     */

    public void setDebug(boolean debug) {
        this.mDebug = debug;
    }

    public void setEnable(boolean enable) {
        mAdEnabled = enable;
    }


    public boolean isEnabled() {
        return mAdEnabled;
    }


    /**
     * Every built banner is recorded so that later calls to loadBannersFromServer and
     * updateBanners can reach it.
     */
    private Banner buildBanner(Context context, String bannerID) {


        Banner banner = BannerFactory.build(context, bannerID);
        if (mBanners == null)
            mBanners = new ArrayList<>();
        mBanners.add(banner);

        return banner;

    }


    /**
     * In debug mode the request registers one fixed device ID as a test device; otherwise it
     * carries no extra settings.
     */
    private AdRequest requestNewAd() {
        AdRequest.Builder builder = new AdRequest.Builder();

        if (mDebug) {
            builder.addTestDevice("EB94B1435177A6179D78F6A2110A72FA");
        }

        return builder.build();
    }

    /**
     * Matches by prefix on the lowercased name, so any manufacturer string beginning with lg
     * counts, whatever its case.
     */
    private static boolean isLGDevice() {
        return (Build.MANUFACTURER.toLowerCase().startsWith(LG_MANUFACTURER));
    }


    /**
     * Read each time a banner load fails, so turning it off stops retries not yet scheduled. A
     * retry that is already posted still runs.
     */
    public void setAutoReload(boolean enableAutoReload) {
        mAutoReload = enableAutoReload;
    }


    /**
     * Registers each asset view with the ad view and fills it, then calls setNativeAd last so the
     * SDK sees the registered views. The call-to-action label comes from a string resource, not
     * from the ad.
     */
    public static void populateAppInstallAdView(final Context context, NativeAppInstallAd nativeAppInstallAd,
                                                NativeAppInstallAdView adView, boolean isFullBanner) {

        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));


        // Some assets are guaranteed to be in every NativeAppInstallAd.
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon()
                .getDrawable());
        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        Button callAction = ((Button) adView.getCallToActionView());
        callAction.setText(context.getResources().getString(R.string.lg_card_btn_install));

        // In landscape the button gets a fixed width from resources. The cast requires the
        // button's parent in these layouts to be a LinearLayout.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) callAction.getLayoutParams();
            params.width = (int) context.getResources().getDimension(R.dimen.lg_banner_btn_width_land);
            callAction.setLayoutParams(params);
        }


        // These assets aren't guaranteed to be in every NativeAppInstallAd, so it's important to
        // check before trying to display them.
        if (nativeAppInstallAd.getPrice() == null) {
            // INVISIBLE rather than GONE, so the layout keeps the price's space and the other
            // views do not shift.
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAppInstallAd.getPrice());
        }


        // Stars are set only when a rating exists; with none, the five star images keep what the
        // layout gives them.
        if (nativeAppInstallAd.getStarRating() != null) {

            ImageView mImgRate1 = (ImageView) adView.findViewById(R.id.ad_rate_1);
            ImageView mImgRate2 = (ImageView) adView.findViewById(R.id.ad_rate_2);
            ImageView mImgRate3 = (ImageView) adView.findViewById(R.id.ad_rate_3);
            ImageView mImgRate4 = (ImageView) adView.findViewById(R.id.ad_rate_4);
            ImageView mImgRate5 = (ImageView) adView.findViewById(R.id.ad_rate_5);

            ImageView images[] = {mImgRate1, mImgRate2, mImgRate3, mImgRate4, mImgRate5};
            configureAppRate(nativeAppInstallAd.getStarRating().floatValue(), images);

        }


        if (isFullBanner) {
            // Get the video controller for the ad. One will always be provided, even if the ad doesn't
            // have a video asset.
            VideoController vc = nativeAppInstallAd.getVideoController();


            // Get Views
            MediaView mediaView = (MediaView) adView.findViewById(R.id.appinstall_media);
            ImageView mainImageView = (ImageView) adView.findViewById(R.id.appinstall_image);

            // A video is shown through the media view. Otherwise the main image view is registered
            // and shows the first image, staying empty when the ad has no images.
            if (vc.hasVideoContent()) {
                adView.setMediaView(mediaView);
                mediaView.setVisibility(View.VISIBLE);


            } else {
                adView.setImageView(mainImageView);
                mainImageView.setVisibility(View.VISIBLE);
                List<NativeAd.Image> images = nativeAppInstallAd.getImages();

                if (images != null && images.size() > 0)
                    mainImageView.setImageDrawable(images.get(0).getDrawable());
            }
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAppInstallAd);

    }

    /**
     * Same flow as populateAppInstallAdView, but the button text is the ad's own call to action.
     * Content ads have no price, rating or video here.
     */
    public static void populateContentAdView(final Context context, NativeContentAd nativeContentAd,
                                             NativeContentAdView adView, boolean isFullBanner) {

        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        // Some assets are guaranteed to be in every NativeContentAd.
        ((TextView) adView.getHeadlineView()).setText(nativeContentAd.getHeadline());
        ((TextView) adView.getAdvertiserView()).setText(nativeContentAd.getAdvertiser());
        ((TextView) adView.getCallToActionView()).setText(nativeContentAd.getCallToAction());


        Button callAction = ((Button) adView.getCallToActionView());
        callAction.setText(nativeContentAd.getCallToAction());

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) callAction.getLayoutParams();
            params.width = (int) context.getResources().getDimension(R.dimen.lg_banner_btn_width_land);
            callAction.setLayoutParams(params);
        }

        // These assets aren't guaranteed to be in every NativeContentAd, so it's important to
        // check before trying to display them.
        NativeAd.Image logoImage = nativeContentAd.getLogo();

        // A missing logo is hidden but keeps its space; a present logo gets its drawable before it
        // is shown.
        if (logoImage == null) {
            adView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }


        // Full layouts show the ad's first image; with no images, the view is visible but empty.
        if (isFullBanner) {
            // Get Views
            ImageView mainImageView = (ImageView) adView.findViewById(R.id.appinstall_image);
            adView.setImageView(mainImageView);
            mainImageView.setVisibility(View.VISIBLE);
            List<NativeAd.Image> images = nativeContentAd.getImages();

            if (images != null && images.size() > 0)
                mainImageView.setImageDrawable(images.get(0).getDrawable());
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeContentAd);

    }


    /**
     * Fills stars from the left and stops after the first star that is not full, leaving later
     * stars as they were. With a rating of 3.8, stars 1 to 3 get star_rate_5, star 4 gets
     * star_rate_4 and star 5 is untouched. The array must hold at least five views.
     */
    public static void configureAppRate(float rate, ImageView[] images) {

        for (int j = 0; j < 5; j++) {
            boolean finish = configureRate(images[j], j, rate);
            if (!finish)
                break;
        }

    }

    /**
     * Returns true only for a full star, which tells configureAppRate to go on to the next one.
     */
    public static boolean configureRate(ImageView imgRate, int position, float rate) {
        boolean finish = false;

        // A rating of exactly 3.0 fills the third star.
        if (rate >= position + 1) {
            imgRate.setImageResource(R.drawable.star_rate_5);
            finish = true;
        } else {
            // Fractional part of the rating left for this star.
            float res = position - rate;
            // Negating position minus rate gives rate minus position; for example, rate 3.5 at
            // position 3 gives 0.5. Below 0.3 picks star_rate_2, below 0.7 star_rate_3, and
            // otherwise star_rate_4, so a rating of 0 gives star_rate_2 on the first star.
            res *= -1;

            // Sem decimal. Valor inteiro.
            if (res < 0.3) {
                imgRate.setImageResource(R.drawable.star_rate_2);
            } else if (res < 0.7) {
                // Um .5
                imgRate.setImageResource(R.drawable.star_rate_3);
            } else {
                // Um .8, por exemplo. esta entre 4 e 5. Arredonda.
                imgRate.setImageResource(R.drawable.star_rate_4);
            }


        }
        return finish;
    }


}
