/*
 * Reads and writes Buyer rows through the ContentResolver at
 * SmartCallProvider.BuyerModel.CONTENT_URI. Every read turns a row into a Buyer through
 * cursorToOperator. Every write builds ContentValues with the same five column names. A buyer's
 * code array is stored as one string by Utils.stringArrayToString and read back by
 * Utils.stringToStringArray, so those two must stay inverses of each other. Single-row update and
 * delete find the row by the buyer_id column, not by the provider's _id.
 */
package com.lge.smartcall.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.providers.SmartCallProvider;
import com.lge.smartcall.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyerController {

	private Context mContext;

	public BuyerController(Context context) {
		mContext = context;
	}

	/**
	 * Matches the provider's _id row key, not buyer_id. It returns the first matching row, or null
	 * when there is none.
	 */
	public Buyer getBuyerById(long id) {
		// Query the database
		Cursor cursor = mContext.getContentResolver().query(
				SmartCallProvider.BuyerModel.CONTENT_URI, null,
				"_id=?",
				new String[] { String.valueOf(id) }, null);

		Buyer resultOperator = null;

		try {
			if (cursor.moveToFirst()) {
				resultOperator = cursorToOperator(cursor);
			}
		} finally {
			cursor.close();
		}

		return resultOperator;
	}

	/**
	 * Matches the buyer_id column, the same key that update and delete use, and returns null when
	 * no row has it.
	 */
	public Buyer getBuyerByBuyerId(long buyerId) {
		// Query the database
		Cursor cursor = mContext.getContentResolver().query(
				SmartCallProvider.BuyerModel.CONTENT_URI, null,
				"buyer_id=?",
				new String[] { String.valueOf(buyerId) }, null);

		Buyer resultOperator = null;

		try {
			if (cursor.moveToFirst()) {
				resultOperator = cursorToOperator(cursor);
			}
		} finally {
			cursor.close();
		}

		return resultOperator;
	}
	
	/**
	 * Finds the first buyer that has a code containing buyerCode. For example, "724" finds a buyer
	 * whose codes include "72405". An empty string skips the query and returns null.
	 */
	public Buyer getBuyerByCode(String buyerCode) {
		//If buyer code is empty, return null
		Buyer Operator = null;
		// The SQL LIKE with %...% only narrows the rows against the whole stored code string. In
		// that pattern, the characters % and _ inside buyerCode act as wildcards.
		if(!"".equals(buyerCode)){
		// Query the database
			Cursor cursor = mContext.getContentResolver().query(
						SmartCallProvider.BuyerModel.CONTENT_URI, null, "buyer_code LIKE ?",
						new String[] { "%" + buyerCode + "%" }, null);
				try {
					// On an empty result, isAfterLast is already true, so the loop does not run
					// and the method returns null.
					cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							Operator = cursorToOperator(cursor);
							//Return the first buyer with a code containing buyerCode, or null otherwise
							for(String s : Operator.getCode()){
								// Checks each decoded code again, so only a buyer with a single
								// code that holds the text is returned.
								if(s.contains(buyerCode)){
									// Returning from inside try still runs the finally block, so
									// the cursor is closed on this path too.
									return Operator;
								}
							}
							cursor.moveToNext();
					}
				} finally {
						cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Has no name query. It loads every buyer and compares names case-insensitively in memory, and
	 * the first match wins.
	 */
	public Buyer getBuyerByName(String buyerName) {
		if (buyerName == null || buyerName.isEmpty())
			return null;

		List<Buyer> buyerList = getAllBuyers();

		for (Buyer buyer : buyerList) {
			if (buyer.getName().equalsIgnoreCase(buyerName))
				return buyer;
		}

		return null;
	}

	/**
	 * Returns every buyer whose revision equals the given value exactly, or an empty list when
	 * there are none.
	 */
	public List<Buyer> getBuyerListByRevision(int buyerRevision) {
		// Query the database
		Cursor cursor = mContext.getContentResolver().query(
				SmartCallProvider.BuyerModel.CONTENT_URI, null,
				"buyer_revision=?",
				new String[] { String.valueOf(buyerRevision) }, null);

		List<Buyer> resultListOperator = new ArrayList<Buyer>();

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				resultListOperator.add(cursorToOperator(cursor));
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}

		return resultListOperator;
	}

	/**
	 * Uses no selection and no sort order, so the list keeps the order in which the provider
	 * returns the rows.
	 */
	public List<Buyer> getAllBuyers() {
		// Query the database
		Cursor cursor = mContext.getContentResolver().query(
				SmartCallProvider.BuyerModel.CONTENT_URI, null, null, null, null);

		List<Buyer> resultListOperator = new ArrayList<Buyer>();

		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				resultListOperator.add(cursorToOperator(cursor));
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}

		return resultListOperator;
	}
	
	/**
	 * Keys each buyer by its buyer id. If two rows share a buyer_id, the row read later replaces
	 * the earlier one in the map.
	 */
	public Map<Long, Buyer> getAllBuyersMap() {
		// Query the database
		Cursor cursor = mContext.getContentResolver().query(
				SmartCallProvider.BuyerModel.CONTENT_URI, null, null, null, null);
		
		Map<Long, Buyer> result = new HashMap<Long, Buyer>();
		
		try {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Buyer buyer = cursorToOperator(cursor);
				// Stores a fresh conversion of the same row, whose values are the same as buyer.
				result.put(buyer.getBid(), cursorToOperator(cursor));
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		
		return result;
	}

	/*
	 *  Insert operations
	 */
	public int bulkInsert(List<Buyer> operators) {
		if (operators == null) {
			throw new IllegalArgumentException("Operator object cannot be null");
		}

		ContentValues[] contentValuesArray = new ContentValues[operators.size()];

		for (int i = 0; i < operators.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("buyer_id", operators.get(i).getBid());
			values.put("buyer_name", operators.get(i).getName());
			values.put("buyer_icon_url", operators.get(i).getIconUrl());
			values.put("buyer_code", Utils.stringArrayToString(operators.get(i)
					.getCode()));
			values.put("buyer_revision", operators.get(i).getRevision());
			contentValuesArray[i] = values;
		}
		return mContext.getContentResolver().bulkInsert(
				SmartCallProvider.BuyerModel.CONTENT_URI,
				contentValuesArray);
	}

	/*
	 *  Update operations
	 */
	public int bulkUpdate(List<Buyer> operators) {
		if (operators == null) {
			throw new IllegalArgumentException("Operator object cannot be null");
		}
		ContentValues[] contentValuesArray = new ContentValues[operators.size()];

		for (int i = 0; i < operators.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("buyer_id", operators.get(i).getBid());
			values.put("buyer_name", operators.get(i).getName());
			values.put("buyer_icon_url", operators.get(i).getIconUrl());
			values.put("buyer_code", Utils.stringArrayToString(operators.get(i)
					.getCode()));
			values.put("buyer_revision", operators.get(i).getRevision());
			contentValuesArray[i] = values;			
		}
		return SmartCallProvider.bulkUpdateBuyer(
				mContext.getContentResolver(), contentValuesArray);
	}

	/*
	 *  SINGLE OPERATIONS - Insert, Update, Delete
	 */
	public Uri insert(Buyer operator) {
		if (operator == null) {
			throw new IllegalArgumentException("Operator object cannot be null");
		}

		ContentValues values = new ContentValues();
		
		values.put("buyer_id", operator.getBid());
		values.put("buyer_name", operator.getName());
		values.put("buyer_icon_url", operator.getIconUrl());
		values.put("buyer_code", Utils.stringArrayToString(operator.getCode()));
		values.put("buyer_revision", operator.getRevision());

		return mContext.getContentResolver().insert(SmartCallProvider.BuyerModel.CONTENT_URI, values);
	}

	/**
	 * Leaves buyer_id out of the values because it is the WHERE key. It returns the number of rows
	 * changed, which is 0 when no row has that buyer id.
	 */
	public int update(Buyer operator) {
		if (operator == null) {
			throw new IllegalArgumentException("Operator object cannot be null");
		}

		// Create the ContentValues to update
		ContentValues values = new ContentValues();
		
		values.put("buyer_name", operator.getName());
		values.put("buyer_icon_url", operator.getIconUrl());
		values.put("buyer_code", Utils.stringArrayToString(operator.getCode()));
		values.put("buyer_revision", operator.getRevision());

		return mContext.getContentResolver().update(
				SmartCallProvider.BuyerModel.CONTENT_URI, values, "buyer_id = ?",
				new String[] { String.valueOf(operator.getBid()) });
	}

	/**
	 * Uses only the buyer's id, so every row with that buyer_id is deleted.
	 */
	public int delete(Buyer operator) {
		if (operator == null) {
			throw new IllegalArgumentException("operator object cannot be null");
		}
		return mContext.getContentResolver().delete(
				SmartCallProvider.BuyerModel.CONTENT_URI,
				"buyer_id = ?",
				new String[] { String.valueOf(operator.getBid()) });
	}

	/**
	 * Helper method to convert a {@link Cursor} to the model {@link Buyer}.
	 * 
	 * @param cursor
	 *            the {@link Cursor} to convert
	 * @return The model {@link Buyer}
	 */
	private Buyer cursorToOperator(Cursor cursor) {
		// Looks up each column by name, so any cursor passed in must include all five buyer
		// columns. The queries here pass a null projection, which returns every column.
		Buyer returnBuyer = new Buyer();
		returnBuyer.setBid(cursor.getLong(cursor
				.getColumnIndex("buyer_id")));
		returnBuyer.setName(cursor.getString(cursor
				.getColumnIndex("buyer_name")));
		returnBuyer.setIconUrl(cursor.getString(cursor
				.getColumnIndex("buyer_icon_url")));
		returnBuyer
				.setCode(Utils.stringToStringArray(cursor.getString(cursor
						.getColumnIndex("buyer_code"))));
		returnBuyer.setRevision(cursor
				.getInt(cursor.getColumnIndex("buyer_revision")));
		return returnBuyer;
	}

}
