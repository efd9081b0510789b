/*
 * Keeps a local table at SmartCallProvider.ContactModel.CONTENT_URI that links phone numbers to
 * buyers. Each row holds contact_id, phone_number_id (the pid) and an optional buyer_id. Reads go
 * through cursorToContact, which fills only those three fields. syncWithContactsProvider compares
 * a cursor from the device's contacts with a cursor over the local table. It inserts numbers that
 * are new, deletes rows whose number is gone and returns the merged list with formatted numbers.
 * update and delete find rows by phone_number_id.
 */
package com.lge.smartcall.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.lge.smartcall.core.Contact;
import com.lge.smartcall.providers.SmartCallProvider;

import java.util.ArrayList;
import java.util.List;

public class ContactsController {

	private Context mContext;

	public ContactsController(Context context) {
		mContext = context;
	}

	/**
	 * Matches the provider's _id row key. A null cursor or no match gives null, and the cursor is
	 * closed only when it exists and is still open.
	 */
	public Contact getContactById(long id) {

		Contact resultContact = null;
		Cursor cursor = null;

		try {
			// Query the database
			cursor = mContext.getContentResolver().query(
					SmartCallProvider.ContactModel.CONTENT_URI, null, "_id=?",
					new String[] { String.valueOf(id) }, null);

			if (cursor != null && cursor.moveToFirst()) {
				resultContact = cursorToContact(cursor);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return resultContact;
	}

	/**
	 * A contact_id can appear on several rows, one per number, and only the first row returned is
	 * used.
	 */
	public Contact getContactByContactId(long contactId) {

		Contact resultContact = null;
		Cursor cursor = null;

		try {
			// Query the database
			cursor = mContext.getContentResolver().query(
					SmartCallProvider.ContactModel.CONTENT_URI, null,
					"contact_id=?",
					new String[] { String.valueOf(contactId) }, null);

			if (cursor != null && cursor.moveToFirst()) {
				resultContact = cursorToContact(cursor);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return resultContact;
	}

	public Contact getContactByPhoneNumberId(long phoneNumberId) {

		Contact resultContact = null;
		Cursor cursor = null;

		try {
			cursor = mContext.getContentResolver().query(
					SmartCallProvider.ContactModel.CONTENT_URI, null,
					"phone_number_id=?",
					new String[] { String.valueOf(phoneNumberId) }, null);

			if (cursor != null && cursor.moveToFirst()) {
				resultContact = cursorToContact(cursor);
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return resultContact;
	}

	/**
	 * Returns every row that shares the contact_id of the given number's row, including that row.
	 * For example, if contact 7 has pids 10 and 11, passing 10 returns both. An unknown pid gives
	 * an empty list.
	 */
	public List<Contact> getSimblingNumbersByPid(long phoneNumberId) {

		Contact contact = getContactByPhoneNumberId(phoneNumberId);

		List<Contact> list;

		if (contact != null) {

			list = new ArrayList<Contact>();

			Cursor cursor = null;

			try {
				// Query the database
				cursor = mContext.getContentResolver().query(
						SmartCallProvider.ContactModel.CONTENT_URI,
						null,
						"contact_id=?",
						new String[] { String
								.valueOf(contact.getContactId()) }, null);

				if (cursor != null) {
					// The cursor starts before the first row, so moveToNext visits every row, and
					// none when the result is empty.
					while (cursor.moveToNext()) {
						list.add(cursorToContact(cursor));
					}
				}

			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} else {
			list = new ArrayList<Contact>();
		}

		return list;
	}

	/**
	 * Rows whose buyer_id is NULL never match "buyer_id=?", so unassigned numbers are not returned
	 * here.
	 */
	public List<Contact> getContactsByBuyer(long buyerId) {

		List<Contact> resultListContacts = new ArrayList<Contact>();
		Cursor cursor = null;

		try {

			// Query the database
			cursor = mContext
					.getContentResolver()
					.query(SmartCallProvider.ContactModel.CONTENT_URI, null,
							"buyer_id=?",
							new String[] { String.valueOf(buyerId) }, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					resultListContacts.add(cursorToContact(cursor));
				}
			}

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return resultListContacts;
	}

	public List<Contact> getAllContacts() {

		Cursor cursor = null;

		try {
			// Query the database
			cursor = mContext.getContentResolver().query(
					SmartCallProvider.ContactModel.CONTENT_URI, null, null,
					null, null);

			List<Contact> resultListContacts = new ArrayList<Contact>();

			if (cursor != null) {
				while (cursor.moveToNext()) {
					resultListContacts.add(cursorToContact(cursor));
				}
			}

			// The return inside try still runs the finally block, which closes the cursor.
			return resultListContacts;

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Both cursors must be sorted in the same order on their join columns: column 1 of
	 * contactsCursor and phone_number_id of smartcallCursor. The code reads column 0 of
	 * contactsCursor as the contact id, column 1 as the phone number id and column 2 as the
	 * number. The returned list holds the BOTH and LEFT entries but no RIGHT entries.
	 */
	public List<Contact> syncWithContactsProvider(Cursor contactsCursor,
			Cursor smartcallCursor) {

		CursorJoiner joiner = new CursorJoiner(contactsCursor,
				new String[] { contactsCursor.getColumnName(1) },
				smartcallCursor, new String[] { "phone_number_id" });

		List<Contact> allContacts = new ArrayList<Contact>();
		List<Contact> insertList = new ArrayList<Contact>();
		
		for (CursorJoiner.Result joinerResult : joiner) {
			switch (joinerResult) {
			// A number found on both sides keeps its stored buyer_id and causes no write.
			case BOTH:

				Contact contact = new Contact();
				contact.setPhoneNumber(contactsCursor.getString(2));
				contact.setPid(contactsCursor.getLong(1));
				contact.setContactId(contactsCursor.getLong(0));
				contact.setBuyerId(smartcallCursor.isNull(smartcallCursor.getColumnIndex("buyer_id")) ? null
						: smartcallCursor.getLong(smartcallCursor.getColumnIndex("buyer_id")));

				String contactNumber = contactsCursor.getString(2);
				// Turns keypad letters into digits and then strips separators. For example,
				// "1-800-FLOWERS" becomes "18003569377".
				contactNumber = PhoneNumberUtils.stripSeparators(
						PhoneNumberUtils.convertKeypadLettersToDigits(contactNumber)
						);

				contact.setFormattedNumber(contactNumber);

				allContacts.add(contact);

				break;
				
			// A number that is not yet in the local table gets a null buyer and is queued for
			// insertion.
			case LEFT:

				contact = new Contact();
				contact.setPhoneNumber(contactsCursor.getString(2));
				contact.setPid(contactsCursor.getLong(1));
				contact.setContactId(contactsCursor.getLong(0));

				contactNumber = contactsCursor.getString(2);
				contactNumber = PhoneNumberUtils.stripSeparators(
						PhoneNumberUtils.convertKeypadLettersToDigits(contactNumber)
						);
				contact.setFormattedNumber(contactNumber);
				
				// if number is found, but does not have a buyerId, we leave it null (nullable)
				contact.setBuyerId(null);
				
				insertList.add(contact);
				allContacts.add(contact);

				break;
				
			// A local row with no matching device number is deleted at once, during the join, by
			// its pid.
			case RIGHT:

				contact = new Contact();
				contact.setPid(smartcallCursor.getLong(smartcallCursor
						.getColumnIndex("phone_number_id")));

				delete(contact);

				break;
			}

		}

		// One new row goes through insert and several go through bulkInsert. An empty list causes
		// no write.
		if (insertList.size() == 1){
			insert(insertList.get(0));
		}
		else if (insertList.size() > 1 ){
			bulkInsert(insertList);
		}

		return allContacts;
	}

	/*
	 * BulkInsert Method
	 */
	public int bulkInsert(List<Contact> contacts) {
		if (contacts == null) {
			throw new IllegalArgumentException("Contacts object cannot be null");
		}

		ContentValues[] contentValuesArray = new ContentValues[contacts.size()];

		for (int i = 0; i < contacts.size(); i++) {
			ContentValues values = new ContentValues();

			values.put("contact_id", contacts.get(i).getContactId());
			values.put("phone_number_id", contacts.get(i).getPid());
			// A null buyer id is stored as SQL NULL, which is how an unassigned number is kept.
			values.put("buyer_id", contacts.get(i).getBuyerId());
			
			contentValuesArray[i] = values;
		}

		return mContext.getContentResolver().
				bulkInsert(SmartCallProvider.ContactModel.CONTENT_URI , contentValuesArray);
	}
	
	/*
	 * BulkUpdate Method
	 */
	public int bulkUpdate(List<Contact> contacts) {
		if (contacts == null) {
			throw new IllegalArgumentException("Contacts object cannot be null");
		}

		ContentValues[] contentValuesArray = new ContentValues[contacts.size()];

		for (int i = 0; i < contacts.size(); i++) {
			ContentValues values = new ContentValues();
			
			values.put("contact_id", contacts.get(i).getContactId());
			values.put("phone_number_id", contacts.get(i).getPid());
			values.put("buyer_id", contacts.get(i).getBuyerId());

			contentValuesArray[i] = values;
		}

		return SmartCallProvider.bulkUpdateContact(
				mContext.getContentResolver(), contentValuesArray);
	}
	
	/*
	 *  SINGLE OPERATIONS - Insert, Update, Delete
	 */
	public Uri insert(Contact contact) {
		
		ContentValues values = new ContentValues();
		
		values.put("contact_id", contact.getContactId());
		values.put("phone_number_id", contact.getPid());
		values.put("buyer_id", contact.getBuyerId());

		return mContext
				.getContentResolver()
				.insert(SmartCallProvider.ContactModel.CONTENT_URI, values);
	}

	/**
	 * Changes only buyer_id on the rows with this pid and returns the number of rows changed.
	 */
	public int update(Contact contact) {
		if (contact == null) {
			throw new IllegalArgumentException("Contact object cannot be null");
		}

		ContentValues values = new ContentValues();
		values.put("buyer_id", contact.getBuyerId());

		return mContext.getContentResolver().update(SmartCallProvider.ContactModel.CONTENT_URI,
				values, "phone_number_id = ?",
				new String[] { String.valueOf(contact.getPid()) });
	}

	/**
	 * Deletes every row with this phone_number_id, so only the pid of the contact passed in
	 * matters.
	 */
	public int delete(Contact contact) {
		if (contact == null) {
			throw new IllegalArgumentException("Contact object cannot be null");
		}

		return mContext.getContentResolver().delete(SmartCallProvider.ContactModel.CONTENT_URI,
				"phone_number_id = ?",
				new String[] { String.valueOf(contact.getPid()) });

	}

	/**
	 * Helper method to convert a {@link Cursor} to the model {@link Contact}.
	 * 
	 * @param cursor
	 *            the {@link Cursor} to convert
	 * @return The model {@link Contact}
	 */
	private Contact cursorToContact(Cursor cursor) {
		// Fills only the contact id, the pid and the buyer id, so the phone number and the
		// formatted number stay unset on contacts read here.
		Contact returnContact = new Contact();
		returnContact.setContactId(cursor.getLong(cursor
				.getColumnIndex("contact_id")));
		returnContact.setPid(cursor.getLong(cursor
				.getColumnIndex("phone_number_id")));
		// Checks isNull first so that a NULL buyer_id stays null instead of being read as a
		// number.
		returnContact.setBuyerId(cursor.isNull(cursor.getColumnIndex("buyer_id")) ? null
				: cursor.getLong(cursor.getColumnIndex("buyer_id")));

		return returnContact;
	}

}
