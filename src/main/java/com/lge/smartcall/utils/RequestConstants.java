package com.lge.smartcall.utils;

/**
 * Contains constants related to broadcast event when server requests are
 * executed (query/update requests of buyer and phone)
 */
public class RequestConstants {

	/**
	 * Holds only constants and is never instantiated.
	 */
	private RequestConstants() {
	}

	// Update phases
	public static final int REQUEST_START = 1;
	/**
	 * The phase values share integers with the result values below, so the extra key tells them
	 * apart.
	 */
	public static final int REQUEST_ALREADY_UPDATING = 2;
	public static final int REQUEST_END = 3;

	// Update results
	public static final int REQUEST_RESULT_OK = 1;
	public static final int REQUEST_RESULT_FAIL = 2;
	public static final int REQUEST_RESULT_NOTFOUND = 3;
	public static final int REQUEST_RESULT_CANCELED = 4;
	public static final int REQUEST_RESULT_NO_NETWORK = 5;

	// Request paramaters
	public static final String REQUEST_PARAM_STATE = "state";
	/**
	 * Added to update broadcasts only when a single phone id was updated.
	 */
	public static final String REQUEST_PARAM_PHONE_ID = "phone_id";
	public static final String REQUEST_PARAM_RESULT = "result";
	public static final String REQUEST_PARAM_BUYER = "buyer";
	public static final String REQUEST_PARAM_NUMBER = "phone_number";

	// Request broadcasts events
	public static final String UPDATE_BROADCAST = "com.lge.smartcall.UPDATE_BROADCAST";
	/**
	 * Carries the state, result, buyer and phone_number extras of a single-number query.
	 */
	public static final String QUERY_BROADCAST = "com.lge.smartcall.QUERY_BROADCAST";
}
