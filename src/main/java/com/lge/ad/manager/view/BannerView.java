/*
 * Fragment that shows ad banners supplied by AdManager, with a progress overlay and a no-network
 * message with a retry button. onCreateView must run first, because it binds the container views
 * and installs the listeners that every later step relies on. Each load request goes through
 * load(), which waits briefly, checks connectivity, and then either shows the no-network message
 * or clears the container and hands it to AdManager. The retry button and the layout listener both
 * feed back into that path or into update().
 */
package com.lge.ad.manager.view;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lge.ad.manager.R;
import com.lge.ad.manager.core.AdManager;
import com.lge.ad.manager.util.Utils;

public class BannerView extends Fragment {

    /**
     * Milliseconds, as Handler.postDelayed expects; a retry waits this long and then load() adds
     * its own 500 ms, so the network check runs about 1500 ms after the tap.
     */
    private static final int DELAY_TO_REFRESH = 1000;
    private static final int DELAY_TO_VIEW_RENDER = 500;

    /**
     * Created on the first getInstance call and then returned to every later caller, so all
     * callers share one fragment and its field state.
     */
    private static BannerView sInstance;
    private LinearLayout mBannersContainer;
    private FrameLayout mProgressContainer;
    private RelativeLayout mNoNetworkMessage;
    private Button mTryAgain;
    /**
     * A null value selects AdManager's server path in load(); only the two loadBanners overloads
     * assign it.
     */
    private String[] mBannersIds;

    /**
     * Last known right edge of the banner container, recorded at each layout; 0 before the first.
     */
    private int mRight = 0;

    public static BannerView getInstance() {
        if (sInstance == null) {
            sInstance = new BannerView();
        }
        return sInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        View rootView = inflater.inflate(R.layout.store_layout, container, false);

        mBannersContainer = (LinearLayout) rootView.findViewById(R.id.ll_banners_container);
        mProgressContainer = (FrameLayout) rootView.findViewById(R.id.progress_container);
        mNoNetworkMessage = (RelativeLayout) rootView.findViewById(R.id.message_container);
        mTryAgain = (Button) rootView.findViewById(R.id.try_again);

        mBannersContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A zero mRight marks the first layout, so nothing is refreshed then; a later
                // change in the right edge, for example 720 to 1280, calls update() so AdManager
                // can re-lay the banners.
                if (mRight != 0 && mRight != right) {
                    update();
                }
                mRight = right;

                // A positive bottom means the container has been laid out with some height, so the
                // progress overlay is hidden.
                if (bottom > 0) {
                    mProgressContainer.setVisibility(View.GONE);
                }
            }
        });
        mTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryAgain();
            }
        });
        return rootView;
    }

    /**
     * Call this method to load banners from a string array resource
     *
     * @param arrayBannerId id of the string array resource holding the banner ids
     * @throws android.content.res.Resources.NotFoundException
     */
    public void loadBanners(int arrayBannerId) throws Resources.NotFoundException {
        // Dereferences the container, so this throws if called before onCreateView has bound the
        // views.
        Context context = mBannersContainer.getContext();
        mBannersIds = context.getResources().getStringArray(arrayBannerId);
        load();
    }

    public void loadBanners(String[] bannersIds) {
        mBannersIds = bannersIds;
        load();
    }

    public void loadBannersFromServer() {
        load();
    }

    private void load() {
        // Delay in order to view render properly
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Show progress bar only if no banner is being shown
                if (mBannersContainer.getChildCount() == 0 && mProgressContainer.getVisibility() != View.VISIBLE) {
                    mProgressContainer.setVisibility(View.VISIBLE);
                }

                // A null activity means the fragment is detached; that case takes the same branch
                // as having no connection.
                if (getActivity() == null || !Utils.hasInternetConnection(getActivity())) {
                    mProgressContainer.setVisibility(View.GONE);
                    mNoNetworkMessage.setVisibility(View.VISIBLE);
                } else {
                    // Old banners are removed before AdManager adds new ones, so a reload replaces
                    // the banners instead of stacking them.
                    mBannersContainer.removeAllViews();
                    mNoNetworkMessage.setVisibility(View.GONE);

                    if (mBannersIds == null) {
                        // Use normal method to load banners
                        AdManager.getInstance().loadBannersFromServer(mBannersContainer);
                    } else {
                        AdManager.getInstance().loadBanners(mBannersContainer, mBannersIds);
                    }
                }
            }
        }, DELAY_TO_VIEW_RENDER);
    }

    private void tryAgain() {
        // The message is hidden and the progress overlay shown at once, so the user sees a
        // response during the delay before load() runs.
        mNoNetworkMessage.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, DELAY_TO_REFRESH);
    }

    public void update() {
        AdManager.getInstance().updateBanners();
    }

    public void setAutoReload(boolean active) {
        AdManager.getInstance().setAutoReload(active);
    }
}
