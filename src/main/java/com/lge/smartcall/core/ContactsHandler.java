/*
 * Static helpers over the Android contacts provider, used in two ways. The first reads phone rows
 * for a list or a search. runContactsSearch queries phone rows, removeDuplicatedContacts drops
 * repeated name and number pairs, and addHeaderPositions inserts letter header rows.
 * getContactByNumber resolves a number to a ContactInfo. The second finds contacts that could be
 * joined. getJoinContacts collects sets of contact ids that share a name, phone number or email,
 * then passes them through trimJoinSet, uniqueSet and sortJoinSetList, with the items kept in the
 * shared static mContactMap, which getJoinContacts must reset before the parseCursor calls that
 * fill it. runFastQuery instead turns sets of raw contact ids, for example from findAllEntries,
 * into groups by walking two id-sorted cursors with a CursorJoiner.
 */
package com.lge.smartcall.core;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.lge.smartcall.R;
import com.lge.smartcall.beans.JoinContactGroup;
import com.lge.smartcall.beans.JoinContactItem;
import com.lge.smartcall.utils.ContactsDisplayOptions;
import com.lge.smartcall.utils.JoinContactGroupComparator;
import com.lge.smartcall.utils.JoinContactItemComparator;
import com.lge.smartcall.utils.Utils;
import com.lge.smartcall.widget.ExtAlphabetIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ContactsHandler {
	/**
	 * Column positions in CONTACTS_PROJECTION, so reordering that array means renumbering these;
	 * index 14 exists only in CONTACTS_PROJECTION_CS.
	 */
	public static final int PROJECTION_CONT_ID_INDEX = 0;
	public static final int PROJECTION_CONT_PHONE_ID_INDEX = 1;
	public static final int PROJECTION_CONT_DISPLAY_NAME = 2;
	public static final int PROJECTION_CONT_DISPLAY_NAME_ALTERNATIVE = 3;

	public static final int PROJECTION_CONT_SORT_KEY_PRIMARY = 4;
	public static final int PROJECTION_CONT_SORT_KEY_ALTERNATIVE = 5;

	public static final int PROJECTION_CONT_NUMBER = 6;
	public static final int PROJECTION_CONT_LABEL = 7;
	public static final int PROJECTION_CONT_TYPE = 8;
	public static final int PROJECTION_CONT_ACCOUNT_NAME = 9;
	public static final int PROJECTION_CONT_PHOTO_ID = 10;
	public static final int PROJECTION_CONT_LOOKUP_KEY = 11;
	public static final int PROJECTION_CONT_THUMBNAIL_URI = 12;
	public static final int PROJECTION_CONT_CONTACTED = 13;
	public static final int PROJECTION_CONT_COST_SAVE = 14;

	/**
	 * Column positions in CONTACTS_SYNC_PROJECTION, as returned by getSyncCursor.
	 */
	public static final int PROJECTION_SYNC_ID_INDEX = 0;
	public static final int PROJECTION_SYNC_PHONE_ID_INDEX = 1;
	public static final int PROJECTION_SYNC_NUMBER = 2;

	/**
	 * Chooses the display name column by API level; getSortOrder and removeDuplicatedContacts rely
	 * on this column name.
	 */
	public static final String DISPLAY_NAME_PRIMARY = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Contacts.DISPLAY_NAME_PRIMARY
			: Contacts.DISPLAY_NAME;

	/**
	 * Before Honeycomb this falls back to Contacts._ID, so column 12 then holds an id rather than
	 * a thumbnail URI.
	 */
	public static final String PHOTO_THUMBNAIL_URI = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Contacts.PHOTO_THUMBNAIL_URI
			: Contacts._ID;

	private static final String[] SMALL_CONTACTS_PROJECTION = new String[] { Phone.CONTACT_ID, Phone._ID,
			DISPLAY_NAME_PRIMARY, Phone.DISPLAY_NAME_ALTERNATIVE, Phone.NUMBER };

	/**
	 * The order here must match the PROJECTION_CONT_* constants, because removeDuplicatedContacts
	 * and extractLabel read by fixed index.
	 */
	public static final String[] CONTACTS_PROJECTION = new String[] { Phone.CONTACT_ID, Phone._ID, DISPLAY_NAME_PRIMARY,
			Phone.DISPLAY_NAME_ALTERNATIVE, Phone.SORT_KEY_PRIMARY, Phone.SORT_KEY_ALTERNATIVE, Phone.NUMBER,
			Phone.LABEL, Phone.TYPE, RawContacts.ACCOUNT_NAME, Phone.PHOTO_ID, Phone.LOOKUP_KEY, PHOTO_THUMBNAIL_URI,
			Phone.TIMES_CONTACTED };

	/**
	 * Extends the projection with the cost_save column, which is read at
	 * PROJECTION_CONT_COST_SAVE; removeDuplicatedContacts detects this layout by its column count.
	 */
	private static final String[] CONTACTS_PROJECTION_CS = Utils.append(CONTACTS_PROJECTION, "cost_save");

	/**
	 * Callers that read PROJECTION_CONT_COST_SAVE should query with this projection, because only
	 * the cost_save variant has that column.
	 */
	public static String[] getProjection(Context context) {
		return CostSave.isCostsaveSupported(context) ? CONTACTS_PROJECTION_CS : CONTACTS_PROJECTION;
	}

	private static final String[] CONTACTS_SYNC_PROJECTION = new String[] { Phone.CONTACT_ID, Phone._ID, Phone.NUMBER };

	// join related projection
	private static final int CONTACT_ID_COLUMN_INDEX = 0;
	private static final int DISPLAY_NAME_COLUMN_INDEX = 1;
	private static final int PHOTO_THUMBNAIL_URI_COLUMN_INDEX = 2;
	private static final int PHOTO_ID_COLUMN_INDEX = 3;
	private static final int LOOKUP_KEY_COLUMN_INDEX = 4;
	/**
	 * In PROJECTION_CONTACT_DATA, column 8 is Phone.NUMBER, that is data1, and column 9 is
	 * NORMALIZED_NUMBER; in email rows data1 is the address.
	 */
	private static final int DATA1_COLUMN_INDEX = 8;
	private static final int DATA4_COLUMN_INDEX = 9;

	/**
	 * Used by runFastQuery for phone rows keyed by NAME_RAW_CONTACT_ID; the JOIN_* constants below
	 * give its column positions.
	 */
	private static final String[] JOIN_CONTACTS_PROJECTION = new String[] { CommonDataKinds.Phone.CONTACT_ID,
			CommonDataKinds.Phone.NAME_RAW_CONTACT_ID, Contacts.PHOTO_ID, Contacts.PHOTO_THUMBNAIL_URI, Contacts.LOOKUP_KEY, };
	private static final int JOIN_CONTACT_ID = 0;
	private static final int JOIN_NAME_RAW_CONTACT_ID = 1;
	private static final int JOIN_PHOTO_ID = 2;
	private static final int JOIN_PHOTO_THUMBNAIL_URI = 3;
	private static final int JOIN_LOOKUP_KEY = 4;

	/**
	 * Projection for the display-name join; its first five columns match the *_COLUMN_INDEX
	 * constants that parseCursor reads.
	 */
	private static final String[] PROJECTION_CONTACT = new String[] {
			Phone.CONTACT_ID, // 0
			ContactsContract.Contacts.DISPLAY_NAME, // 1
			Contacts.PHOTO_THUMBNAIL_URI, // 2
			Contacts.PHOTO_ID, // 3
			Contacts.LOOKUP_KEY // 4
			, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE,
			ContactsContract.RawContacts.DATA_SET };
	/**
	 * Same as PROJECTION_CONTACT plus the number columns read at DATA1_COLUMN_INDEX and
	 * DATA4_COLUMN_INDEX.
	 */
	private static final String[] PROJECTION_CONTACT_DATA = new String[] {
			Phone.CONTACT_ID, // 0
			ContactsContract.Contacts.DISPLAY_NAME, // 1
			Contacts.PHOTO_THUMBNAIL_URI, // 2
			Contacts.PHOTO_ID, // 3
			Contacts.LOOKUP_KEY // 4
			, ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE,
			ContactsContract.RawContacts.DATA_SET, ContactsContract.CommonDataKinds.Phone.NUMBER, // 8
			ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER }; // 9

	private static final String LOG_TAG = "ContactsHandler";
	/**
	 * Used as a substring in the NOT LIKE filters of the join queries and as an exact,
	 * case-insensitive match in isSimContact.
	 */
	static final String SIM_ACCOUNT_TYPE = "sim";

	// join condition
	private static final int TYPE_NAME = 0;
	private static final int TYPE_PHONENUMBER = 1;
	private static final int TYPE_EMAIL = 2;

	/**
	 * Maps a contact id to its JoinContactItem. getJoinContacts recreates it, parseCursor fills
	 * it, and both getJoinContacts and the sortJoinSetList comparator read it, so
	 * parseCursor(Cursor, int) needs a prior getJoinContacts reset or the map is null.
	 */
	private static Map<Long, JoinContactItem> mContactMap;

	/**
	 * Limit on group size; sortJoinSetList drops any merged set with more ids than this.
	 */
	static final int MAX_JOIN_RAW_CONTACT_COUNT = 8;

	private ContactsHandler() {

	}

	/**
	 * A null or non-positive id returns every phone row, ordered by phone id as text, the order in
	 * which CursorJoiner compares the sync's keys. A positive id restricts the result to that
	 * single phone row. The caller owns and must close the returned cursor.
	 */
	public static Cursor getSyncCursor(Context context, Long _phoneId) {
		Log.e("ContactsHandler", "getSyncCusor");
		ContentResolver cr = context.getContentResolver();
		Uri uri = Phone.CONTENT_URI;

		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = "CAST(" + Phone._ID + " AS TEXT)";
		if (_phoneId != null && _phoneId > 0) {
			selection = Phone._ID + " = ?";
			selectionArgs = new String[] { String.valueOf(_phoneId) };
		}

		return cr.query(uri, CONTACTS_SYNC_PROJECTION, selection, selectionArgs, sortOrder);
	}

	/**
	 * The lookup takes two steps. PhoneLookup finds the contact id and the number as stored, then
	 * every phone row of that contact is read. The result is null when the lookup finds nothing,
	 * the contact has no phone rows, or no row's number equals the stored number.
	 */
	@SuppressLint("UseSparseArrays")
	public static ContactInfo getContactByNumber(Context context, String number) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		ContentResolver cr = context.getContentResolver();
		Cursor phoneInfo = null;
		long contactId = -1;
		String contactPhoneNumber = "";

		try {
			phoneInfo = cr
					.query(uri, new String[] { PhoneLookup._ID, PhoneLookup.NUMBER }, null, null, null);
			// Only the first lookup match is used when several contacts share the number.
			if (phoneInfo != null && phoneInfo.getCount() > 0) {
				phoneInfo.moveToNext();
				contactId = phoneInfo.getLong(0);
				contactPhoneNumber = phoneInfo.getString(1);
			}
		} finally {
			if (phoneInfo != null && !phoneInfo.isClosed()) {
				phoneInfo.close();
			}
		}

		// -1 is the sentinel left when the lookup returned no row.
		if (contactId == -1) {
			return null;
		}

		uri = CommonDataKinds.Phone.CONTENT_URI;
		String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? ";
		String[] selectionArgs = { String.valueOf(contactId) };

		phoneInfo = cr.query(uri, getProjection(context), selection, selectionArgs, null);
		if (phoneInfo == null || phoneInfo.getCount() == 0) {
			if (phoneInfo != null) {
				phoneInfo.close();
			}
			return null;
		}

		long contactPhotoId = 0;
		long phoneId = 0;
		String name = "";
		String costSaveValue = null;
		Uri thumbnailUri = null;

		Map<Long, String> contactNumbers = new HashMap<Long, String>();
		Map<Long, String> numbersLabels = new HashMap<Long, String>();

		try {
			while (phoneInfo.moveToNext()) {
				// Contact-level fields come from the first row; later rows of the same contact
				// only add numbers and labels.
				if (phoneInfo.isFirst()) {
					contactId = phoneInfo.getLong(PROJECTION_CONT_ID_INDEX);
					contactPhotoId = phoneInfo.getLong(PROJECTION_CONT_PHOTO_ID);
					name = phoneInfo.getString(PROJECTION_CONT_DISPLAY_NAME);
					// The thumbnail URI is built only when a photo id is set, as the contact URI
					// plus the photo directory path.
					if (contactPhotoId != 0) {
						Uri lookupUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
						thumbnailUri = Uri.withAppendedPath(lookupUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
					}
					if (CostSave.isCostsaveSupported(context)) {
						costSaveValue = phoneInfo.getString(PROJECTION_CONT_COST_SAVE);
					}
				}
				String curNumber = phoneInfo.getString(PROJECTION_CONT_NUMBER);
				String label = extractLabel(context, phoneInfo);
				long pid = phoneInfo.getLong(PROJECTION_CONT_PHONE_ID_INDEX);
				// Both maps are keyed by the phone row id, so the same number stored twice gives
				// two entries.
				contactNumbers.put(pid, curNumber);
				numbersLabels.put(pid, label);

				// Compares against the number stored in the lookup row, not the caller's input, so
				// formatting in the argument does not affect the match.
				if (contactPhoneNumber.equals(curNumber)) {
					phoneId = pid;
				}
			}
		} finally {
			if (phoneInfo != null) {
				phoneInfo.close();
			}
		}

		// phoneId stays 0 when no row's number equalled the stored number, which yields null.
		if (phoneId == 0) {
			return null;
		}

		return new ContactInfo(contactId, contactPhotoId, name, phoneId, contactNumbers, numbersLabels,
				costSaveValue, thumbnailUri);
	}

	public static String getSortOrder(Context context) {
		// SORT_BY_LAST_NAME sorts on the alternative (last name first) display name; any other
		// setting sorts on the primary display name.
		return (ContactsDisplayOptions.getSortOrderConfig(context) == ContactsDisplayOptions.SORT_BY_LAST_NAME) ? Phone.DISPLAY_NAME_ALTERNATIVE
				: DISPLAY_NAME_PRIMARY;
	}

	public static Cursor runContactsSearch(Context context) {
		return runContactsSearch(context, getProjection(context));
	}

	/**
	 * The projection must follow the CONTACTS_PROJECTION layout, optionally with cost_save,
	 * because removeDuplicatedContacts reads by fixed index. The returned MatrixCursor is a copy,
	 * so the provider cursor is closed here.
	 */
	public static Cursor runContactsSearch(Context context, String[] projections) {
		Uri uri = Phone.CONTENT_URI;
		// contact_id breaks ties, so rows of one contact stay together within a name.
		String sortOrder = getSortOrder(context) + " COLLATE LOCALIZED,contact_id";
		// Keeps only contacts that have a phone number and a non-negative contact id.
		String where = "has_phone_number = 1 AND contact_id >= 0 ";

		Cursor contacts = context.getContentResolver().query(uri, projections, where, null, sortOrder);

		// Headers use the same column as the sort so that initials follow the row order.
		Cursor contactsList = addHeaderPositions(removeDuplicatedContacts(contacts, PROJECTION_CONT_NUMBER), getSortOrder(context));
		contacts.close();
		return contactsList;
	}

	/**
	 * Keeps the first row for each pair of display name and digits-only number and drops rows
	 * whose contact id is not positive. For example, Ann with "+1 555-0100" and Ann with
	 * "15550100" both reduce to "15550100", so the second row is dropped, while Bob with the same
	 * digits is kept.
	 */
	private static Cursor removeDuplicatedContacts(Cursor cursor, int contentColumn) {

		MatrixCursor newCursor = new MatrixCursor(cursor.getColumnNames());
		List<String> nameList = new ArrayList<String>();
		// Parallel lists: index i of nameList and of removeDuplicatedList come from the same kept
		// row.
		List<String> removeDuplicatedList = new ArrayList<String>();

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String numberContact = removeSpecialCharacter(cursor.getString(contentColumn)).trim();
				String helpName = cursor.getString(PROJECTION_CONT_DISPLAY_NAME);
				int contactId = cursor.getInt(PROJECTION_CONT_ID_INDEX);

				if (contactId > 0) {
					// The contains check lets most rows skip the pair scan; only a number already
					// seen needs the names compared.
					if (removeDuplicatedList.contains(numberContact)) {
						boolean isExist = false;
						for (int i = 0; i < removeDuplicatedList.size(); i++) {
							if (nameList.get(i).equals(helpName) && removeDuplicatedList.get(i).equals(numberContact)) {
								isExist = true;
								break;
							}
						}

						if (isExist) {
							continue;
						} else {
							nameList.add(helpName);
							removeDuplicatedList.add(numberContact);
						}

					} else {
						nameList.add(helpName);
						removeDuplicatedList.add(numberContact);
					}

					// Rebuilds the row in CONTACTS_PROJECTION order with the contact id as an int;
					// the output columns are the input's names, so the value count must match
					// them.
					Object[] values = new Object[] {
							cursor.getInt(PROJECTION_CONT_ID_INDEX),
							cursor.getLong(PROJECTION_CONT_PHONE_ID_INDEX),
							cursor.getString(PROJECTION_CONT_DISPLAY_NAME),
							cursor.getString(PROJECTION_CONT_DISPLAY_NAME_ALTERNATIVE),
							cursor.getString(PROJECTION_CONT_SORT_KEY_PRIMARY),
							cursor.getString(PROJECTION_CONT_SORT_KEY_ALTERNATIVE),
							cursor.getString(PROJECTION_CONT_NUMBER), cursor.getString(PROJECTION_CONT_LABEL),
							cursor.getInt(PROJECTION_CONT_TYPE), cursor.getString(PROJECTION_CONT_ACCOUNT_NAME),
							cursor.getLong(PROJECTION_CONT_PHOTO_ID), cursor.getString(PROJECTION_CONT_LOOKUP_KEY),
							cursor.getString(PROJECTION_CONT_THUMBNAIL_URI),
							cursor.getInt(PROJECTION_CONT_CONTACTED) };

					// cost_save is appended only when the input has the 15-column layout, keeping
					// the row width equal to the column count.
					if (cursor.getColumnCount() == CONTACTS_PROJECTION_CS.length) {
						values = Utils.append(values, cursor.getString(PROJECTION_CONT_COST_SAVE));
					}

					newCursor.addRow(values);
				}
			}
		}
		return newCursor;
	}

	/**
	 * Search by free text, with no deduplication or headers; the caller closes the cursor. The
	 * filter is stripped of whitespace, parentheses, Latin letters, dots, underscores and hyphens.
	 * If anything is left, rows match on the number or the name, otherwise on the name alone. For
	 * example, "Ann (555)" leaves "555" and matches either, while "Ann" leaves "" and matches only
	 * names.
	 */
	public static Cursor runContactsSearch(Context context, String searchFilter) {
		ContactsDisplayOptions.getSortSearchResultConfig(context);
		String sortOrder = "";
		String displayNameColumn = Phone.DISPLAY_NAME;

		String phoneColumn = Phone.NUMBER;

		sortOrder += getSortOrder(context) + " COLLATE LOCALIZED ASC, _id";

		Uri uri = Phone.CONTENT_URI;

		Cursor cursor;

		String strippedNumber = searchFilter.replaceAll("[\\s\\(\\)a-zA-Z._-]", "");
		if (!strippedNumber.equals("")) {
			// SQL replace strips '-', ' ', '(' and ')' from the stored number, so "555-0100"
			// matches a search for "5550100".
			String normalizedNumberColumn = "replace(replace(replace(replace(" + phoneColumn
					+ ", '-', ''), ' ', ''), '(', ''), ')', '')";
			String where = normalizedNumberColumn + " LIKE ?  OR " + displayNameColumn + " LIKE ?";

			String[] selectionArgs = new String[] { "%" + strippedNumber + "%", "%" + searchFilter + "%" };

			cursor = context.getContentResolver().query(uri, getProjection(context), where, selectionArgs, sortOrder);
		} else {
			String where = displayNameColumn + " LIKE ?";

			String[] selectionArgs = new String[] { "%" + searchFilter + "%" };

			cursor = context.getContentResolver().query(uri, getProjection(context), where, selectionArgs, sortOrder);
		}
		return cursor;
	}

	/**
	 * Enabled conditions come from Utils.loadConditionsArray. Each adds id sets, and then
	 * singleton sets are dropped, overlapping sets are merged, and sets over the limit are removed
	 * and the rest ordered. Every id in these sets was put into mContactMap by parseCursor, so
	 * each group has at least one child and get(0) has an element.
	 */
	public static List<JoinContactGroup> getJoinContacts(Context context, List<Buyer> _operators) {
		CharSequence[] optionsList = context.getResources().getTextArray(R.array.join_condition_setting_value);
		List<String> optionsKeys = Utils.loadConditionsArray(context);

		List<Set<Long>> mJoinSetList = new ArrayList<Set<Long>>();
		mContactMap = new HashMap<Long, JoinContactItem>();

		// The TYPE_* constants are positions in the join_condition_setting_value array, and the
		// stored keys are compared with those entries as strings.
		if (optionsKeys.contains(String.valueOf(optionsList[TYPE_NAME]))) {
			mJoinSetList.addAll(getJoinSetByDisplayName(context));
		}
		if (optionsKeys.contains(String.valueOf(optionsList[TYPE_PHONENUMBER]))) {
			mJoinSetList.addAll(getJoinSetByPhoneNumber(context));
		}
		if (optionsKeys.contains(String.valueOf(optionsList[TYPE_EMAIL]))) {
			mJoinSetList.addAll(getJoinSetByEmail(context));
		}

		// Trimming runs first, so a set that matched only one contact never enters the merge.
		mJoinSetList = trimJoinSet(mJoinSetList);
		mJoinSetList = uniqueSet(mJoinSetList);

		List<List<Long>> sortedJoinSetList = sortJoinSetList(mJoinSetList);

		List<JoinContactGroup> result = new ArrayList<JoinContactGroup>();
		for (List<Long> set : sortedJoinSetList) {
			JoinContactGroup group = new JoinContactGroup();
			for (Long id : set) {
				JoinContactItem contact = mContactMap.get(id);
				if (contact != null) {
					group.addChild(contact);
				}
			}

			// After sorting, the first child becomes the group's parent.
			Collections.sort(group.getChildren(), new JoinContactItemComparator());
			group.setParent(group.getChildren().get(0));
			result.add(group);
		}

		Collections.sort(result, new JoinContactGroupComparator());

		return result;
	}

	/**
	 * A TYPE_CUSTOM row uses its stored label; other types use the platform's localized label for
	 * the type. The cursor must be in CONTACTS_PROJECTION layout.
	 */
	public static String extractLabel(Context context, Cursor cursor) {
		final int type = cursor.getInt(PROJECTION_CONT_TYPE);
		return (type == Phone.TYPE_CUSTOM) ? cursor.getString(PROJECTION_CONT_LABEL)
				: context.getString(Phone.getTypeLabelResource(type));
	}

	/*
	 * Returns the SIM slot of the contact's account, or -1 if it is not a SIM contact
	 */
	public static int isSimContact(Context context, Cursor cursor) {
		// Examples: "sim" and "SIM1" give 0, "sim2" gives 1, "sim3" gives 2, and "sim4" or any
		// other account name gives -1.
		final String account_name = cursor.getString(PROJECTION_CONT_ACCOUNT_NAME);

		if (!SIM_ACCOUNT_TYPE.equalsIgnoreCase(account_name)) {

			for (int i = 0; i < 3; i++) {
				String sim = new StringBuilder().append(SIM_ACCOUNT_TYPE).append(i + 1).toString();
				if (sim.equalsIgnoreCase(account_name)) {
					return i;
				}
			}
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Debug dump of every contact; the two column constants match this two-column projection.
	 */
	public static void printContacts(Context context) {

		Cursor contacts = context.getContentResolver().query(Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null,
				Contacts.DISPLAY_NAME);
		try {

			Log.d(LOG_TAG, "*********    Contacts \n\n");
			if (contacts != null) {
				while (contacts.moveToNext()) {
					Log.d(LOG_TAG,
							" - Id:" + contacts.getString(CONTACT_ID_COLUMN_INDEX) + " - DisplayName: "
									+ contacts.getString(DISPLAY_NAME_COLUMN_INDEX));
				}
			}
		} finally {

			if (contacts != null && !contacts.isClosed()) {
				contacts.close();
			}
		}
	}

	/**
	 * Debug dump of all raw contacts with their name fields and account name.
	 */
	public static void printRawContacts(Context context) {
		final String[] RAW_CONTACTS_PROJECTION = { RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.DISPLAY_NAME_PRIMARY,
				RawContacts.DISPLAY_NAME_ALTERNATIVE, RawContacts.DISPLAY_NAME_SOURCE, RawContacts.ACCOUNT_NAME };

		Cursor rawcontacts = context.getContentResolver().query(RawContacts.CONTENT_URI, RAW_CONTACTS_PROJECTION, null, null,
				RawContacts.DISPLAY_NAME_PRIMARY);
		try {

			Log.d(LOG_TAG, "*********    Raw Contacts \n\n");
			if (rawcontacts != null) {
				while (rawcontacts.moveToNext()) {
					Log.d(LOG_TAG,
							" - Id:" + rawcontacts.getString(0) + " - ContactId:" + rawcontacts.getString(1) + " - PrimaryName: "
									+ rawcontacts.getString(2) + " - AlternativeName: " + rawcontacts.getString(3) + " - SourceName: "
									+ rawcontacts.getString(4) + " - AcountName: " + rawcontacts.getString(5));
				}
			}
		} finally {

			if (rawcontacts != null && !rawcontacts.isClosed()) {
				rawcontacts.close();
			}
		}

	}

	/**
	 * Debug dump of every data row, with all columns requested and located by name; the column
	 * read as Name is Phone.NUMBER, that is data1, whatever the row's kind.
	 */
	public static void printContactsData(Context context) {
		Cursor contacts = context.getContentResolver().query(Data.CONTENT_URI, null, null, null, null);
		try {

			Log.d(LOG_TAG, "*********    Data Contacts \n\n");
			if (contacts != null) {
				final int RAW_CONTACT_ID_COLUMN_INDEX = contacts.getColumnIndex(Data.RAW_CONTACT_ID);
				final int NAME_COLUMN_INDEX = contacts.getColumnIndex(Phone.NUMBER);
				final int DISPLAY_NAME_COLUMN_INDEX = contacts.getColumnIndex(Contacts.DISPLAY_NAME);
				final int LABEL_COLUMN_INDEX = contacts.getColumnIndex(Phone.LABEL);

				while (contacts.moveToNext()) {
					Log.d(LOG_TAG, " - RawContactId:" + contacts.getString(RAW_CONTACT_ID_COLUMN_INDEX) + " - Name: "
							+ contacts.getString(NAME_COLUMN_INDEX) + " - DisplayName: "
							+ contacts.getString(DISPLAY_NAME_COLUMN_INDEX) + " - Label: "
							+ contacts.getString(LABEL_COLUMN_INDEX));
				}
			}
		} finally {

			if (contacts != null && !contacts.isClosed()) {
				contacts.close();
			}
		}
	}

	public static String removeSpecialCharacter(String value) {
		// Keeps digits only: "+1 (555) 010-0" becomes "15550100", and null becomes "".
		return value != null ? value.replaceAll("[^\\d]+", "").trim() : "";
	}

	/*
	 * @return an " IN (...)" clause listing all raw ids of the given sets
	 */
	public static String inQueryString(List<Set<Long>> joinedContact) {
		// Ids of all sets are joined into one list, so [{3,5},{7}] gives " IN (3,5,7)", with the
		// order inside each set following its iteration order. An empty input gives " IN ()", and
		// an id in two sets is listed twice.
		StringBuffer selection = new StringBuffer();
		selection.append(" IN (");
		boolean found = false;
		for (int i = 0; i < joinedContact.size(); i++) {
			Set<Long> rawIds = joinedContact.get(i);
			for (Long element : rawIds) {
				selection.append(element + ",");
				found = true;
			}
		}
		if (found) {
			selection.deleteCharAt(selection.length() - 1);
		}
		selection.append(")");
		return selection.toString();
	}

	/*
	 * 
	 * @param context the context to retrieve the content resolver
	 * 
	 * @param joinedContact a Set Array of raw ids to be use as parameter for
	 * join query
	 * 
	 * @return the query of contacts (join)
	 */
	public static List<JoinContactGroup> runFastQuery(Context context, List<Set<Long>> joinedContact) {
		// A raw contact cursor, without deleted rows, and a phone cursor keyed by
		// NAME_RAW_CONTACT_ID are walked together. BOTH means the raw contact supplies its
		// contact's name, giving an item with photo, lookup key and contact id that is marked as
		// parent. RIGHT gives an item keyed by raw id and not marked. LEFT rows are ignored. A
		// later result for the same raw id replaces the earlier one in rawIdsMap.
		ContentResolver cr = context.getContentResolver();
		Map<Long, JoinContactItem> rawIdsMap = new HashMap<Long, JoinContactItem>();
		List<JoinContactGroup> result = new ArrayList<JoinContactGroup>();

		String selectionString = inQueryString(joinedContact);
		String selectionContactString = "deleted <> 1 and " + RawContacts._ID + selectionString;
		// Both are sorted by the id as text, the order in which CursorJoiner compares its keys.
		Cursor rawIdsCursor = cr.query(RawContacts.CONTENT_URI, null, selectionContactString, null, "CAST(" + RawContacts._ID + " AS TEXT)");

		// Filtering on NAME_RAW_CONTACT_ID means only the raw contact that names its aggregate can
		// get a BOTH result.
		Cursor joinCursor = context.getContentResolver().query(Phone.CONTENT_URI, JOIN_CONTACTS_PROJECTION,
				Phone.NAME_RAW_CONTACT_ID + " " + selectionString, null, "CAST(" + Phone.NAME_RAW_CONTACT_ID + " AS TEXT)");
		try {
			CursorJoiner joiner = new CursorJoiner(joinCursor, new String[] { Phone.NAME_RAW_CONTACT_ID }, rawIdsCursor,
					new String[] { RawContacts._ID });
			for (CursorJoiner.Result joinerResult : joiner) {
				switch (joinerResult) {
				case BOTH:
					Long photoID = joinCursor.getLong(JOIN_PHOTO_ID);
					Long contactID = joinCursor.getLong(JOIN_CONTACT_ID);
					String lookup_key = joinCursor.getString(JOIN_LOOKUP_KEY);
					String photo_uri = joinCursor.getString(JOIN_PHOTO_THUMBNAIL_URI);
					JoinContactItem curContactWithPhoto = parseCursor(rawIdsCursor, photo_uri, photoID, lookup_key, contactID);
					curContactWithPhoto.setParent(true);
					rawIdsMap.put(curContactWithPhoto.getRawId(), curContactWithPhoto);
					break;
				case RIGHT:
					// Long.getLong looks up a system property with that name rather than parsing
					// the text; with no such property it yields null, which parseCursor treats
					// like -1 by using the raw id as the item id.
					JoinContactItem curContact = parseCursor(rawIdsCursor, null, null, null, Long.getLong("-1"));
					curContact.setParent(false);
					rawIdsMap.put(curContact.getRawId(), curContact);
					break;
				case LEFT:
					break;
				}
			}
		} finally {
			if (joinCursor != null) {
				joinCursor.close();
			}
			if (rawIdsCursor != null) {
				rawIdsCursor.close();
			}
		}
		// Groups are built in the order of joinedContact. Ids missing from rawIdsMap, such as
		// deleted raw contacts, are skipped, and so is a set left with no child.
		for (Set<Long> rawIds : joinedContact) {
			JoinContactItem parent = null;
			List<JoinContactItem> children = new ArrayList<JoinContactItem>();
			for (Long rawId : rawIds) {
				if (rawIdsMap.get(rawId) != null && rawIdsMap.get(rawId).isParent()) {
					parent = rawIdsMap.get(rawId);
					children.add(parent);
				} else if (rawIdsMap.get(rawId) != null) {
					children.add(rawIdsMap.get(rawId));
				}
			}
			if (children.isEmpty()) {
				continue;
			}
			// With more than one child, the first child always becomes the parent, even when a
			// marked parent was found.
			if (parent == null || children.size() > 1) {
				parent = children.get(0);
			}
			result.add(new JoinContactGroup(parent, children));
		}

		return result;
	}

	/**
	 * Reads the raw id and the raw contact's primary display name by column name from the current
	 * raw contact row. The item id is the contact id when one is given and not -1, otherwise the
	 * raw id.
	 */
	private static JoinContactItem parseCursor(Cursor rawIdsCursor, String photoURI, Long photo, String lookup_key, Long contactID) {
		JoinContactItem contact = new JoinContactItem();
		Long rawID = rawIdsCursor.getLong(rawIdsCursor.getColumnIndex(RawContacts._ID));
		String name = rawIdsCursor.getString(rawIdsCursor.getColumnIndex(RawContacts.DISPLAY_NAME_PRIMARY));
		contact.setId((contactID == null || contactID == -1) ? rawID : contactID);
		if (photo != null) {
			contact.setContactPhotoID(photo);
		}
		if (photoURI != null) {
			contact.setPhoto(photoURI);
		}
		if (lookup_key != null) {
			contact.setLookupKey(lookup_key);
		}
		contact.setRawId(rawID);
		contact.setName(name);

		return contact;
	}

	/*
	 * @return all entry joined manually by the user
	 */
	public static List<Set<Long>> findAllEntries(Context context) {

		// Each keep-together exception row becomes one set of two raw ids, or one id if both are
		// equal. Overlapping pairs are not merged here, which uniqueSet can do afterwards.
		List<Set<Long>> mJoinSetList = new ArrayList<Set<Long>>();
		Cursor mCursor = context.getContentResolver().query(AggregationExceptions.CONTENT_URI, null,
				AggregationExceptions.TYPE + "=" + AggregationExceptions.TYPE_KEEP_TOGETHER, null, null);
		if (mCursor != null) {
			try {
				while (mCursor.moveToNext()) {
					Set<Long> rawIds = new HashSet<Long>();
					Long rawID1 = mCursor.getLong(mCursor.getColumnIndex(AggregationExceptions.RAW_CONTACT_ID1));
					Long rawID2 = mCursor.getLong(mCursor.getColumnIndex(AggregationExceptions.RAW_CONTACT_ID2));
					rawIds.add(rawID1);
					rawIds.add(rawID2);
					mJoinSetList.add(rawIds);
				}
			} finally {
				if (mCursor != null) {
					mCursor.close();
				}
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}
		return mJoinSetList;
	}

	/**
	 * @param context the context to retrieve the content resolver
	 * @param joinedContact join set list to be cleared up
	 */
	public static void removeDeletedContactsList(Context context, List<Set<Long>> joinedContact) {
		// Edits the list in place: every set holding a raw id that the provider marks as deleted
		// is removed. For example, with [{1,2},{3,4}] and raw contact 3 deleted, only {1,2}
		// remains.
		String selectionString = inQueryString(joinedContact);
		String selectionContactString = "deleted == 1 and " + RawContacts._ID + selectionString;
		Cursor mCursor = context.getContentResolver().query(RawContacts.CONTENT_URI, null, selectionContactString, null, null);
		if (mCursor != null) {
			try {
				while (mCursor.moveToNext()) {
					Long rawContactId = mCursor.getLong(mCursor.getColumnIndex(RawContacts._ID));
					for (int i = 0; i < joinedContact.size(); i++) {
						Set<Long> rawIds = joinedContact.get(i);
						// The break ends the scan of a set that was just removed; i steps back so
						// the set that took its place is scanned too.
						loop: for (Long selElement : rawIds) {
							if (selElement.compareTo(rawContactId) == 0) {
								joinedContact.remove(rawIds);
								i--;
								break loop;
							}
						}
					}
				}
			} finally {
				if (mCursor != null) {
					mCursor.close();
				}
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}
	}

	/**
	 * @param mJoinSetList a join set list containing all join entries
	 * @return the unique join set list containing all the join entries (even
	 * 	to different entries like A-B, B-C)  as one
	 */
	public static List<Set<Long>> uniqueSet(List<Set<Long>> mJoinSetList) {
		// Two merge passes join chains that one pass leaves split. With {1,2},{3,4},{2,3}, the
		// first pass gives [{1,2,3},{3,4}], because {3,4} was already placed, and the second pass
		// gives [{1,2,3,4}]. The input sets themselves are modified.
		List<Set<Long>> mergedJoinSetList = mergeSet(mJoinSetList);
		mergedJoinSetList = mergeSet(mergedJoinSetList);
		return mergedJoinSetList;
	}

	/**
	 * @param setList a join set list containing all join entries
	 * @return the unique join set list containing all the join entries merged
	 */
	private static List<Set<Long>> mergeSet(List<Set<Long>> setList) {
		// Each set is merged into the first result set it overlaps. removeAll returns true only if
		// they share an id, and addAll then restores the union. The absorbed set is cleared and
		// not added.
		List<Set<Long>> mergedJoinSetList = new ArrayList<Set<Long>>();
		for (int i = 0; i < setList.size(); i++) {
			Set<Long> aSet = setList.get(i);
			boolean hasMerged = false;
			for (int j = 0; j < mergedJoinSetList.size(); j++) {
				Set<Long> bSet = mergedJoinSetList.get(j);
				if (bSet.removeAll(aSet)) {
					bSet.addAll(aSet);
					aSet.clear();
					hasMerged = true;
					break;
				}
			}
			if (hasMerged == false) {
				mergedJoinSetList.add(aSet);
			}
		}
		return mergedJoinSetList;
	}

	/*
	 * @return list of contact sets whose display name is equal to any other contact
	 */
	private static List<Set<Long>> getJoinSetByDisplayName(Context context) {

		// Picks phone rows outside SIM accounts whose contact's display name occurs more than once
		// in view_contacts. Sorting by display name puts equal names next to each other, which
		// parseCursor needs to group them.
		Uri phoneUri = CommonDataKinds.Phone.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(ContactsContract.Directory.DEFAULT)).build();

		String selection = RawContacts.ACCOUNT_TYPE + " NOT LIKE '%" + SIM_ACCOUNT_TYPE + "%' AND ( " + RawContacts.CONTACT_ID + " IN ( "
				+ "SELECT " + RawContacts._ID + " FROM view_contacts AS lhs " + "JOIN  (SELECT " + Contacts.DISPLAY_NAME + " FROM view_contacts "
				+ "GROUP BY " + Contacts.DISPLAY_NAME + " HAVING COUNT(*) > 1) AS rhs " + "ON lhs." + Contacts.DISPLAY_NAME + " = rhs."
				+ Contacts.DISPLAY_NAME + " ) )";

		Cursor cursor = context.getContentResolver().query(phoneUri, PROJECTION_CONTACT, selection, null, Contacts.DISPLAY_NAME);

		List<Set<Long>> mJoinSetList;
		if (cursor != null) {
			try {
				mJoinSetList = parseCursor(cursor, TYPE_NAME);
			} finally {
				cursor.close();
			}
		} else {
			mJoinSetList = new ArrayList<Set<Long>>();
		}
		return mJoinSetList;
	}

	private static List<Set<Long>> getJoinSetByPhoneNumber(Context context) {
		// Two queries find duplicates, one by normalized number and one by raw number, each sorted
		// by its own key so that equal values come in runs. Their set lists are concatenated and
		// may overlap until uniqueSet merges them. If either query returns null, the result is
		// empty.
		Uri phoneUri = CommonDataKinds.Phone.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(ContactsContract.Directory.DEFAULT)).build();

		String phoneMimeType = "'" + Phone.CONTENT_ITEM_TYPE + "'";

		String selection = RawContacts.ACCOUNT_TYPE + " NOT LIKE '%" + SIM_ACCOUNT_TYPE + "%' AND " + Phone._ID + " IN ( " + "SELECT "
				+ Data._ID + " FROM view_data AS lhs " + "JOIN (SELECT " + Phone.NORMALIZED_NUMBER + " FROM view_data WHERE " + Data.MIMETYPE + "="
				+ phoneMimeType + "  GROUP BY " + Phone.NORMALIZED_NUMBER + " HAVING COUNT(*) > 1) AS rhs " + "ON lhs." + Phone.NORMALIZED_NUMBER
				+ " = rhs." + Phone.NORMALIZED_NUMBER + " WHERE " + Data.MIMETYPE + "=" + phoneMimeType + " ) ";

		String selection2 = RawContacts.ACCOUNT_TYPE + " NOT LIKE '%" + SIM_ACCOUNT_TYPE + "%' AND " + Phone._ID + " IN ( " + "SELECT "
				+ Data._ID + " FROM view_data AS lhs " + "JOIN (SELECT " + Phone.NUMBER + " FROM view_data WHERE " + Data.MIMETYPE + "="
				+ phoneMimeType + "  GROUP BY " + Phone.NUMBER + " HAVING COUNT(*) > 1) AS rhs " + "ON lhs." + Phone.NUMBER
				+ " = rhs." + Phone.NUMBER + " WHERE " + Data.MIMETYPE + "=" + phoneMimeType + " ) ";

		Cursor cursor = context.getContentResolver().query(phoneUri, PROJECTION_CONTACT_DATA, selection, null, Phone.NORMALIZED_NUMBER);
		Cursor cursor2 = context.getContentResolver().query(phoneUri, PROJECTION_CONTACT_DATA, selection2, null, Phone.NUMBER);

		List<Set<Long>> mJoinSetList;
		if (cursor != null && cursor2 != null) {
			try {
				mJoinSetList = parseCursor(cursor, TYPE_PHONENUMBER);
				List<Set<Long>> mJoinSetList2 = parseCursor(cursor2, TYPE_PHONENUMBER);
				mJoinSetList.addAll(mJoinSetList2);
			} finally {
				cursor.close();
				cursor2.close();
			}
		} else {
			mJoinSetList = new ArrayList<Set<Long>>();
		}
		return mJoinSetList;
	}

	private static List<Set<Long>> getJoinSetByEmail(Context context) {
		// Picks email rows outside SIM accounts whose address occurs more than once, sorted by
		// address and then contact id so that equal addresses come in runs.
		Uri emailUri = CommonDataKinds.Email.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(ContactsContract.Directory.DEFAULT)).build();

		String emailMimeType = "'" + Email.CONTENT_ITEM_TYPE + "'";

		String selection = RawContacts.ACCOUNT_TYPE + " NOT LIKE '%" + SIM_ACCOUNT_TYPE + "%' AND " + Email._ID + " IN ( " + "SELECT " + Data._ID
				+ " FROM view_data AS lhs " + "JOIN (SELECT " + Email.DATA + " FROM view_data WHERE " + Data.MIMETYPE + "=" + emailMimeType + " GROUP BY "
				+ Email.DATA + " HAVING COUNT(*) > 1) AS rhs " + "ON lhs." + Email.DATA + " = rhs." + Email.DATA + " WHERE " + Data.MIMETYPE + "="
				+ emailMimeType + " )";

		Cursor cursor = context.getContentResolver().query(emailUri, PROJECTION_CONTACT_DATA, selection, null, Email.DATA + ", "
				+ Email.CONTACT_ID);

		List<Set<Long>> mJoinSetList;
		if (cursor != null) {
			try {
				mJoinSetList = parseCursor(cursor, TYPE_EMAIL);
			} finally {
				cursor.close();
			}
		} else {
			mJoinSetList = new ArrayList<Set<Long>>();
		}
		return mJoinSetList;
	}

	/**
	 * Walks rows sorted by the join key and starts a new set whenever the key differs from the
	 * previous row's. For example, names Ann(1), Ann(2), Bob(3) give {1,2} and {3}; trimJoinSet
	 * later drops the singleton {3}. The first row always opens a set because prevContact is null.
	 */
	private static List<Set<Long>> parseCursor(Cursor cursor, int conditionType) {
		List<Set<Long>> contactSetList = new ArrayList<Set<Long>>();
		JoinContactItem prevContact = null;
		Set<Long> contactIdSet = new HashSet<Long>();

		while (cursor.moveToNext()) {
			boolean addNextGroup = false;
			JoinContactItem curContact = new JoinContactItem();
			curContact.setId(cursor.getLong(CONTACT_ID_COLUMN_INDEX));
			curContact.setName(cursor.getString(DISPLAY_NAME_COLUMN_INDEX));
			curContact.setPhoto(cursor.getString(PHOTO_THUMBNAIL_URI_COLUMN_INDEX));
			curContact.setContactPhotoID(cursor.getLong(PHOTO_ID_COLUMN_INDEX));
			curContact.setLookupKey(cursor.getString(LOOKUP_KEY_COLUMN_INDEX));

			// Rows with no name are skipped for the name join and do not become prevContact.
			if (conditionType == TYPE_NAME && curContact.getName() == null) {
				continue;
			}

			// Set default values to avoid potential null key in map.
			if (curContact.getName() == null) {
				curContact.setName("");
			}

			switch (conditionType) {
			case TYPE_NAME:
				if (prevContact == null || !prevContact.getName().equals(curContact.getName())) {
					addNextGroup = true;
				}
				break;
			case TYPE_PHONENUMBER:
				// The normalized number is preferred, then the raw number, then "", so the key is
				// never null for equals.
				curContact.setPhoneNumber(cursor.getString(DATA4_COLUMN_INDEX));
				if (curContact.getPhoneNumber() == null) {
					curContact.setPhoneNumber(cursor.getString(DATA1_COLUMN_INDEX));
				}
				if (curContact.getPhoneNumber() == null) {
					curContact.setPhoneNumber("");
				}
				if (prevContact == null || !(curContact.getPhoneNumber().equals(prevContact.getPhoneNumber()))) {
					addNextGroup = true;
				}
				break;
			case TYPE_EMAIL:
				// Column 8 is data1, which in email rows holds the address.
				curContact.setEmail(cursor.getString(DATA1_COLUMN_INDEX));
				if (curContact.getEmail() == null) {
					curContact.setEmail("");
				}
				if (prevContact == null || !(curContact.getEmail().equals(prevContact.getEmail()))) {
					addNextGroup = true;
				}
				break;
			}

			if (addNextGroup) {
				contactIdSet = new HashSet<Long>();
				contactSetList.add(contactIdSet);
			}
			contactIdSet.add(curContact.getId());

			// The first item seen for a contact id is kept; later matches only fill its still-null
			// phone or email, so an item found by name and then by phone gets the number.
			if (mContactMap.containsKey(curContact.getId())) {
				JoinContactItem contact = mContactMap.get(curContact.getId());
				if (contact.getPhoneNumber() == null) {
					contact.setPhoneNumber(curContact.getPhoneNumber());
				}
				if (contact.getEmail() == null) {
					contact.setEmail(curContact.getEmail());
				}
			} else {
				mContactMap.put(curContact.getId(), curContact);
			}

			prevContact = curContact;
		}

		return contactSetList;
	}

	/**
	 * Removes the first operator name found at the end of the name, compared in lower case for the
	 * current locale. For example, with operator "work", "Ann Work" becomes "Ann". A null name
	 * gives "".
	 */
	private static String getDisplayBaseName(String name, Context context, List<Buyer> _operators) {
		if (name != null) {
			Locale currentLocale = context.getResources().getConfiguration().locale;
			String baseName = name.trim().toLowerCase(currentLocale);
			for (Buyer b : _operators) {
				String operatorName = b.getName().toLowerCase(currentLocale).trim();
				if (baseName.endsWith(operatorName)) {
					int index = baseName.lastIndexOf(operatorName);
					name = name.substring(0, index).trim();
					break;
				}
			}

			return name;
		} else {
			return "";
		}
	}

	/**
	 * Keeps only sets with two or more ids, since a single contact has nothing to join with.
	 */
	private static List<Set<Long>> trimJoinSet(List<Set<Long>> joinSet) {
		List<Set<Long>> newJoinSet = new ArrayList<Set<Long>>();
		for (Set<Long> item : joinSet) {
			if (item.size() > 1) {
				newJoinSet.add(item);
			}
		}
		return newJoinSet;
	}

	/**
	 * Each set is copied into a list in its iteration order, and lists longer than
	 * MAX_JOIN_RAW_CONTACT_COUNT are dropped. The lists are ordered by the id of their first
	 * element, looked up in mContactMap.
	 */
	private static List<List<Long>> sortJoinSetList(List<Set<Long>> joinSet) {
		List<List<Long>> listOfSet = new ArrayList<List<Long>>();
		for (Set<Long> set : joinSet) {
			List<Long> list = new ArrayList<Long>();
			list.addAll(set);
			if (list.size() <= MAX_JOIN_RAW_CONTACT_COUNT) {
				listOfSet.add(list);
			}
		}

		final Comparator<List<Long>> comparator = new Comparator<List<Long>>() {
			@Override
			public int compare(List<Long> lhs, List<Long> rhs) {
				JoinContactItem lContact = mContactMap.get(lhs.get(0));
				JoinContactItem rContact = mContactMap.get(rhs.get(0));
				Long lhsId = lContact.getId();
				Long rhsId = rContact.getId();
				return lhsId.compareTo(rhsId);
			}
		};

		Collections.sort(listOfSet, comparator);

		return listOfSet;
	}

	/**
	 * A header row is inserted before each row whose initial differs from the previous row's
	 * initial. Header rows hold -1 in integer and float columns and the initial in all others, so
	 * they can be told apart by a -1 id. The input must already be sorted by the name column
	 * given to get one header per letter.
	 */
	public static Cursor addHeaderPositions(Cursor cursor, String nameColumn) {
		// Example: names Ann, Amy, Bob give the rows A-header, Ann, Amy, B-header, Bob.
		// lastInitial starts as ' ', so the first row gets a header unless its initial converts to
		// ' '. Column types are read from the current source row, so a null value takes the
		// default branch: the header gets the initial and the data row gets a null string.
		String[] columnNames = cursor.getColumnNames();
		MatrixCursor newCursor = new MatrixCursor(columnNames);

		char lastInitial = ' ';
		int movePos = 0;
		while (cursor.moveToNext()) {
			char firstCharacter;
			String currentName = cursor.getString(cursor.getColumnIndex(nameColumn));
			if (currentName.length() > 0) {
				firstCharacter = ExtAlphabetIndexer.convertToKnownLetter(currentName.charAt(0));
			} else {
				// A name with no characters is filed under '#'.
				firstCharacter = ExtAlphabetIndexer.SYMBOL_LETTER;
			}

			if (lastInitial != firstCharacter) {
				lastInitial = firstCharacter;
				RowBuilder headerRow = newCursor.newRow();
				for (String columnName : columnNames) {
					switch (cursor.getType(cursor.getColumnIndex(columnName))) {
					case Cursor.FIELD_TYPE_INTEGER:
						headerRow.add(-1);
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						headerRow.add(-1);
						break;
					default:
						headerRow.add(firstCharacter);
					}
				}
				movePos++;
			}
			RowBuilder curRow = newCursor.newRow();
			for (String columnName : columnNames) {
				switch (cursor.getType(cursor.getColumnIndex(columnName))) {
				case Cursor.FIELD_TYPE_INTEGER:
					curRow.add(cursor.getInt(cursor.getColumnIndex(columnName)));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					curRow.add(cursor.getLong(cursor.getColumnIndex(columnName)));
					break;
				default:
					curRow.add(cursor.getString(cursor.getColumnIndex(columnName)));
				}
			}
			movePos++;
		}

		return newCursor;
	}

}
