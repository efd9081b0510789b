package com.lge.smartcall.core;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.lge.smartcall.Config;
import com.lge.smartcall.R;
import com.lge.smartcall.beans.JoinContactGroup;
import com.lge.smartcall.beans.JoinContactItem;
import com.lge.smartcall.controllers.BuyerController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Join suggestions (contacts alike by the chosen join conditions) and joining a group of contacts
 * into one, as the phone's contacts store does it: its raw contacts are kept together.
 */
public class ContactsJoiner {

    private static final String LOG_TAG = "ContactsJoiner";

    private final Context mContext;

    public ContactsJoiner(Context context) {
        mContext = context;
    }

    public List<JoinContactGroup> getJoinSuggestions() {
        return ContactsHandler.getJoinContacts(mContext, new BuyerController(mContext).getAllBuyers());
    }

    /**
     * Keeps every raw contact of the group's contacts together with the first one. Contacts of a
     * SIM card and groups of more than MAX_JOIN_RAW_CONTACT_COUNT raw contacts are not joined.
     * Returns the message for the user; with notify, a successful join is also broadcast.
     */
    public String joinContacts(JoinContactGroup group, boolean notify) {
        Resources res = mContext.getResources();
        List<Long> rawIds = new ArrayList<Long>();
        boolean simContact = false;

        // Raw ids are gathered in the group's order. The first raw contact of the first child
        // becomes the one every other raw contact is tied to.
        for (JoinContactItem contact : group.getChildren()) {
            Cursor cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
                    new String[] { RawContacts._ID, RawContacts.ACCOUNT_TYPE },
                    RawContacts.CONTACT_ID + " = ? AND " + RawContacts.DELETED + " = 0",
                    new String[] { String.valueOf(contact.getId()) }, null);
            // A contact can have several raw contacts, one per account. All of them count toward
            // MAX_JOIN_RAW_CONTACT_COUNT and all of them are joined.
            while (cursor.moveToNext()) {
                rawIds.add(cursor.getLong(0));
                String accountType = cursor.getString(1);
                // The account type is lowercased in the root locale, so the check does not depend
                // on the phone's language.
                if (accountType != null && accountType.toLowerCase(Locale.ROOT).contains(ContactsHandler.SIM_ACCOUNT_TYPE)) {
                    simContact = true;
                }
            }
            cursor.close();
        }

        // A single SIM raw contact anywhere in the group refuses the whole join, and nothing is
        // written.
        if (simContact) {
            return res.getString(R.string.toast_sim_contacts_couldnt_be_joined);
        }
        if (rawIds.size() > ContactsHandler.MAX_JOIN_RAW_CONTACT_COUNT) {
            return res.getString(R.string.toast_join_failed_too_many_accounts);
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Each raw contact is paired with rawIds.get(0), so n raw contacts give n-1 exceptions.
        // For example, 3 give the pairs (0,1) and (0,2); one or none give an empty batch.
        for (int i = 1; i < rawIds.size(); i++) {
            operations.add(ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
                    .withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
                    .withValue(AggregationExceptions.RAW_CONTACT_ID1, rawIds.get(0))
                    .withValue(AggregationExceptions.RAW_CONTACT_ID2, rawIds.get(i))
                    .build());
        }
        try {
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Join failed: " + e);
            return res.getString(R.string.toast_contacts_couldnt_be_joined);
        }

        if (notify) {
            mContext.sendBroadcast(new Intent(Config.CONTACTS_CHANGED_INTENT));
        }
        return res.getString(R.string.toast_contacts_joined_successfully);
    }
}
