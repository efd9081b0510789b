/*
 * Shows the store screen: the shared BannerView fragment is asked to load banners from the server
 * and is added into the main container in onCreate. Banner auto-reload is on only between onStart
 * and onStop, the view is refreshed when the orientation changes, and the action bar's up button
 * closes the screen.
 */
package com.lge.smartcall.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.lge.ad.manager.view.BannerView;
import com.lge.smartcall.Globals;
import com.lge.smartcall.R;
import com.lge.smartcall.application.MainApplication;
import com.lge.smartcall.utils.Utils;

public class StoreActivity extends Activity
{
    /**
     * Taken from BannerView.getInstance(), so the same fragment instance may serve other screens
     * too.
     */
    private BannerView mBannersView;
    private FragmentTransaction mTransaction;
    /**
     * The last orientation seen, so update runs only on a real change and not on other
     * configuration changes.
     */
    private int mOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_store);

        MainApplication.getInstance().getAnalyticsTracker().trackScreenView("Store");

        Utils.setStatusBarColor(getWindow());

        mBannersView = BannerView.getInstance();
        mBannersView.loadBannersFromServer();

        FragmentManager fragMan = this.getFragmentManager();
        this.mTransaction = fragMan.beginTransaction();
        this.mTransaction.add(R.id.main_container, this.mBannersView);
        this.mTransaction.commit();

        mOrientation = this.getResources().getConfiguration().orientation;

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            actionBar.setElevation(Globals.ACTION_BAR_ELEVATION);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Pairs with onStop, which turns auto-reload off so banners are not reloaded while the
        // screen is hidden.
        mBannersView.setAutoReload(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (this.mOrientation != newConfig.orientation)
        {
            this.mOrientation = newConfig.orientation;
            this.mBannersView.update();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Up simply finishes, returning to whatever screen is below in the back stack.
                this.finish();
                result = true;
                break;
            }
            default:
            {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mBannersView.setAutoReload(false);
    }
}
