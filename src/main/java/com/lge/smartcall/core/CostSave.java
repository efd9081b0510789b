package com.lge.smartcall.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.lge.smartcall.Config;

/**
 * Cost save: phones whose contacts store has a "cost_save" column keep, per contact, the serial
 * of the SIM that contact is assigned to. This reads that assignment.
 */
public class CostSave {
    private static final String LOG_TAG = "CostSave";
    private static final String COST_SAVE_COLUMN = "cost_save";

    private CostSave() {
    }

    /**
     * True when the contacts store has the cost_save column. The answer is probed once and kept
     * in the preferences.
     */
    public static boolean isCostsaveSupported(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Checking contains first also returns a stored false, so the store is probed at most
        // once.
        if (prefs.contains(Config.COSTSAVE_SUPPORTED_PREFERENCE_KEY)) {
            return prefs.getBoolean(Config.COSTSAVE_SUPPORTED_PREFERENCE_KEY, false);
        }

        boolean supported;
        try {
            // The selection _ID < 0 matches no row. The query only tests whether the projection
            // with cost_save is accepted; a store without that column throws.
            Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                    new String[] { Phone._ID, COST_SAVE_COLUMN }, Phone._ID + " < 0", null, null);
            // No contacts store to ask: not known yet, so nothing is kept.
            if (cursor == null) {
                return false;
            }
            cursor.close();
            supported = true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "No cost save column: " + e.getMessage());
            // Any exception counts as unsupported and is kept, so the probe is not repeated.
            supported = false;
        }
        prefs.edit().putBoolean(Config.COSTSAVE_SUPPORTED_PREFERENCE_KEY, supported).apply();
        return supported;
    }

    /**
     * Assigning a SIM to a contact only means something while two SIMs are active.
     */
    public static boolean isCostsaveEnabled(Context context) {
        return SIMReader.getNumberOfActiveSlots() > 1;
    }

    /**
     * Returns the slot of the SIM assigned to the contact, or -1 when it has none.
     */
    public static int getAssignedSim(Context context, ContactInfo contact) {
        // The checks run in this order and stop at the first that fails. isCostsaveSupported may
        // query the contacts store the first time.
        if (contact == null || contact.getCostSaveValue() == null
                || !isCostsaveSupported(context) || !isCostsaveEnabled(context)) {
            return -1;
        }
        return SIMReader.serial2sim(contact.getCostSaveValue(), context);
    }
}
