/*
 * Asks the system contacts provider whether a phone number matches any stored contact.
 */
package com.lge.smartcall.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactHelper {
	public static boolean isContact = false;

	/**
	 * Lookup given number from system contact Database
	 * @param context
	 * @param number
	 * @return
	 */
	public static boolean contactExists(Context context, String number) {
		// Uri.encode keeps characters such as '+' or '#' in the number from breaking the filter
		// path.
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cur = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
		try {
			// Any matching row counts as a contact, and the finally block closes the cursor on
			// both returns.
			if (cur.moveToFirst()) {
				return true;
			} else {
				return false;
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	}
}
