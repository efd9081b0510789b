/*
 * Seeds the buyer table with five fixed operators and answers contact requests with randomly
 * chosen buyers, returning Bundles that carry a "result" code like request results. fakeUpdate
 * merges the device contacts cursor with the app provider's contact rows through CursorJoiner.
 * Numbers found only on the device are inserted, rows found only in the provider are deleted, and
 * matches are updated, each with a random buyer or none. fakeQuery returns a random buyer or a
 * not-found code for one number. Both methods call fakeBrazilBuyers first, so the seeding runs on
 * every call.
 */
package com.lge.smartcall.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;

import com.lge.smartcall.controllers.BuyerController;
import com.lge.smartcall.controllers.ContactsController;
import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.Contact;
import com.lge.smartcall.core.ContactsHandler;
import com.lge.smartcall.providers.SmartCallProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FakeRequest {

	/**
	 * The private constructor keeps the class usable only through its static methods.
	 */
	private FakeRequest() {
	}

	public static void fakeBrazilBuyers(Context context) {
		BuyerController bc = new BuyerController(context);
		List<Buyer> buyers = new ArrayList<Buyer>();

		ArrayList<String> timCodes = new ArrayList<String>();
		timCodes.add("72402");
		timCodes.add("72403");
		timCodes.add("72404");
		// Each Buyer gets a fixed id from 1 to 5, a name and its network codes. The random buyer
		// ids 1-5 in fakeUpdate line up with these ids.
		Buyer tim = new Buyer(Long.valueOf(1), "TIM", timCodes, "");
		buyers.add(tim);

		ArrayList<String> claroCodes = new ArrayList<String>();
		claroCodes.add("72405");
		Buyer claro = new Buyer(Long.valueOf(2), "Claro", claroCodes, "");
		buyers.add(claro);

		ArrayList<String> nextelCodes = new ArrayList<String>();
		nextelCodes.add("72400");
		nextelCodes.add("72439");
		Buyer nextel = new Buyer(Long.valueOf(3), "Nextel", nextelCodes, "");
		buyers.add(nextel);

		ArrayList<String> vivoCodes = new ArrayList<String>();
		vivoCodes.add("72406");
		vivoCodes.add("72410");
		vivoCodes.add("72411");
		vivoCodes.add("72423");
		Buyer vivo = new Buyer(Long.valueOf(4), "Vivo", vivoCodes, "");
		buyers.add(vivo);

		ArrayList<String> oiCodes = new ArrayList<String>();
		oiCodes.add("72416");
		oiCodes.add("72431");
		Buyer oi = new Buyer(Long.valueOf(5), "Oi", oiCodes, "");
		buyers.add(oi);

		// All five buyers go to the controller in one bulk insert.
		bc.bulkInsert(buyers);

	}

	public static Bundle fakeUpdate(Context context, Long phoneId) {
		ContactsController cc = new ContactsController(context);
		fakeBrazilBuyers(context);

		try {
			// The five-second sleep blocks the calling thread, so fakeUpdate must run off the main
			// thread.
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// The code reads this cursor's column 0 as the contact id, column 1 as the phone number id
		// used as the join key, and column 2 as the raw number.
		Cursor contactsCursor = ContactsHandler.getSyncCursor(context, phoneId);

		String contSelection = null;
		String[] contSelectionArgs = null;
		// A null or non-positive phoneId leaves the selection null, so every stored contact row
		// takes part in the join.
		if ((phoneId != null) && (phoneId > 0)) {
			contSelection = "phone_number_id = ?";
			contSelectionArgs = new String[] { String.valueOf(phoneId) };
		}

		// Both cursors must be sorted on the join key for CursorJoiner; this one is sorted by
		// phone_number_id as text, as CursorJoiner compares it.
		Cursor smartcallCursor = context.getContentResolver().query(SmartCallProvider.ContactModel.CONTENT_URI, null, contSelection, contSelectionArgs, "CAST(phone_number_id AS TEXT)");

		// Make the join
		CursorJoiner joiner = new CursorJoiner(contactsCursor, new String[] { contactsCursor.getColumnName(1) }, smartcallCursor, new String[] { "phone_number_id" });

		Random rand = new Random();

		List<Contact> insertList = new ArrayList<Contact>();
		List<Contact> updateList = new ArrayList<Contact>();

		// LEFT means the id exists only on the device, RIGHT only in the provider, and BOTH in
		// each of them.
		for (CursorJoiner.Result joinerResult : joiner) {
			switch (joinerResult) {
			case LEFT:
				Contact contact = new Contact();
				contact.setPid(contactsCursor.getLong(1));
				contact.setContactId(contactsCursor.getLong(0));
				String fNumber = contactsCursor.getString(2);
				fNumber = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.convertKeypadLettersToDigits(fNumber));
				contact.setFormattedNumber(fNumber);
				// nextInt(6) yields 0-5. A 0 stores no buyer, and 1-5 match the seeded buyer ids,
				// so a draw of 3 assigns buyer id 3.
				long buyerId = rand.nextInt(6);
				if (buyerId == 0) {
					contact.setBuyerId(null);
				} else {
					contact.setBuyerId(buyerId);
				}

				insertList.add(contact);
				break;
			case RIGHT:
				Contact contactDelete = new Contact();
				contactDelete.setPid(smartcallCursor.getLong(smartcallCursor.getColumnIndex("phone_number_id")));
				// Deletes run at once during the walk, while inserts and updates are collected and
				// written in bulk after it.
				cc.delete(contactDelete);
				break;
			case BOTH:
				Contact contactUpdate = new Contact();
				contactUpdate.setPid(contactsCursor.getLong(1));
				contactUpdate.setContactId(contactsCursor.getLong(0));
				contactUpdate.setBuyerId(smartcallCursor.getLong(smartcallCursor.getColumnIndex("buyer_id")));
				String fNumberUpdate = contactsCursor.getString(2);
				fNumberUpdate = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.convertKeypadLettersToDigits(fNumberUpdate));
				contactUpdate.setFormattedNumber(fNumberUpdate);
				long buyerIdUpdate = rand.nextInt(6);
				if (buyerIdUpdate == 0) {
					contactUpdate.setBuyerId(null);
				} else {
					contactUpdate.setBuyerId(buyerIdUpdate);
				}

				updateList.add(contactUpdate);
				break;
			}
		}

		// Bulk writes are skipped when their list is empty.
		if (insertList.size() > 0) {
			cc.bulkInsert(insertList);
		}

		if (updateList.size() > 0) {
			cc.bulkUpdate(updateList);
		}

		// Ensure we close the cursor
		contactsCursor.close();
		smartcallCursor.close();

		Bundle result = new Bundle();
		// The result code is REQUEST_RESULT_OK whatever rows were inserted, updated or deleted.
		result.putInt("result", RequestConstants.REQUEST_RESULT_OK);
		return result;
	}

	public static Bundle fakeQuery(Context context, String phoneNumber) {

		Bundle result = new Bundle();
		fakeBrazilBuyers(context);
		BuyerController bc = new BuyerController(context);
		List<Buyer> buyers = bc.getAllBuyers();

		Random rand = new Random();
		// nextInt(size + 1) has one more outcome than there are buyers, and that extra value means
		// not found. With 5 buyers the draw is 0-5: a 5 gives NOTFOUND and a 2 returns
		// buyers.get(2). An empty list always gives NOTFOUND.
		int rand_num = rand.nextInt(buyers.size() + 1);

		if (rand_num == buyers.size()) {
			result.putInt("result", RequestConstants.REQUEST_RESULT_NOTFOUND);
		} else {
			result.putString("phone_number", phoneNumber);
			result.putInt("result", RequestConstants.REQUEST_RESULT_OK);
			// The Buyer goes into the Bundle as a Serializable under the key "buyer".
			result.putSerializable("buyer", buyers.get(rand_num));
		}

		return result;

	}

}
