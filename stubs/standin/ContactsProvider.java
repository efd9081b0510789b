/*
 * Stand-in for the phone's contacts store (authority com.android.contacts). Under Robolectric there
 * is no contacts provider, so this small SQLite provider answers the queries the app makes through
 * ContactsContract: raw contacts, their data rows (names, phones, emails), the contacts they are
 * grouped into, phone lookup and aggregation exceptions (join and separate).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.DisplayNameSources;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ContactsProvider extends ContentProvider {
	public static final String DATABASE_NAME = "standin_contacts.db";

	private static final String PHONE = "'" + Phone.CONTENT_ITEM_TYPE + "'";
	private static final String EMAIL = "'" + Email.CONTENT_ITEM_TYPE + "'";
	private static final String PHOTO = "'" + Photo.CONTENT_ITEM_TYPE + "'";

	private static final int DATA = 1;
	private static final int PHONES = 2;
	private static final int EMAILS = 3;
	private static final int CONTACTS = 4;
	private static final int RAW_CONTACTS = 5;
	private static final int RAW_CONTACTS_ID = 6;
	private static final int PHONE_LOOKUP = 7;
	private static final int AGGREGATION_EXCEPTIONS = 8;
	private static final int CONTACT_PHOTO = 9;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String a = ContactsContract.AUTHORITY;
		sUriMatcher.addURI(a, "data", DATA);
		sUriMatcher.addURI(a, "data/phones", PHONES);
		sUriMatcher.addURI(a, "data/emails", EMAILS);
		sUriMatcher.addURI(a, "contacts", CONTACTS);
		sUriMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
		sUriMatcher.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
		sUriMatcher.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		sUriMatcher.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
		sUriMatcher.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
	}

	/**
	 * Rows of the default order come in id order, as SQLite gives them; as with the phone's own
	 * store, a caller that needs another order asks for it.
	 */
	private static final String DATA_ORDER = "_id";
	private static final String RAW_CONTACTS_ORDER = "_id";

	/** One row per phone, with the columns of ContactsContract.PhoneLookup. */
	private static final String PHONE_LOOKUP_ROWS = "(SELECT contact_id AS _id, contact_id, _id AS data_id,"
			+ " data1 AS number, data2 AS type, data3 AS label, data4 AS normalized_number, display_name,"
			+ " lookup, photo_id, photo_thumb_uri, has_phone_number FROM view_data WHERE mimetype = " + PHONE + ")";

	private DatabaseHelper mDbHelper;

	@Override
	public boolean onCreate() {
		mDbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives null here, unlike the phone's contacts provider, which returns a MIME
		// type for each URI it serves, such as Contacts.CONTENT_TYPE for contacts.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String table;
		String filter = null;
		String defaultOrder = "_id";
		switch (sUriMatcher.match(uri)) {
			case DATA:
				table = "view_data";
				defaultOrder = DATA_ORDER;
				break;
			case PHONES:
				table = "view_data";
				filter = "mimetype = " + PHONE;
				defaultOrder = DATA_ORDER;
				break;
			case EMAILS:
				table = "view_data";
				filter = "mimetype = " + EMAIL;
				defaultOrder = DATA_ORDER;
				break;
			case CONTACTS:
				table = "view_contacts";
				break;
			case RAW_CONTACTS:
				table = "raw_contacts";
				defaultOrder = RAW_CONTACTS_ORDER;
				break;
			case RAW_CONTACTS_ID:
				table = "raw_contacts";
				filter = "_id = " + ContentUris.parseId(uri);
				break;
			case PHONE_LOOKUP:
				// The number in the path is the whole query; a selection is not used here.
				table = PHONE_LOOKUP_ROWS;
				filter = "data_id IN (" + TextUtils.join(",", matchingPhones(db, uri.getLastPathSegment())) + ")";
				defaultOrder = "_id, data_id";
				selection = null;
				selectionArgs = null;
				break;
			case AGGREGATION_EXCEPTIONS:
				table = "aggregation_exceptions";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String order = TextUtils.isEmpty(sortOrder) ? defaultOrder : sortOrder;
		Cursor c = db.query(table, projection, where(filter, selection), selectionArgs, null, null, order);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	/**
	 * contacts/<id>/photo: the contact's photo, as the image file it was given.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (sUriMatcher.match(uri) != CONTACT_PHOTO) {
			throw new FileNotFoundException(uri.toString());
		}
		Cursor c = mDbHelper.getReadableDatabase().rawQuery("SELECT data15 FROM data WHERE _id ="
				+ " (SELECT photo_id FROM view_contacts WHERE _id = ?)", new String[] { uri.getPathSegments().get(1) });
		try {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			File photo = new File(getContext().getCacheDir(), "photo_" + uri.getPathSegments().get(1));
			try (FileOutputStream out = new FileOutputStream(photo)) {
				out.write(c.getBlob(0));
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			}
			return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			c.close();
		}
	}

	/**
	 * Data ids of the phones whose number matches: the same digits, or the same last 8 digits
	 * when both numbers have at least 8.
	 */
	private static List<Long> matchingPhones(SQLiteDatabase db, String number) {
		List<Long> ids = new ArrayList<Long>();
		String wanted = digits(number);
		Cursor c = db.rawQuery("SELECT _id, data1 FROM view_data WHERE mimetype = " + PHONE, null);
		try {
			while (c.moveToNext()) {
				String stored = digits(c.getString(1));
				boolean same = stored.length() > 0 && stored.equals(wanted);
				boolean sameEnd = stored.length() >= 8 && wanted.length() >= 8
						&& stored.endsWith(wanted.substring(wanted.length() - 8));
				if (same || sameEnd) {
					ids.add(c.getLong(0));
				}
			}
		} finally {
			c.close();
		}
		return ids;
	}

	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		values = values == null ? new ContentValues() : new ContentValues(values);
		long id;
		switch (sUriMatcher.match(uri)) {
			case RAW_CONTACTS:
				// A new raw contact stands alone in a new contact.
				id = db.insertOrThrow("raw_contacts", RawContacts.ACCOUNT_NAME, values);
				ContentValues contact = new ContentValues();
				contact.put(Contacts.NAME_RAW_CONTACT_ID, id);
				values.clear();
				values.put(RawContacts.CONTACT_ID, db.insertOrThrow("contacts", null, contact));
				db.update("raw_contacts", values, "_id = " + id, null);
				break;
			case DATA:
				id = insertData(db, values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	private static long insertData(SQLiteDatabase db, ContentValues values) {
		Long rawContactId = values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
		if (rawContactId == null) {
			throw new IllegalArgumentException("raw_contact_id is required");
		}
		if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
			normalizeNumber(values);
		}
		long id = db.insertOrThrow("data", null, values);
		updateRawContactName(db, rawContactId);
		return id;
	}

	/** Fills Phone.NORMALIZED_NUMBER from Phone.NUMBER when the caller did not give it. */
	private static void normalizeNumber(ContentValues values) {
		String number = values.getAsString(Phone.NUMBER);
		if (number != null && !values.containsKey(Phone.NORMALIZED_NUMBER)) {
			values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.normalizeNumber(number));
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count = 1;
		switch (sUriMatcher.match(uri)) {
			case RAW_CONTACTS:
			case RAW_CONTACTS_ID:
				count = db.update("raw_contacts", values, where(idFilter(uri), selection), selectionArgs);
				break;
			case AGGREGATION_EXCEPTIONS:
				setAggregationException(db, values);
				break;
			// Updates to data rows or contacts throw here, while the phone's provider accepts
			// both. So a display name changes only when a data row is inserted.
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return count;
	}

	/**
	 * Only raw contacts are deleted; like the phone until the next sync, a raw contact stays,
	 * marked deleted, and leaves its contact.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = sUriMatcher.match(uri);
		if (match != RAW_CONTACTS && match != RAW_CONTACTS_ID) {
			// Data rows and contacts cannot be deleted here, while the phone's provider deletes
			// both.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		ContentValues deleted = new ContentValues();
		deleted.put(RawContacts.DELETED, 1);
		int count = db.update("raw_contacts", deleted, where(idFilter(uri), selection), selectionArgs);
		regroup(db);
		notifyChange();
		return count;
	}

	/**
	 * Observers of the whole authority and of Contacts.CONTENT_URI (which the app watches) are
	 * told; Robolectric only notifies observers registered at or above the notified URI.
	 */
	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		getContext().getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
	}

	private static String idFilter(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && TextUtils.isDigitsOnly(last) ? "_id = " + last : null;
	}

	private static String where(String filter, String selection) {
		if (TextUtils.isEmpty(selection)) {
			return filter;
		}
		return filter == null ? selection : filter + " AND (" + selection + ")";
	}

	/**
	 * The raw contact's display name comes from its structured name, or else its first phone
	 * number, or else its first email address. The alternative name puts the last word first:
	 * "Maria da Silva" gives "Silva, Maria da".
	 */
	private static void updateRawContactName(SQLiteDatabase db, long rawContactId) {
		// Only structured names, phones and emails count here. The phone's store also takes
		// nicknames and organizations as display name sources, ranked between a structured name
		// and a phone.
		String name = null;
		String alternative = null;
		int source = DisplayNameSources.UNDEFINED;
		Cursor c = db.rawQuery("SELECT mimetype, data1, data2, data3 FROM data WHERE raw_contact_id = "
				+ rawContactId + " ORDER BY _id", null);
		try {
			while (c.moveToNext()) {
				String mimetype = c.getString(0);
				String value = c.getString(1);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && source < DisplayNameSources.STRUCTURED_NAME) {
					String given = c.getString(2);
					String family = c.getString(3);
					if (value == null) {
						value = TextUtils.isEmpty(family) ? given : TextUtils.isEmpty(given) ? family : given + " " + family;
					}
					if (value != null) {
						source = DisplayNameSources.STRUCTURED_NAME;
						name = value.trim();
						alternative = !TextUtils.isEmpty(given) && !TextUtils.isEmpty(family) ? family + ", " + given
								: alternativeName(name);
					}
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype) && source < DisplayNameSources.PHONE && value != null) {
					source = DisplayNameSources.PHONE;
					name = alternative = value;
				} else if (Email.CONTENT_ITEM_TYPE.equals(mimetype) && source < DisplayNameSources.EMAIL && value != null) {
					source = DisplayNameSources.EMAIL;
					name = alternative = value;
				}
			}
		} finally {
			c.close();
		}
		ContentValues values = new ContentValues();
		values.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
		values.put(RawContacts.DISPLAY_NAME_ALTERNATIVE, alternative);
		values.put(RawContacts.SORT_KEY_PRIMARY, name);
		values.put(RawContacts.SORT_KEY_ALTERNATIVE, alternative);
		values.put(RawContacts.DISPLAY_NAME_SOURCE, source);
		db.update("raw_contacts", values, "_id = " + rawContactId, null);
	}

	private static String alternativeName(String name) {
		int space = name.lastIndexOf(' ');
		return space < 0 ? name : name.substring(space + 1) + ", " + name.substring(0, space).trim();
	}

	/**
	 * Stores or replaces the rule for the pair (TYPE_AUTOMATIC removes it), then regroups the raw
	 * contacts into contacts.
	 */
	private static void setAggregationException(SQLiteDatabase db, ContentValues values) {
		Integer type = values.getAsInteger(AggregationExceptions.TYPE);
		Long id1 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1);
		Long id2 = values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2);
		if (type == null || id1 == null || id2 == null) {
			throw new IllegalArgumentException("type, raw_contact_id1 and raw_contact_id2 are required");
		}
		String[] pair = { String.valueOf(Math.min(id1, id2)), String.valueOf(Math.max(id1, id2)) };
		db.delete("aggregation_exceptions", "raw_contact_id1 = ? AND raw_contact_id2 = ?", pair);
		if (type != AggregationExceptions.TYPE_AUTOMATIC) {
			ContentValues rule = new ContentValues();
			rule.put(AggregationExceptions.TYPE, type);
			rule.put(AggregationExceptions.RAW_CONTACT_ID1, pair[0]);
			rule.put(AggregationExceptions.RAW_CONTACT_ID2, pair[1]);
			db.insertOrThrow("aggregation_exceptions", null, rule);
		}
		regroup(db);
	}

	/**
	 * Groups the raw contacts that are not deleted into contacts: KEEP_TOGETHER rules link raw
	 * contacts (transitively, in the order the rules were made) unless a link would put a
	 * KEEP_SEPARATE pair into one contact; every other raw contact stands alone. A group keeps the
	 * lowest contact id its members already had (if no earlier group took it), its first member
	 * names it, and contacts left without members are removed.
	 */
	private static void regroup(SQLiteDatabase db) {
		Map<Long, Long> contactOf = new LinkedHashMap<Long, Long>();
		Map<Long, Long> root = new HashMap<Long, Long>();
		Cursor c = db.rawQuery("SELECT _id, contact_id FROM raw_contacts WHERE deleted = 0 ORDER BY _id", null);
		try {
			while (c.moveToNext()) {
				contactOf.put(c.getLong(0), c.isNull(1) ? null : c.getLong(1));
				root.put(c.getLong(0), c.getLong(0));
			}
		} finally {
			c.close();
		}

		List<long[]> apart = new ArrayList<long[]>();
		List<long[]> together = new ArrayList<long[]>();
		c = db.rawQuery("SELECT type, raw_contact_id1, raw_contact_id2 FROM aggregation_exceptions ORDER BY _id", null);
		try {
			while (c.moveToNext()) {
				long[] pair = { c.getLong(1), c.getLong(2) };
				if (root.containsKey(pair[0]) && root.containsKey(pair[1])) {
					(c.getInt(0) == AggregationExceptions.TYPE_KEEP_SEPARATE ? apart : together).add(pair);
				}
			}
		} finally {
			c.close();
		}
		for (long[] link : together) {
			long a = find(root, link[0]);
			long b = find(root, link[1]);
			if (a != b && !kept(root, apart, a, b)) {
				root.put(Math.max(a, b), Math.min(a, b));
			}
		}

		// Groups by their lowest member, members in id order.
		Map<Long, List<Long>> groups = new TreeMap<Long, List<Long>>();
		for (long rawContactId : contactOf.keySet()) {
			long r = find(root, rawContactId);
			if (!groups.containsKey(r)) {
				groups.put(r, new ArrayList<Long>());
			}
			groups.get(r).add(rawContactId);
		}
		Set<Long> taken = new HashSet<Long>();
		for (List<Long> members : groups.values()) {
			Long contactId = null;
			for (long member : members) {
				Long old = contactOf.get(member);
				if (old != null && !taken.contains(old) && (contactId == null || old < contactId)) {
					contactId = old;
				}
			}
			ContentValues contact = new ContentValues();
			contact.put(Contacts.NAME_RAW_CONTACT_ID, members.get(0));
			if (contactId == null) {
				contactId = db.insertOrThrow("contacts", null, contact);
			} else {
				db.update("contacts", contact, "_id = " + contactId, null);
			}
			taken.add(contactId);
			db.execSQL("UPDATE raw_contacts SET contact_id = " + contactId + " WHERE _id IN ("
					+ TextUtils.join(",", members) + ")");
		}
		db.execSQL("UPDATE raw_contacts SET contact_id = NULL WHERE deleted = 1");
		db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts WHERE contact_id IS NOT NULL)");
	}

	private static long find(Map<Long, Long> root, long id) {
		while (root.get(id) != id) {
			id = root.get(id);
		}
		return id;
	}

	/** True when a KEEP_SEPARATE pair has one side in group a and the other in group b. */
	private static boolean kept(Map<Long, Long> root, List<long[]> apart, long a, long b) {
		for (long[] pair : apart) {
			long x = find(root, pair[0]);
			long y = find(root, pair[1]);
			if ((x == a && y == b) || (x == b && y == a)) {
				return true;
			}
		}
		return false;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 1;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER,"
					+ " times_contacted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0)");
			// cost_save has no type: it keeps the SIM serial as given, number or text.
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
					+ " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,"
					+ " deleted INTEGER NOT NULL DEFAULT 0, display_name TEXT, display_name_alt TEXT,"
					+ " sort_key TEXT, sort_key_alt TEXT, display_name_source INTEGER NOT NULL DEFAULT 0,"
					+ " times_contacted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0, cost_save)");
			// The data columns have no type either: Phone.TYPE stays an integer, numbers stay text.
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
					+ " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
					+ " is_super_primary INTEGER NOT NULL DEFAULT 0, data1, data2, data3, data4, data5, data6, data7,"
					+ " data8, data9, data10, data11, data12, data13, data14, data15)");
			db.execSQL("CREATE TABLE aggregation_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " type INTEGER NOT NULL, raw_contact_id1 INTEGER NOT NULL, raw_contact_id2 INTEGER NOT NULL,"
					+ " UNIQUE (raw_contact_id1, raw_contact_id2))");
			// One row per contact, named by its name raw contact; its photo is the first photo row of
			// its raw contacts, read through contacts/<id>/photo.
			db.execSQL("CREATE VIEW view_contacts AS SELECT *, CASE WHEN photo_id IS NULL THEN NULL"
					+ " ELSE '" + Contacts.CONTENT_URI + "/' || _id || '/photo' END AS photo_thumb_uri,"
					+ " CASE WHEN photo_id IS NULL THEN NULL ELSE '" + Contacts.CONTENT_URI + "/' || _id || '/photo' END AS photo_uri"
					+ " FROM (SELECT c._id AS _id, c.name_raw_contact_id AS name_raw_contact_id,"
					+ " n.display_name AS display_name, n.display_name_alt AS display_name_alt,"
					+ " n.sort_key AS sort_key, n.sort_key_alt AS sort_key_alt,"
					+ " n.display_name_source AS display_name_source, (SELECT d._id FROM data d"
					+ " JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.contact_id = c._id AND r.deleted = 0"
					+ " AND d.mimetype = " + PHOTO + " ORDER BY d._id LIMIT 1) AS photo_id,"
					+ " '0r' || c.name_raw_contact_id AS lookup, c.times_contacted AS times_contacted,"
					+ " c.starred AS starred, 1 AS in_visible_group, EXISTS (SELECT 1 FROM data d"
					+ " JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.contact_id = c._id AND r.deleted = 0"
					+ " AND d.mimetype = " + PHONE + ") AS has_phone_number"
					+ " FROM contacts c LEFT JOIN raw_contacts n ON n._id = c.name_raw_contact_id)");
			// One row per data row of a raw contact that is not deleted, with its raw contact's and
			// contact's columns. A phone's own contacts have no account type; it reads as '' here so
			// that the app's "account_type NOT LIKE '%sim%'" keeps them.
			db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
					+ " d.mimetype AS mimetype, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
					+ " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data5 AS data5,"
					+ " d.data6 AS data6, d.data7 AS data7, d.data8 AS data8, d.data9 AS data9, d.data10 AS data10,"
					+ " d.data11 AS data11, d.data12 AS data12, d.data13 AS data13, d.data14 AS data14,"
					+ " d.data15 AS data15, r.contact_id AS contact_id, r.account_name AS account_name,"
					+ " IFNULL(r.account_type, '') AS account_type, r.data_set AS data_set, r.sourceid AS sourceid,"
					+ " r.cost_save AS cost_save, c.name_raw_contact_id AS name_raw_contact_id,"
					+ " c.display_name AS display_name, c.display_name_alt AS display_name_alt,"
					+ " c.sort_key AS sort_key, c.sort_key_alt AS sort_key_alt,"
					+ " c.display_name_source AS display_name_source, c.photo_id AS photo_id,"
					+ " c.photo_thumb_uri AS photo_thumb_uri, c.photo_uri AS photo_uri, c.lookup AS lookup,"
					+ " c.times_contacted AS times_contacted, c.starred AS starred,"
					+ " c.in_visible_group AS in_visible_group, c.has_phone_number AS has_phone_number"
					+ " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id AND r.deleted = 0"
					+ " JOIN view_contacts c ON c._id = r.contact_id");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
