/*
 * Tests StoreActivity's banner list. open launches the screen, settles and returns the banner
 * container. shown renders each banner as its app name, or "google" for a GoogleBanner, and adds "
 * (hidden)" when the banner is not visible. Tests cover the served configuration and its filled-in
 * store details, the default banners when no configuration is served, the no-network message and
 * retry, and the ad reload on a configuration change.
 */
package com.lge.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.ad.manager.banner.Banner;
import com.lge.ad.manager.banner.GoogleBanner;
import com.lge.smartcall.AppHost;
import com.lge.smartcall.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Store: banners from the version-manager and store stand-ins (stubs/standin/admanager.json,
 * store_apps.csv) and the Google ads stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    private Application app;
    private StoreActivity store;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start(null);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private ViewGroup open() {
        store = AppHost.launch(StoreActivity.class, new Intent(app, StoreActivity.class));
        AppHost.settle();
        return (ViewGroup) store.findViewById(R.id.ll_banners_container);
    }

    /**
     * Every child is cast to Banner, so a container child of any other type fails the test.
     */
    private static String shown(ViewGroup banners) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < banners.getChildCount(); i++) {
            Banner banner = (Banner) banners.getChildAt(i);
            // A hidden banner whose name view is empty renders as " (hidden)".
            text.append(banner instanceof GoogleBanner ? "google" : ((TextView) banner.findViewById(R.id.tv_app_name)).getText())
                    .append(banner.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        }
        return text.toString();
    }

    @Test
    public void bannersComeFromTheServedConfigInKeyOrderFilledFromTheirStorePages() {
        ViewGroup banners = open();
        // Keys 1, 2 (this app: skipped), 3, 4, 10; the recipes page has no review count.
        assertEquals("Weather\n (hidden)\nNotes\ngoogle\n", shown(banners));

        View notes = banners.getChildAt(2);
        // The review count keeps its formatting from the store page, and the fourth and fifth star
        // images are checked by the drawable resource each was created from.
        assertEquals("(12.873)", ((TextView) notes.findViewById(R.id.tv_app_review)).getText().toString());
        assertEquals(R.drawable.star_rate_5, shadowOf(((ImageView) notes.findViewById(R.id.img_rate_4)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.star_rate_3, shadowOf(((ImageView) notes.findViewById(R.id.img_rate_5)).getDrawable()).getCreatedFromResId());
        assertNotNull(shadowOf(((ImageView) notes.findViewById(R.id.img_app_icon)).getDrawable()));
        TextView headline = (TextView) banners.getChildAt(3).findViewById(R.id.appinstall_headline);
        assertTrue(headline.getText().toString().contains("ca-app-pub-3940256099942544/2247696110"));

        // Clicking a banner starts a VIEW intent on the app's store page. Robolectric records the
        // intent instead of opening it.
        notes.performClick();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.notes", link.getDataString());
    }

    @Test
    public void withoutAServedConfigTheDefaultBannersShow() {
        // Pointing the config URL at a path that is not served makes the screen fall back to its
        // default banners, in a different order. The property is set before open, so the launch
        // reads it.
        System.setProperty("admanager.config.url", AppHost.store.getConfigUrl().replace("/version", "/missing"));
        assertEquals("Notes\nWeather\ngoogle\n", shown(open()));
    }

    @Test
    public void withoutNetworkItSaysSoAndTriesAgain() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored. Clearing it makes the screen show its
        // message and add no banners.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ViewGroup banners = open();
        assertEquals(View.VISIBLE, store.findViewById(R.id.message_container).getVisibility());
        assertEquals(0, banners.getChildCount());

        // After the network returns, Try again hides the message and loads the same banners as a
        // normal launch.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        store.findViewById(R.id.try_again).performClick();
        AppHost.settle();
        assertEquals(View.GONE, store.findViewById(R.id.message_container).getVisibility());
        assertEquals("Weather\n (hidden)\nNotes\ngoogle\n", shown(banners));
    }

    @Test
    public void aRotationReloadsTheGoogleAdInPlaceOfTheOldOne() {
        ViewGroup banners = open();
        // The configuration is copied and only the orientation is changed. onConfigurationChanged
        // is called directly, without recreating the activity.
        Configuration landscape = new Configuration(store.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        store.onConfigurationChanged(landscape);
        AppHost.settle();
        // The ad card holds exactly one child afterwards, so the reloaded ad replaced the old one
        // instead of being added next to it.
        assertEquals(1, ((ViewGroup) banners.getChildAt(3).findViewById(R.id.card_view_ad)).getChildCount());
    }
}
