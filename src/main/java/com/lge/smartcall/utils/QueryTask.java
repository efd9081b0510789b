/*
 * Looks up the buyer matched to a single phone number in the background and reports progress
 * through QUERY_BROADCAST intents. onPreExecute announces the start, doInBackground posts the
 * number to the server and returns a Bundle holding a REQUEST_RESULT_* code (plus the Buyer on
 * success), and onPostExecute turns that Bundle into an end broadcast. A buyer already stored
 * locally with a matching revision is answered from that local copy. Otherwise the buyer details
 * are fetched in a second request and stored with bulkInsert before being returned. Cancelling
 * aborts the in-flight call through the RestController that the task holds.
 */
package com.lge.smartcall.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lge.smartcall.controllers.BuyerController;
import com.lge.smartcall.controllers.DataLoadController;
import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.Contact;
import com.lge.smartcall.rest.BuyerRequest;
import com.lge.smartcall.rest.BuyerResponse;
import com.lge.smartcall.rest.ContactsRequest;
import com.lge.smartcall.rest.ContactsResponse;
import com.lge.smartcall.rest.ContactsResponseData;
import com.lge.smartcall.rest.RestController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * AsyncTask used to query server and get possible matches for a specific phone
 * number.
 * 
 * Use the {@link #fake} variable to set whether to execute a fake task that
 * returns fake data, or a real task.
 */
public class QueryTask extends AsyncTask<String, Void, Bundle> {

	public static final String LOG_TAG = "QueryTask";
	/**
	 * When true, doInBackground hands the whole query to FakeRequest.fakeQuery and skips the
	 * network check and both server requests.
	 */
	public boolean fake = false;
	/**
	 * Set in doInBackground and read in onCancelled and onPostExecute, so it stays null if the
	 * task is cancelled before the background step starts.
	 */
	private String phoneNumber = null;
	private Context mContext = null;
	private RestController restController;

	public QueryTask(Context context) {
		this.mContext = context;
		restController = new RestController(context);
	}

	@Override
	protected void onCancelled() {
		Log.i(LOG_TAG, "Cancel query: " + phoneNumber);
		// Aborts the request the shared RestController is running, so a blocked
		// postContactsRequest or postBuyersRequest can return early; the isCancelled checks after
		// each request then report CANCELED.
		restController.cancelRequest();
	}

	@Override
	protected void onPreExecute() {
		Log.i(LOG_TAG, "Query started");

		// Start event on the same action as the end event, so receivers can pair REQUEST_START
		// with the later REQUEST_END.
		Intent intent = new Intent(RequestConstants.QUERY_BROADCAST);
		intent.putExtra(RequestConstants.REQUEST_PARAM_STATE,
				RequestConstants.REQUEST_START);
		mContext.sendBroadcast(intent);

	}

	@Override
	protected Bundle doInBackground(String... params) {
		Bundle result = new Bundle();

		// Exactly one argument, the number, is accepted; no argument or several yield FAIL without
		// touching the network.
		if (params != null && params.length == 1) {
			phoneNumber = params[0];

			Log.i(LOG_TAG, "Querying for number: " + phoneNumber);

			if (fake) {
				Log.i(LOG_TAG, "Running a fake query");
				result = FakeRequest.fakeQuery(mContext, phoneNumber);
			} else {
				ConnectivityManager conMgr = (ConnectivityManager) mContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// If no ConnectivityManager is available the query goes ahead as if a network were
				// present.
				if (conMgr != null) {
					NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
					if (netInfo == null || !netInfo.isConnected()
							|| !netInfo.isAvailable()) {
						result.putInt(RequestConstants.REQUEST_PARAM_RESULT,
								RequestConstants.REQUEST_RESULT_NO_NETWORK);
						return result;
					}
				}
				// The number is wrapped in one placeholder Contact with zero ids and no buyer, so
				// the same contacts-request builder used for bulk sync can serve a single lookup.
				List<Contact> allContacts = new ArrayList<>();
				Contact tempContact = new Contact();
				tempContact.setContactId(0L);
				tempContact.setFormattedNumber(phoneNumber);
				tempContact.setPid(0L);
				tempContact.setBuyerId(null);
				allContacts.add(tempContact);

				ContactsRequest contactsRequest = DataLoadController
						.createContactRequest(mContext, allContacts);
				ContactsResponse contactsResponse = restController
						.postContactsRequest(contactsRequest);
				List<Long> buyersRequestList = new ArrayList<>();
				List<Contact> contactListToUpdate = new ArrayList<>();
				// Checked after the blocking request returns, so a cancellation during the call
				// wins over whatever response arrived.
				if (isCancelled()) {
					result.putInt(RequestConstants.REQUEST_PARAM_RESULT,
							RequestConstants.REQUEST_RESULT_CANCELED);
				} else if (contactsResponse == null) {
					result.putInt(RequestConstants.REQUEST_PARAM_RESULT,
							RequestConstants.REQUEST_RESULT_FAIL);
				} else {
					BuyerController buyerController = new BuyerController(
							mContext);
					Map<Long, Buyer> buyerMap = buyerController
							.getAllBuyersMap();
					// Only message code 1 counts as a usable answer; any other code is FAIL even
					// if data is present.
					if (contactsResponse.getMessageCode() == 1) {
						List<ContactsResponseData> responseDataList = contactsResponse
								.getContactsResponseDataList();
						if (responseDataList != null
								&& !responseDataList.isEmpty()) {
							for (ContactsResponseData responseDataItem : responseDataList) {
								if (responseDataItem.getBuyerId() != null) {
									Buyer buyer = buyerMap.get(responseDataItem
											.getBuyerId());
									// The local copy is usable when the server sends no revision
									// or the same revision. Example: the server says buyer 7 at
									// revision 3; local buyer 7 at revision 3 returns OK at once,
									// while local revision 2 or no local buyer 7 queues id 7 for
									// fetching.
									if (buyer != null
											&& (responseDataItem
													.getBuyerRevision() == null || buyer
													.getRevision()
													.equals(responseDataItem
															.getBuyerRevision()))) {
										result.putInt(
												RequestConstants.REQUEST_PARAM_RESULT,
												RequestConstants.REQUEST_RESULT_OK);
										result.putSerializable(
												RequestConstants.REQUEST_PARAM_BUYER,
												buyer);

										return result;
									} else {
										buyersRequestList.add(responseDataItem
												.getBuyerId());
									}
								}
								for (Long contactPhoneId : responseDataItem
										.getContactsId()) {
									Contact contact = new Contact();
									contact.setBuyerId(responseDataItem
											.getBuyerId());
									contact.setPid(contactPhoneId);
									contactListToUpdate.add(contact);
								}
							}

							// Reached only when no response item had a current local buyer; items
							// without any buyer id add nothing here, and if none had one the
							// result falls through to FAIL.
							if (!buyersRequestList.isEmpty()) {
								BuyerRequest buyerRequest = DataLoadController
										.createBuyerRequest(buyersRequestList);
								BuyerResponse buyerResponse = restController
										.postBuyersRequest(buyerRequest);
								// Cancellation is checked before the response so a cancelled fetch
								// returns CANCELED even when buyerResponse is null.
								if (isCancelled()) {
									result.putInt(
											RequestConstants.REQUEST_PARAM_RESULT,
											RequestConstants.REQUEST_RESULT_CANCELED);
									return result;
								}
								if (buyerResponse == null) {
									result.putInt(
											RequestConstants.REQUEST_PARAM_RESULT,
											RequestConstants.REQUEST_RESULT_FAIL);
									return result;
								}
								if (buyerResponse.getMessageCode() == 1) {
									List<Buyer> buyersList = buyerResponse
											.getBuyersList();
									buyerController.bulkInsert(buyersList);
									// All fetched buyers are stored, but only the first in the
									// server's list is returned; an empty list or a message code
									// other than 1 ends in FAIL below.
									if (buyersList.size() > 0) {
										result.putInt(
												RequestConstants.REQUEST_PARAM_RESULT,
												RequestConstants.REQUEST_RESULT_OK);
										result.putSerializable(
												RequestConstants.REQUEST_PARAM_BUYER,
												buyersList.get(0));
										return result;
									}
								}
							}

							result.putInt(RequestConstants.REQUEST_PARAM_RESULT,
									RequestConstants.REQUEST_RESULT_FAIL);

						} else {
							// An accepted response with no match data means the number has no
							// buyer on the server.
							result.putInt(RequestConstants.REQUEST_PARAM_RESULT,
									RequestConstants.REQUEST_RESULT_NOTFOUND);
						}
					} else {
						result.putInt(RequestConstants.REQUEST_PARAM_RESULT,
								RequestConstants.REQUEST_RESULT_FAIL);
					}

				}

			}
		} else {
			result.putInt(RequestConstants.REQUEST_PARAM_RESULT,
					RequestConstants.REQUEST_RESULT_FAIL);
		}

		return result;
	}

	@Override
	protected void onPostExecute(Bundle param) {

		// Bundle.getInt yields 0 when the key is absent, which matches none of the
		// REQUEST_RESULT_* codes.
		int result = param.getInt(RequestConstants.REQUEST_PARAM_RESULT);

		// if is canceled , not broadcast
		if (result != RequestConstants.REQUEST_RESULT_CANCELED) {
			Intent intent = new Intent(RequestConstants.QUERY_BROADCAST);
			intent.putExtra(RequestConstants.REQUEST_PARAM_STATE,
					RequestConstants.REQUEST_END);
			intent.putExtra(RequestConstants.REQUEST_PARAM_RESULT, result);

			Log.i(LOG_TAG, "Query finished: " + result);

			// On OK the Buyer and the queried number travel with the end event so receivers know
			// which number was resolved.
			if (result == RequestConstants.REQUEST_RESULT_OK) {
				Buyer buyer = (Buyer) param
						.getSerializable(RequestConstants.REQUEST_PARAM_BUYER);
				Log.i(LOG_TAG, "Operator found: " + buyer.getName());
				intent.putExtra(RequestConstants.REQUEST_PARAM_BUYER, buyer);
				intent.putExtra(RequestConstants.REQUEST_PARAM_NUMBER,
						phoneNumber);
			}

			mContext.sendBroadcast(intent);
			// The context is released after the final broadcast so the finished task holds no
			// reference to it.
			mContext = null;
		}
	}
}
