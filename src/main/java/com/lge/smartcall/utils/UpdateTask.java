/*
 * Matches the device's phone numbers against the server and rewrites which buyer each local
 * contact is linked to, reporting start and end through UPDATE_BROADCAST. doInBackground syncs the
 * phone book into the app's provider, reduces the contacts to one per formatted number keyed by
 * pid, and posts those numbers. Buyers that are unknown locally or have a different revision are
 * fetched and bulk-inserted. Contacts are then relinked to their returned buyer, and those whose
 * number got no match are reset to buyer 0, all in one bulkUpdate. The instance fields carry this
 * working state between the helper methods, which rely on running in that order.
 */
package com.lge.smartcall.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lge.smartcall.controllers.BuyerController;
import com.lge.smartcall.controllers.ContactsController;
import com.lge.smartcall.controllers.DataLoadController;
import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.Contact;
import com.lge.smartcall.core.ContactsHandler;
import com.lge.smartcall.providers.SmartCallProvider;
import com.lge.smartcall.rest.BuyerRequest;
import com.lge.smartcall.rest.BuyerResponse;
import com.lge.smartcall.rest.ContactsRequest;
import com.lge.smartcall.rest.ContactsResponse;
import com.lge.smartcall.rest.ContactsResponseData;
import com.lge.smartcall.rest.RestController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AsyncTask used to send device information to server (phone numbers of device)
 * and get back a response containing the possible matches for all received
 * numbers. <br>
 * <br>
 * If phoneId is specified, then only match for that number is returned.
 * 
 * Use the {@link #fake} variable to set whether to execute a fake task that
 * returns fake data, or a real task.
 */
public class UpdateTask extends AsyncTask<Long, Void, Bundle> {

	/**
	 * When true the network steps are replaced by FakeRequest.fakeUpdate, but the phone-book sync
	 * still runs first.
	 */
	public boolean fake = false;
	public static final String LOG_TAG = "UpdateTask";
	/**
	 * A positive id restricts the run to that one phone number; null or non-positive means a full
	 * update.
	 */
	private Long mPhoneId = null;
	private Context mContext = null;
	private List<Contact> mAllContacts;
	private List<Contact> mContactsToUpdate;
	/**
	 * Keyed by pid, with one contact per formatted number. getContactToChangeBuyer removes the
	 * entries it matches, so whatever remains afterwards is the unmatched set.
	 */
	private Map<Long, Contact> mDistinctContacts;
	private RestController mRestController;

	public UpdateTask(Context context) {
		mContext = context;
		mRestController = new RestController(context);
	}

	@Override
	protected void onPreExecute() {

		Log.i(LOG_TAG, "Update started");

		Intent intent = new Intent(RequestConstants.UPDATE_BROADCAST);
		intent.putExtra(RequestConstants.REQUEST_PARAM_STATE,
				RequestConstants.REQUEST_START);
		mContext.sendBroadcast(intent);
	}

	@Override
	protected Bundle doInBackground(Long... params) {
		Bundle bundle = new Bundle();

		mPhoneId = null;
		if (params != null && params.length == 1) {
			mPhoneId = params[0];
			if (mPhoneId != null && mPhoneId > 0) {
				Log.i(LOG_TAG, "Updating only one phone_id: " + mPhoneId);

			} else
				Log.i(LOG_TAG, "Updating all phone numbers");
		}

		// Load all contacts first-off
		mAllContacts = syncWithContacts(mPhoneId);
		mContactsToUpdate = new ArrayList<>();
		mDistinctContacts = new HashMap<>();
		for (Contact contact : getDistinctContacts()) {
			mDistinctContacts.put(contact.getPid(), contact);
		}

		if (fake) {
			Log.i(LOG_TAG, "Running a fake update");

			bundle = FakeRequest.fakeUpdate(mContext, mPhoneId);
		} else {
			// Without a network the update stops with NO_NETWORK after the local sync has already
			// run.
			if (!hasNetworkConnection()) {
				Log.e(LOG_TAG, "Update failed - Network isn't available");
				bundle.putInt(RequestConstants.REQUEST_PARAM_RESULT,
						RequestConstants.REQUEST_RESULT_NO_NETWORK);
			} else {
				ContactsRequest contactsRequest = DataLoadController
						.createContactRequestWithoutBuyer(mContext,
								getDistinctContacts());
				ContactsResponse contactsResponse = mRestController
						.postContactsRequest(contactsRequest);
				BuyerController buyerController = new BuyerController(mContext);
				Map<Long, Buyer> buyerMap = buyerController.getAllBuyersMap();
				if (contactsResponse == null) {
					bundle.putInt(RequestConstants.REQUEST_PARAM_RESULT,
							RequestConstants.REQUEST_RESULT_FAIL);
				} else {
					if (contactsResponse.getMessageCode() == 1) {
						List<ContactsResponseData> responseDataList = contactsResponse
								.getContactsResponseDataList();
						if (responseDataList != null
								&& !responseDataList.isEmpty()) {
							List<Long> buyersRequestList = getBuyerRequestListFromResponse(
									buyerMap, responseDataList);

							if (!buyersRequestList.isEmpty()) {
								BuyerRequest buyerRequest = DataLoadController
										.createBuyerRequest(buyersRequestList);
								BuyerResponse buyerResponse = mRestController
										.postBuyersRequest(buyerRequest);
								// A failed buyer fetch aborts before any contact is relinked or
								// reset. A message code other than 1 only skips the insert and
								// lets relinking continue.
								if (buyerResponse == null) {
									bundle.putInt(
											RequestConstants.REQUEST_PARAM_RESULT,
											RequestConstants.REQUEST_RESULT_FAIL);
									return bundle;
								}
								if (buyerResponse.getMessageCode() == 1) {
									List<Buyer> buyersList = buyerResponse
											.getBuyersList();
									buyerController.bulkInsert(buyersList);
								}
							}

							// Runs after the distinct map was built above; it removes matched
							// entries so the reset step sees only unmatched numbers.
							mContactsToUpdate
									.addAll(getContactToChangeBuyer(responseDataList));

						}

						// Contacts left without a match get their buyer reset
						List<Contact> contactToReset = getContactToResetBuyer();
						mContactsToUpdate.addAll(contactToReset);
						// Relinks and resets are written in one bulk update, and only if there is
						// at least one.
						if (mContactsToUpdate.size() > 0) {
							ContactsController contactsController = new ContactsController(
									mContext);
							contactsController.bulkUpdate(mContactsToUpdate);
						}

						bundle.putInt(RequestConstants.REQUEST_PARAM_RESULT,
								RequestConstants.REQUEST_RESULT_OK);
					} else {
						// Any contacts response code other than 1 ends in FAIL, and no contact is
						// changed.
						bundle.putInt(RequestConstants.REQUEST_PARAM_RESULT,
								RequestConstants.REQUEST_RESULT_FAIL);
					}
				}
			}
		}
		return bundle;
	}

	private boolean hasNetworkConnection() {
		ConnectivityManager conMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no ConnectivityManager the network is assumed to be present.
		if (conMgr != null) {
			NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
			if (netInfo == null || !netInfo.isConnected()
					|| !netInfo.isAvailable()) {
				return false;
			}
		}
		return true;
	}

	private List<Contact> getContactToResetBuyer() {
		List<Contact> contactsToResetBuyer = new ArrayList<>();
		// For each number still unmatched, every contact sharing it that has a nonzero buyer is
		// set to 0. Contacts already queued for a buyer change are skipped.
		for (Long pidId : mDistinctContacts.keySet()) {
			Contact distinctContact = mDistinctContacts.get(pidId);
			for (Contact contact : mAllContacts) {
				if (contact.getFormattedNumber().equals(
						distinctContact.getFormattedNumber())
						&& contact.getBuyerId() != null
						&& !contact.getBuyerId().equals(0L)) {
					if (!mContactsToUpdate.contains(contact)) {
						contact.setBuyerId(0L);
						contactsToResetBuyer.add(contact);
					}
				}
			}
		}
		Log.d(LOG_TAG, "ContactsToResetBuyer: " + contactsToResetBuyer.size());
		return contactsToResetBuyer;
	}

	private List<Contact> getContactToChangeBuyer(
			List<ContactsResponseData> responseDataList) {
		List<Contact> contactsToChangeBuyer = new ArrayList<>();
		HashMap<String, Long> map = new HashMap<>();
		for (ContactsResponseData responseDataItem : responseDataList) {
			// Response contact ids are looked up as pids in the distinct map, and each one is
			// removed once handled.
			for (Long contactPhoneId : responseDataItem.getContactsId()) {
				Contact contactToUpdate = mDistinctContacts
						.get(contactPhoneId);
				Long oldBuyerId = mDistinctContacts.get(contactPhoneId)
						.getBuyerId();
				Long newBuyerId = responseDataItem.getBuyerId();

				// The number-to-buyer map lets the second loop pass the new buyer to every contact
				// with the same number.
				map.put(contactToUpdate.getFormattedNumber(), newBuyerId);

				if (newBuyerId != null && !newBuyerId.equals(oldBuyerId)) {
					contactToUpdate.setBuyerId(newBuyerId);
					contactsToChangeBuyer.add(contactToUpdate);
				}
				mDistinctContacts.remove(contactPhoneId);
			}
		}

		// Example: pids 10 and 11 share a number and the distinct map holds 10. A response of
		// buyer 7 for pid 10 sets 10 in the first loop. Here 10 is skipped because it already
		// holds 7 (the map stored the same object), and 11 is set to 7.
		for (Contact contact : mAllContacts) {
			for (String phoneNumber : map.keySet()) {
				if (phoneNumber.equals(contact.getFormattedNumber())) {
					Long buyerId = map.get(phoneNumber);
					if (buyerId != null && !buyerId.equals(contact.getBuyerId())) {
						contact.setBuyerId(map.get(phoneNumber));
						contactsToChangeBuyer.add(contact);
					}
				}

			}
		}
		return contactsToChangeBuyer;
	}

	private List<Long> getBuyerRequestListFromResponse(
			Map<Long, Buyer> buyerMap,
			List<ContactsResponseData> responseDataList) {
		List<Long> buyersRequest = new ArrayList<Long>();
		for (ContactsResponseData responseDataItem : responseDataList) {
			if (responseDataItem.getBuyerId() != null) {
				Buyer buyer = buyerMap.get(responseDataItem.getBuyerId());

				// A stored buyer is reused when the response has no revision or the same revision;
				// otherwise its id is queued for fetching.
				if (buyer != null
						&& (responseDataItem.getBuyerRevision() == null || buyer
								.getRevision().equals(
										responseDataItem.getBuyerRevision())))
					continue;
				else
					buyersRequest.add(responseDataItem.getBuyerId());
			}
		}
		return buyersRequest;
	}

	@Override
	protected void onPostExecute(Bundle param) {

		int result = param.getInt(RequestConstants.REQUEST_PARAM_RESULT);

		Intent intent = new Intent(RequestConstants.UPDATE_BROADCAST);
		intent.putExtra(RequestConstants.REQUEST_PARAM_STATE,
				RequestConstants.REQUEST_END);

		// A single-number update reports its phone id and leaves the timestamp alone. Only a
		// successful full update records a new last-update time.
		if (mPhoneId != null && mPhoneId > 0) {
			intent.putExtra(RequestConstants.REQUEST_PARAM_PHONE_ID, mPhoneId);
		} else if (result == RequestConstants.REQUEST_RESULT_OK) {
			TimestampLoader.updateTimeStamp(mContext);
		}
		intent.putExtra(RequestConstants.REQUEST_PARAM_RESULT, result);
		mContext.sendBroadcast(intent);
		mContext = null;

		Log.i(LOG_TAG, "Update finished: " + result);
	}

	/**
	 * Returns the contacts in a system phonebook, meaning numbers that are not
	 * repeated
	 */
	private List<Contact> getDistinctContacts() {

		List<Contact> distinctContacts = new ArrayList<>();
		Map<String, Contact> distinctContactsMap = new HashMap<>();

		if (mAllContacts != null) {

			for (Contact contact : mAllContacts) {
				// When several contacts share a formatted number, the first one in mAllContacts is
				// kept.
				if (distinctContactsMap.get(contact.getFormattedNumber()) == null) {
					distinctContactsMap
							.put(contact.getFormattedNumber(), contact);
				}
			}

			for (String key : distinctContactsMap.keySet()) {
				distinctContacts.add(distinctContactsMap.get(key));
			}
		}

		return distinctContacts;
	}

	/**
	 * Reads contacts from the system phonebook and syncs them with the local
	 * database, returning the resulting contacts
	 */
	private List<Contact> syncWithContacts(Long phone_id) {

		Cursor contactsCursor = ContactsHandler.getSyncCursor(mContext,
				phone_id);

		// Also need to get all contacts in smartcall db
		String contSelection = null;
		String[] contSelectionArgs = null;
		// A positive id limits the app's provider query to rows with that phone_number_id;
		// otherwise all rows are read.
		if (phone_id != null && phone_id > 0) {
			contSelection = "phone_number_id = ?";
			contSelectionArgs = new String[] { String.valueOf(phone_id) };
		}

		// Rows are sorted by phone_number_id as text, so ids 9, 10 and 100 arrive as 10, 100, 9 at
		// syncWithContactsProvider.
		Cursor smartCallCursor = mContext.getContentResolver().query(
				SmartCallProvider.ContactModel.CONTENT_URI, null,
				contSelection, contSelectionArgs,
				"CAST(phone_number_id AS TEXT)");

		ContactsController cc = new ContactsController(mContext);

		List<Contact> allContacts = cc.syncWithContactsProvider(contactsCursor,
				smartCallCursor);

		contactsCursor.close();
		// The phone-book cursor is closed unconditionally, but the provider query may return null,
		// so that cursor is checked first.
		if (smartCallCursor != null)
			smartCallCursor.close();
		return allContacts;
	}

}
