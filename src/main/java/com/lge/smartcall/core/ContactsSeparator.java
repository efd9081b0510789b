/*
 * Lists joined contacts as separation suggestions and splits one group apart by writing
 * keep-separate aggregation exceptions to the contacts provider. getSeparateSuggestions collects
 * the joined entries through ContactsHandler and queries them into groups. separateContact takes
 * such a group and writes one exception for each pair of its children's raw contacts, all in a
 * single batch.
 */
package com.lge.smartcall.core;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.util.Log;

import com.lge.smartcall.beans.JoinContactGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Separate suggestions (the contacts the user joined) and separating one: its raw contacts are
 * kept apart, as the phone's contacts store does it.
 */
public class ContactsSeparator {

    private static final String LOG_TAG = "ContactsSeparator";

    private final Context mContext;

    public ContactsSeparator(Context context) {
        mContext = context;
    }

    public List<JoinContactGroup> getSeparateSuggestions() {
        List<Set<Long>> joined = ContactsHandler.findAllEntries(mContext);
        // Pruning runs before uniqueSet, so the query works on the list as
        // removeDeletedContactsList leaves it.
        ContactsHandler.removeDeletedContactsList(mContext, joined);
        return ContactsHandler.runFastQuery(mContext, ContactsHandler.uniqueSet(joined));
    }

    /**
     * Keeps every two raw contacts of the group apart; false when that could not be written.
     */
    public boolean separateContact(JoinContactGroup group) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Each unordered pair is written once because j starts after i: three children give the
        // pairs (0,1), (0,2) and (1,2), so n children give n(n-1)/2 operations.
        for (int i = 0; i < group.getChildren().size(); i++) {
            for (int j = i + 1; j < group.getChildren().size(); j++) {
                operations.add(ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
                        .withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_SEPARATE)
                        .withValue(AggregationExceptions.RAW_CONTACT_ID1, group.getChildren().get(i).getRawId())
                        .withValue(AggregationExceptions.RAW_CONTACT_ID2, group.getChildren().get(j).getRawId())
                        .build());
            }
        }
        try {
            // Every pair goes in one applyBatch call; any exception is logged and reported as
            // false.
            mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Separation failed: " + e);
            return false;
        }
    }
}
