/*
 * Keeps a mapping between SIM slots and buyers in the default shared preferences.
 * saveSlotsSubscriptions reads each slot's SIM code through SIMReader, looks up the matching buyer
 * and stores its id under a per-slot key, or 0 when none matches. loadSlotsSubscriptions reads
 * those keys back into a map from buyer id to slot index, which getSimSlotByBuyerId then queries.
 */
package com.lge.smartcall.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.SIMReader;

import java.util.HashMap;
import java.util.Map;

public class SimDataController
{
    public static Map<Long, Integer> loadSlotsSubscriptions(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<Long, Integer> subscriptionMap = new HashMap<>();
        int slotsNumber = SIMReader.getNumberOfSlots();

        for (int i = 0; i < slotsNumber; i++) {
            // Slot 0 reads the key "sim01_mncmcc"; a stored 0, or no stored value, means no buyer
            // for that slot.
            Long buyerId = sharedPreferences.getLong("sim" + i + "1" + "_mncmcc", 0);

            if (buyerId == 0) {
                continue;
            }
            // If two slots hold the same buyer, the higher slot index overwrites the lower one in
            // the map.
            subscriptionMap.put(buyerId, i);
        }
        return subscriptionMap;
    }

    public static void saveSlotsSubscriptions(Context context)
    {
        BuyerController buyerController = new BuyerController(context);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int slotsNumber = SIMReader.getNumberOfSlots();

        for (int i = 0; i < slotsNumber; i++) {
            String simCode = SIMReader.getSimCode(i);

            // A slot without a SIM code leaves its key untouched, so any value stored for it
            // before stays in place.
            if (TextUtils.isEmpty(simCode)) {
                continue;
            }
            Buyer buyer = buyerController.getBuyerByCode(simCode);
            if (buyer != null) {
                sharedPreferences.edit().putLong("sim" + i + "1" + "_mncmcc", buyer.getBid()).commit();
            }
            else {
                sharedPreferences.edit().putLong("sim" + i + "1" + "_mncmcc", 0).commit();
            }
        }
    }

    public static Integer getSimSlotByBuyerId(Long buyerId, Map<Long, Integer> subscriptionMap)
    {
        // Returns -1 when the buyer is not mapped to any slot.
        return (!subscriptionMap.isEmpty() && subscriptionMap.containsKey(buyerId)) ? subscriptionMap.get(buyerId) : Integer.valueOf(-1);
    }
}
