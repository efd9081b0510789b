/*
 * Caches, for the whole process, two maps loaded from SmartCallProvider: phone id to buyer id, and
 * buyer id to Buyer. It binds TextViews to a phone or buyer id and redraws them with a SIM-themed
 * background, the buyer's name as tag, and a visibility. Redraws happen on binding, after each map
 * reload, and after a SIM switch broadcast. attach and detach count users: the first attach
 * registers the content observers and the broadcast receiver, and the last detach removes them. A
 * provider change goes observer, handler message, delayed runnable, then AsyncTask reload off the
 * main thread; the whole map is swapped in, and onPostExecute redraws the bound views on the main
 * thread.
 */
package com.lge.smartcall.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lge.smartcall.providers.SmartCallProvider;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class SmartCallDataCache {
    public static final String LOG_TAG = "SmartCallDataCache";

    /**
     * Both lookup maps are replaced whole by the background loads rather than edited; volatile
     * lets the main thread see each new map once it is published.
     */
    private volatile Map<Long,Buyer> buyer_id2buyer = new HashMap<>();
    private volatile Map<Long,Long> phone_id2buyer_id = new HashMap<>();
    /**
     * Weak keys let a view drop out once nothing else references it, so bound views need no
     * explicit unbinding; each map is also the lock for its redraw loop.
     */
    private volatile Map<TextView,Long> phoneBindMap = new WeakHashMap<>();
    private volatile Map<TextView,Long> buyerBindMap = new WeakHashMap<>();
    private SmartCallContentObserver contactsObserver,  buyerObserver;
    private Context mContext;

    private IntentFilter mSimSwitchFilter;
    private SimSwitchReceiver mSimSwitchReceiver;
    /**
     * Static count of attach calls not yet matched by detach; listeners stay registered while it
     * is above zero.
     */
    private static int count = 0;

    private static SmartCallDataCache instance = null;

    /**
     * The first call builds the cache and starts both loads; later calls return the same instance
     * whatever context they pass. Its handlers are created on the calling thread, which must have
     * a Looper.
     */
    public static SmartCallDataCache getInstance(Context context) {
        if (instance == null) {
            instance = new SmartCallDataCache(context);
            instance.refreshAll();
        }
        return instance;
    }

    private SmartCallDataCache(Context context) {
        // The application context keeps the long-lived singleton from holding an activity.
        mContext = context.getApplicationContext();
        mSimSwitchFilter = new IntentFilter();
        mSimSwitchReceiver = new SimSwitchReceiver();

        mSimSwitchFilter.addAction("android.intent.action.DUAL_SIM_SWITCHING_KEY_PRESSED");
        mSimSwitchFilter.addAction("qualcomm.intent.action.ACTION_DEFAULT_SUBSCRIPTION_CHANGED");
        mSimSwitchFilter.addAction("com.lge.android.intent.action.DUAL_SIM_SWITCHING_KEY_PRESSED");
        // Each observer gets its own handler, whose thread runs both the observer's onChange and
        // the delayed reload.
        contactsObserver = new SmartCallContentObserver(new ContactsHandler(this));
        buyerObserver = new SmartCallContentObserver(new BuyersHandler(this));
    }

    public void attach() {
        Log.i(LOG_TAG, "attach");
        // Only the first attach registers; later ones just count, so each attach needs exactly one
        // matching detach.
        if (count == 0) {
            Log.i(LOG_TAG, "initializing listeners/observers");
            mContext.registerReceiver(mSimSwitchReceiver, mSimSwitchFilter);
            mContext.getContentResolver().registerContentObserver(SmartCallProvider.ContactModel.CONTENT_URI, true, contactsObserver);
            mContext.getContentResolver().registerContentObserver(SmartCallProvider.BuyerModel.CONTENT_URI, true, buyerObserver);
        }
        count++;
    }

    public void detach() {
        Log.i(LOG_TAG, "detach");
        count--;
        // Listeners are removed when the count drops to zero; unregisterReceiver throws if the
        // receiver is not registered, so detach should only follow a matching attach.
        if (count <= 0) {
            Log.i(LOG_TAG, "removing listeners/observers");
            mContext.getContentResolver().unregisterContentObserver(contactsObserver);
            mContext.getContentResolver().unregisterContentObserver(buyerObserver);
            mContext.unregisterReceiver(mSimSwitchReceiver);
        }
    }

    protected static class ContactsHandler extends Handler {
        private final WeakReference<SmartCallDataCache> target;
        ContactsHandler(SmartCallDataCache target) {
            this.target = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(LOG_TAG, "Change on SmartCall contacts database");
            // Through the weak reference, the change is ignored if the cache has been collected.
            final SmartCallDataCache dataCache = target.get();
            if (dataCache != null) {
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        dataCache.refreshContacts();
                    }
                };
                handler.removeCallbacks(runnable);
                // Contacts reload 300 ms after the change notice, scheduled on this handler's
                // thread; the query itself runs in an AsyncTask.
                handler.postDelayed(runnable, 300);
            }
        }
    }

    private static class BuyersHandler extends Handler {
        private final WeakReference<SmartCallDataCache> mTarget;

        BuyersHandler(SmartCallDataCache target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.i(LOG_TAG, "Change on SmartCall Buyers database");
            final SmartCallDataCache dataCache = mTarget.get();
            if (dataCache != null) {
                Handler handler = new Handler();

                Runnable runnable = new Runnable() {
                    public void run() {
                        dataCache.refreshBuyers();
                    }
                };
                handler.removeCallbacks(runnable);
                // Buyers reload 500 ms after the change notice.
                handler.postDelayed(runnable, 500);
            }
        }
    }

    private class SmartCallContentObserver extends ContentObserver {
        public static final String LOG_TAG = "ContactsContentObserver";
        private Handler mHandler;

        public SmartCallContentObserver(Handler handler) {
            super(handler);
            mHandler = handler;
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Does not ask for change notifications this observer caused itself.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.i(LOG_TAG, "onChange");
            // The message only wakes the handler; its contents are never read.
            Message msg = new Message();
            msg.obj = "emptymessage";
            mHandler.sendMessage(msg);
        }
    }

    private void refreshContacts() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String[] projection = {
                        "phone_number_id",
                        "buyer_id",
                };

                Cursor c = mContext.getContentResolver().query(SmartCallProvider.ContactModel.CONTENT_URI, projection, null, null, null);

                // The new map is filled first and published whole, so lookups during a refresh
                // see the old map.
                Map<Long,Long> map = new HashMap<>();
                if (c != null) {
                    while (c.moveToNext()) {
                        // A row with a null buyer_id maps to null, so getBuyer returns null for
                        // that phone. A null cursor publishes an empty map, which hides every
                        // phone-bound view on the next redraw.
                        map.put(c.getLong(0), c.isNull(1) ? null : c.getLong(1));
                    }
                    c.close();
                }
                // Published before onPostExecute, so the main-thread redraw reads the new map.
                phone_id2buyer_id = map;
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // Both kinds of views are redrawn, since phone-bound views depend on both maps.
                updatePhoneBinds();
                updateBuyerBinds();
            }
        };
        task.execute();
    }

    private void refreshBuyers() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String[] projection = {
                        "buyer_id",
                        "buyer_name",
                        "buyer_code",
                };

                Cursor c = mContext.getContentResolver().query(SmartCallProvider.BuyerModel.CONTENT_URI, projection, null, null, null);
                Map<Long,Buyer> map = new HashMap<>();

                if (c != null) {
                    while (c.moveToNext()) {
                        // buyer_code is split on commas, so "a,b" becomes ["a", "b"]; the last
                        // Buyer argument is left empty.
                        map.put(c.getLong(0), new Buyer(c.getLong(0), c.getString(1), Arrays.asList(c.getString(2).split(",")),""));
                    }
                    c.close();
                }
                buyer_id2buyer = map;
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                updatePhoneBinds();
                updateBuyerBinds();
            }
        };
        task.execute();
    }

    private void refreshAll() {
        // Two independent loads; bound views are redrawn after each one finishes, so a phone-bound
        // view can stay GONE until both maps are in.
        refreshContacts();
        refreshBuyers();
    }

    private void updateBuyerBinds() {
        synchronized(buyerBindMap) {
            for(TextView buyerSimInfo: buyerBindMap.keySet()) {
                // Unboxed; values are put as long, so never null.
                long buyerId = buyerBindMap.get(buyerSimInfo);
                Buyer buyer = buyer_id2buyer.get(buyerId);

                if(buyer != null) {
                    // The slot is searched from the buyer's codes on each redraw, so a SIM switch
                    // changes the look without a reload.
                    int slot = SIMReader.search4slot(buyer.getCode(), mContext);
                    SIMReader.setSimThemeBackground(mContext, slot, buyerSimInfo, buyer.getName());
                    buyerSimInfo.setTag(buyer.getName());
                    buyerSimInfo.setVisibility(View.VISIBLE);
                    buyerSimInfo.invalidate();
                } else {
                    // Hidden while the buyer is unknown or not yet loaded.
                    buyerSimInfo.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updatePhoneBinds() {
        synchronized(phoneBindMap) {
            for(TextView contactSimInfo: phoneBindMap.keySet()) {
                Long phoneId = phoneBindMap.get(contactSimInfo);
                Buyer buyer = getBuyer(phoneId);

                if(buyer != null) {
                    int slot = SIMReader.search4slot(buyer.getCode(), mContext);
                    SIMReader.setSimThemeBackground(mContext, slot, contactSimInfo, buyer.getName());
                    contactSimInfo.setTag(buyer.getName());
                    contactSimInfo.setVisibility(View.VISIBLE);
                    contactSimInfo.invalidate();
                } else {
                    contactSimInfo.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Two-step lookup: null when the phone id is unknown, has no buyer, or that buyer is not
     * loaded yet.
     */
    public Buyer getBuyer(long phoneId) {
        Long bid = phone_id2buyer_id.get(phoneId);

        if(bid == null) {
            return null;
        }

        return buyer_id2buyer.get(bid);
    }

    /**
     * null for an unknown id or before the buyer load finishes.
     */
    public Buyer getBuyerById(long buyerId) {
        return buyer_id2buyer.get(buyerId);
    }

    /**
     * Registers the view for later refreshes and draws it now with whatever data is already
     * cached. Views stay in the map only while something else still holds them.
     */
    public void bindBuyer2TextView(long buyerId, TextView simInfo) {
        synchronized(buyerBindMap) {
            // Binding a view again replaces its id.
            buyerBindMap.put(simInfo, buyerId);
        }
        Buyer buyer = buyer_id2buyer.get(buyerId);

        if(buyer != null) {
            int slot = SIMReader.search4slot(buyer.getCode(), mContext);
            SIMReader.setSimThemeBackground(mContext, slot, simInfo, buyer.getName());
            simInfo.setTag(buyer.getName());
            simInfo.setVisibility(View.VISIBLE);
            simInfo.invalidate();
        } else {
            simInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Works like bindBuyer2TextView but by phone id; the view stays GONE until both maps link the
     * phone to a loaded buyer.
     */
    public void bindPhone2TextView(long phoneId, TextView contactSimInfo) {
        synchronized(phoneBindMap) {
            phoneBindMap.put(contactSimInfo, phoneId);
        }
        Buyer buyer = getBuyer(phoneId);

        if(buyer != null) {
            int slot = SIMReader.search4slot(buyer.getCode(), mContext);
            SIMReader.setSimThemeBackground(mContext, slot, contactSimInfo, buyer.getName());
            contactSimInfo.setTag(buyer.getName());
            contactSimInfo.setVisibility(View.VISIBLE);
            contactSimInfo.invalidate();
        } else {
            contactSimInfo.setVisibility(View.GONE);
        }

    }

    /**
     * On any of the three switch actions, redraws every bound view 500 ms later from the cached
     * maps without reloading them. The receiver is registered without a handler, so onReceive runs
     * on the main thread, which the new Handler uses.
     */
    class SimSwitchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "Sim Switch event received");
            Handler handler = new Handler();

            Runnable runnable = new Runnable() {
                public void run() {
                    updatePhoneBinds();
                    updateBuyerBinds();
                }
            };
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 500);

        }
    }
}
