/*
 * A content provider over a SQLite database with a contact table, a buyer table and a view that
 * joins contacts to buyers by buyer id. A UriMatcher maps six URI forms, one collection and one
 * single-row form per table and for the view. getType and query accept all six; insert,
 * bulkInsert, delete and update accept only the contact and buyer collection URIs, and they notify
 * observers after writing. The static bulk update methods reach the database through the static
 * helper, so they must run after onCreate has set it. Unique replace constraints make a row with
 * an existing phone number id or buyer id overwrite the old one.
 */
package com.lge.smartcall.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class SmartCallProvider extends ContentProvider {
	private static final String TAG = "SmartCallProvider";
	private static final String SMARTCALL_AUTHORITY = "com.lge.smartcall.providers.SmartCallProvider";

	/**
	 * A URI that no pattern matches yields NO_MATCH, which every switch below turns into an
	 * IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(SMARTCALL_AUTHORITY, "contact", ContactModel.URI_CODE_CONTACT);
		sUriMatcher.addURI(SMARTCALL_AUTHORITY, "contact/#", ContactModel.URI_CODE_CONTACT_ID);

		sUriMatcher.addURI(SMARTCALL_AUTHORITY, "buyer", BuyerModel.URI_CODE_BUYER);
		sUriMatcher.addURI(SMARTCALL_AUTHORITY, "buyer/#", BuyerModel.URI_CODE_BUYER_ID);

		sUriMatcher.addURI(SMARTCALL_AUTHORITY, "join", JoinModel.URI_CODE_JOIN);
		sUriMatcher.addURI(SMARTCALL_AUTHORITY, "join/#", JoinModel.URI_CODE_JOIN_ID);
	}

	/**
	 * Static so the static bulk update methods can reach it; it is assigned only in onCreate, and
	 * calling them before that throws a NullPointerException.
	 */
	private static QualSimCardDatabaseHelper mDbHelper = null;

	@Override
	public boolean onCreate() {
		Log.d(TAG, "Initializing QualSimcard Provider");
		// SQLiteOpenHelper opens or creates the database file only on the first
		// getReadableDatabase or getWritableDatabase call, not here.
		mDbHelper = new QualSimCardDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		// For example, ".../contact" maps to the directory MIME type and ".../contact/7" to the
		// single-item type.
		switch (sUriMatcher.match(uri)) {
			case ContactModel.URI_CODE_CONTACT:
				type = ContactModel.CONTENT_TYPE;
				break;
			case ContactModel.URI_CODE_CONTACT_ID:
				type = ContactModel.CONTENT_ITEM_TYPE;
				break;
			case BuyerModel.URI_CODE_BUYER:
				type = BuyerModel.CONTENT_TYPE;
				break;
			case BuyerModel.URI_CODE_BUYER_ID:
				type = BuyerModel.CONTENT_ITEM_TYPE;
				break;
			case JoinModel.URI_CODE_JOIN:
				type = JoinModel.CONTENT_TYPE;
				break;
			case JoinModel.URI_CODE_JOIN_ID:
				type = JoinModel.CONTENT_ITEM_TYPE;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
			case ContactModel.URI_CODE_CONTACT:
				qb.setTables(ContactModel.TABLE_NAME);
				break;
			case ContactModel.URI_CODE_CONTACT_ID:
				qb.setTables(ContactModel.TABLE_NAME);
				// limit query to one row at most:
				qb.appendWhere(ContactModel._ID + "=" + uri.getPathSegments().get(1));
				break;
			case BuyerModel.URI_CODE_BUYER:
				qb.setTables(BuyerModel.TABLE_NAME);
				break;
			case BuyerModel.URI_CODE_BUYER_ID:
				qb.setTables(BuyerModel.TABLE_NAME);
				// limit query to one row at most:
				qb.appendWhere(BuyerModel._ID + "=" + uri.getPathSegments().get(1));
				break;
			case JoinModel.URI_CODE_JOIN:
				qb.setTables(JoinModel.VIEW_NAME);
				break;
			case JoinModel.URI_CODE_JOIN_ID:
				qb.setTables(JoinModel.VIEW_NAME);
				// limit query to one row at most:
				qb.appendWhere(ContactModel.PHONE_NUMBER_ID + "=" + uri.getPathSegments().get(1));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// A cursor registered on this URI is told of later notifyChange calls on it, so a loader
		// can re-query.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Only collection URIs are accepted; a null selection deletes every row of the table.
		switch (sUriMatcher.match(uri)) {
			case ContactModel.URI_CODE_CONTACT:
				count = db.delete(ContactModel.TABLE_NAME, selection, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			case BuyerModel.URI_CODE_BUYER:
				count = db.delete(BuyerModel.TABLE_NAME, selection, selectionArgs);
				getContext().getContentResolver().notifyChange(uri, null);
				break;
			default:
				throw new IllegalArgumentException("Unknown or not supported URI " + uri);
		}
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri = null;
		// Single-row URIs are rejected; each helper returns the new row's URI or throws.
		switch (sUriMatcher.match(uri)) {
			case ContactModel.URI_CODE_CONTACT:
				resultUri = insertContact(values);
				break;
			case BuyerModel.URI_CODE_BUYER:
				resultUri = insertBuyer(values);
				break;
			default:
				throw new IllegalArgumentException("Unknown or not supported URI " + uri);
		}
		return resultUri;
	}

	private Uri insertBuyer(ContentValues values) {
		Uri uri;
		// Null values, or an insert that returns -1 on failure, both end in the SQLException
		// below.
		if (values != null) {
			// insert into table
			long rowId = mDbHelper.getWritableDatabase().insert(BuyerModel.TABLE_NAME, null, values);

			// notify observers of the new row
			if (rowId > 0) {
				uri = BuyerModel.CONTENT_URI;
				// For example, row id 12 gives ".../buyer/12", which is both returned and
				// notified.
				uri = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver().notifyChange(uri, null);
				return uri;
			}
		}

		throw new SQLException("Failed to insert row into " + BuyerModel.CONTENT_URI);
	}

	private Uri insertContact(ContentValues values) {
		Uri uri;
		// Same flow as insertBuyer, but for the contact table.
		if (values != null) {
			// insert into table
			long rowId = mDbHelper.getWritableDatabase().insert(ContactModel.TABLE_NAME, null, values);

			// notify observers of the new row
			if (rowId > 0) {
				uri = ContactModel.CONTENT_URI;
				uri = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver().notifyChange(uri, null);
				return uri;
			}
		}

		throw new SQLException("Failed to insert row into " + ContactModel.CONTENT_URI);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
		// The -1 start value is never returned, because unmatched URIs throw.
		int result = -1;
		switch (sUriMatcher.match(uri)) {
			case ContactModel.URI_CODE_CONTACT:
				result = bulkInsertContacts(valuesArray);
				break;
			case BuyerModel.URI_CODE_BUYER:
				result = bulkInsertBuyer(valuesArray);
				break;
			default:
				throw new IllegalArgumentException("Unknown or not supported URI " + uri);
		}
		return result;
	}

	private int bulkInsertBuyer(ContentValues[] valuesArray) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		int numInserted = 0;
		// All rows go in one transaction, so either every row is committed or none is; the
		// statement is compiled once and rebound for each row.
		db.beginTransaction();

		try {
			SQLiteStatement insert;
			StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO ");
			sb.append(BuyerModel.TABLE_NAME);
			sb.append("(");
			sb.append(BuyerModel.BUYER_ID);
			sb.append(",");
			sb.append(BuyerModel.BUYER_NAME);
			sb.append(",");
			sb.append(BuyerModel.BUYER_ICON_URL);
			sb.append(",");
			sb.append(BuyerModel.BUYER_CODE);
			sb.append(",");
			sb.append(BuyerModel.BUYER_REVISION);
			sb.append(")");
			sb.append(" VALUES ");
			sb.append("(?,?,?,?,?)");
			insert = db.compileStatement(sb.toString());

			for (ContentValues cv : valuesArray) {
				// A missing key makes getAsInteger return null, and unboxing it throws; bindString
				// throws on null, so every buyer column must be present or the whole batch rolls
				// back.
				insert.bindLong(1, cv.getAsInteger(BuyerModel.BUYER_ID));
				insert.bindString(2, cv.getAsString(BuyerModel.BUYER_NAME));
				insert.bindString(3, cv.getAsString(BuyerModel.BUYER_ICON_URL));
				insert.bindString(4, cv.getAsString(BuyerModel.BUYER_CODE));
				insert.bindLong(5, cv.getAsInteger(BuyerModel.BUYER_REVISION));
				insert.executeInsert();
			}

			db.setTransactionSuccessful();

			// Set only after the loop ends, so a failed batch returns 0; an empty array returns 0
			// yet still commits and notifies.
			numInserted = valuesArray.length;

			getContext().getContentResolver().notifyChange(BuyerModel.CONTENT_URI, null);

		} catch (Exception e) {
			// The exception is logged and swallowed, so callers see failure only as a returned
			// count of 0.
			Log.e("bulkInsert:", e.getMessage() == null ? "bulkInsert failed" : e.getMessage());
		} finally {
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise it
			// rolls back every row of the batch.
			db.endTransaction();
		}

		return numInserted;
	}

	private int bulkInsertContacts(ContentValues[] valuesArray) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		int numInserted = 0;
		db.beginTransaction();

		try {
			SQLiteStatement insert;
			StringBuilder sb = new StringBuilder();
			sb.append("INSERT INTO ");
			sb.append(ContactModel.TABLE_NAME);
			sb.append("(");
			sb.append(ContactModel.CONTACT_ID);
			sb.append(",");
			sb.append(ContactModel.PHONE_NUMBER_ID);
			sb.append(",");
			sb.append(ContactModel.BUYER_ID);
			sb.append(")");
			sb.append(" VALUES ");
			sb.append("(?,?,?)");
			insert = db.compileStatement(sb.toString());

			for (ContentValues cv : valuesArray) {
				insert.bindLong(1, cv.getAsInteger(ContactModel.CONTACT_ID));
				insert.bindLong(2, cv.getAsInteger(ContactModel.PHONE_NUMBER_ID));
				// Buyer id is optional: binding NULL stores a contact that the join view leaves
				// out, since NULL never equals a buyer id.
				if (cv.getAsInteger(ContactModel.BUYER_ID) != null) {
					insert.bindLong(3, cv.getAsInteger(ContactModel.BUYER_ID));
				} else {
					insert.bindNull(3);
				}
				// An existing phone number id makes the unique replace constraint overwrite that
				// row, and it is still counted as inserted.
				insert.executeInsert();
				// Counted per row; an exception rolls back all rows and the count goes back to 0.
				numInserted++;
			}

			db.setTransactionSuccessful();

			getContext().getContentResolver().notifyChange(ContactModel.CONTENT_URI, null);

		} catch (Exception e) {
			numInserted = 0;
			Log.e("bulkInsert:", e.getMessage() == null ? "bulkInsert failed" : e.getMessage());
		} finally {
			db.endTransaction();
		}

		return numInserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		// Only collection URIs with a selection are accepted; single-row forms throw.
		switch (sUriMatcher.match(uri)) {
			case ContactModel.URI_CODE_CONTACT:
				count = updateContact(values, selection, selectionArgs);
				break;
			case BuyerModel.URI_CODE_BUYER:
				count = updateBuyer(values, selection, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}

	private int updateContact(ContentValues value, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count = db.update(ContactModel.TABLE_NAME, value, selection, selectionArgs);
		// Observers on the collection URI are notified even when no row matched.
		getContext().getContentResolver().notifyChange(ContactModel.CONTENT_URI, null);

		return count;
	}

	private int updateBuyer(ContentValues value, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count = db.update(BuyerModel.TABLE_NAME, value, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(BuyerModel.CONTENT_URI, null);

		return count;
	}

	/**
	 * Static, so the caller supplies the resolver used for the change notification; it overwrites
	 * revision, code, icon URL and name for each row matched by buyer id.
	 */
	public static int bulkUpdateBuyer(ContentResolver contentResolver, ContentValues[] contentValuesArray) {
		int numUpdated = 0;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			SQLiteStatement update;

			StringBuilder updateStatement = new StringBuilder();
			updateStatement.append("UPDATE ");
			updateStatement.append(BuyerModel.TABLE_NAME);
			updateStatement.append(" SET ");
			updateStatement.append(BuyerModel.BUYER_REVISION + "= ?");
			updateStatement.append(",");
			updateStatement.append(BuyerModel.BUYER_CODE + "= ?");
			updateStatement.append(",");
			updateStatement.append(BuyerModel.BUYER_ICON_URL + "= ?");
			updateStatement.append(",");
			updateStatement.append(BuyerModel.BUYER_NAME + "= ?");
			updateStatement.append(" WHERE ");
			// Placeholder order here fixes the bind indexes below: 1 revision, 2 code, 3 icon URL,
			// 4 name, 5 buyer id.
			updateStatement.append(BuyerModel.BUYER_ID + "= ?");

			update = db.compileStatement(updateStatement.toString());

			for (ContentValues value : contentValuesArray) {
				// A null revision or buyer id fails on unboxing and a null string fails in
				// bindString, rolling back the batch so it returns 0.
				update.bindLong(1, value.getAsInteger(BuyerModel.BUYER_REVISION));
				update.bindString(2, value.getAsString(BuyerModel.BUYER_CODE));
				update.bindString(3, value.getAsString(BuyerModel.BUYER_ICON_URL));
				update.bindString(4, value.getAsString(BuyerModel.BUYER_NAME));
				update.bindLong(5, value.getAsLong(BuyerModel.BUYER_ID));

				// Counts matched rows; an id with no row adds none.
				numUpdated += update.executeUpdateDelete();
			}

			db.setTransactionSuccessful();

			contentResolver.notifyChange(BuyerModel.CONTENT_URI, null);

		} catch (Exception e) {
			numUpdated = 0;
			Log.e("bulkUpdate:", e.getMessage() == null ? "bulkUpdate failed" : e.getMessage());
		} finally {
			db.endTransaction();
		}

		return numUpdated;
	}

	/**
	 * Sets the buyer id on each contact row found by phone number id, for example {buyer_id 5,
	 * phone_number_id 42} runs SET buyer_id = 5 WHERE phone_number_id = 42.
	 */
	public static int bulkUpdateContact(ContentResolver contentResolver, ContentValues[] contentValuesArray) {
		int numUpdated = 0;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			SQLiteStatement update;

			StringBuilder bulkUpdateContact = new StringBuilder();
			bulkUpdateContact.append("UPDATE ");
			bulkUpdateContact.append(ContactModel.TABLE_NAME);
			bulkUpdateContact.append(" SET ");
			bulkUpdateContact.append(ContactModel.BUYER_ID);
			bulkUpdateContact.append(" = ?");
			bulkUpdateContact.append(" WHERE ");
			bulkUpdateContact.append(ContactModel.PHONE_NUMBER_ID);
			bulkUpdateContact.append(" = ?");

			update = db.compileStatement(bulkUpdateContact.toString());

			for (ContentValues value : contentValuesArray) {
				// Both models name the column "buyer_id", so the buyer key reads the contact
				// column; a null value stores NULL, detaching the contact from the join view.
				if (value.getAsLong(BuyerModel.BUYER_ID) != null) {
					update.bindLong(1, value.getAsLong(BuyerModel.BUYER_ID));
				} else {
					update.bindNull(1);
				}
				update.bindLong(2, value.getAsLong(ContactModel.PHONE_NUMBER_ID));
				numUpdated += update.executeUpdateDelete();
			}

			db.setTransactionSuccessful();

			contentResolver.notifyChange(ContactModel.CONTENT_URI, null);

		} catch (Exception e) {
			numUpdated = 0;
			Log.e("bulkUpdate:", e.getMessage() == null ? "bulkUpdate failed" : e.getMessage());
		} finally {
			db.endTransaction();
		}

		return numUpdated;
	}

	/**
	 * Public column names, URI and MIME types for the contact table; the table name and URI codes
	 * stay private to the provider.
	 */
	public static final class ContactModel implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + SMARTCALL_AUTHORITY + "/contact");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.smartcall.contact";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.smartcall.contact";

		private static final String TABLE_NAME = "contact_simcard";

		public static final String CONTACT_ID = "contact_id";
		public static final String PHONE_NUMBER_ID = "phone_number_id";
		public static final String BUYER_ID = "buyer_id";

		private static final int URI_CODE_CONTACT = 1;
		private static final int URI_CODE_CONTACT_ID = 2;
	}

	public static final class BuyerModel implements BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + SMARTCALL_AUTHORITY + "/buyer");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.smartcall.buyer";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.smartcall.buyer";

		private static final String TABLE_NAME = "buyers";

		public static final String BUYER_ID = "buyer_id";
		public static final String BUYER_NAME = "buyer_name";
		public static final String BUYER_ICON_URL = "buyer_icon_url";
		public static final String BUYER_CODE = "buyer_code";
		public static final String BUYER_REVISION = "buyer_revision";

		private static final int URI_CODE_BUYER = 3;
		private static final int URI_CODE_BUYER_ID = 4;
	}

	/**
	 * Not a BaseColumns type, since the view selects no _id column; single-row lookups go by phone
	 * number id instead.
	 */
	public static final class JoinModel {
		public static final Uri CONTENT_URI = Uri.parse("content://" + SMARTCALL_AUTHORITY + "/join");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.smartcall.join";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.smartcall.join";

		private static final String VIEW_NAME = "contact_buyer_join";

		public static final String CONTACT_ID = "contact_id";
		public static final String BUYER_ID = "buyer_id";
		public static final String PHONE_NUMBER_ID = "phone_number_id";
		public static final String BUYER_NAME = "buyer_name";
		public static final String BUYER_ICON_URL = "buyer_icon_url";
		public static final String BUYER_REVISION = "buyer_revision";
		public static final String BUYER_CODE = "buyer_code";

		private static final int URI_CODE_JOIN = 5;
		private static final int URI_CODE_JOIN_ID = 6;
	}

	/**
	 * onCreate runs only when the database file does not yet exist, creating both tables and the
	 * view in one pass.
	 */
	private class QualSimCardDatabaseHelper extends SQLiteOpenHelper {

		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "qualsimcard.db";

		public QualSimCardDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE ");
			sb.append(ContactModel.TABLE_NAME + " (");
			sb.append(ContactModel._ID + " INTEGER PRIMARY KEY,");
			sb.append(ContactModel.CONTACT_ID + " INTEGER,");
			// ON CONFLICT REPLACE deletes an existing row with the same phone number id and
			// inserts the new one, so the replacement gets a new _id.
			sb.append(ContactModel.PHONE_NUMBER_ID + " INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE,");
			sb.append(ContactModel.BUYER_ID + " INTEGER");
			sb.append(");");
			db.execSQL(sb.toString());

			sb = new StringBuilder();
			sb.append("CREATE TABLE ");
			sb.append(BuyerModel.TABLE_NAME + " (");
			sb.append(BuyerModel._ID + " INTEGER PRIMARY KEY,");
			// Same replace rule keyed by buyer id, which lets the bulk insert of buyers overwrite
			// earlier rows.
			sb.append(BuyerModel.BUYER_ID + " INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE,");
			sb.append(BuyerModel.BUYER_NAME + " TEXT NOT NULL,");
			sb.append(BuyerModel.BUYER_ICON_URL + " TEXT NOT NULL,");
			sb.append(BuyerModel.BUYER_REVISION + " INTEGER,");
			sb.append(BuyerModel.BUYER_CODE + " TEXT NOT NULL");
			sb.append(");");
			db.execSQL(sb.toString());

			sb = new StringBuilder();
			sb.append("CREATE VIEW " + JoinModel.VIEW_NAME + " AS ");
			// The buyer id is qualified with the contact table because both tables have that
			// column; the other selected columns exist in only one table.
			sb.append(" SELECT " + JoinModel.CONTACT_ID + ", " + ContactModel.TABLE_NAME + "." + JoinModel.BUYER_ID + ", "
					+ JoinModel.PHONE_NUMBER_ID + ", " + JoinModel.BUYER_NAME + ", " + JoinModel.BUYER_ICON_URL + ", " + JoinModel.BUYER_REVISION + ", "
					+ JoinModel.BUYER_CODE);
			// A JOIN with this WHERE acts as an inner join: contacts whose buyer id is NULL or has
			// no buyer row are absent from the view.
			sb.append(" FROM " + ContactModel.TABLE_NAME + " JOIN " + BuyerModel.TABLE_NAME + " WHERE " + ContactModel.TABLE_NAME + "."
					+ ContactModel.BUYER_ID + " = " + BuyerModel.TABLE_NAME + "." + BuyerModel.BUYER_ID);
			sb.append(";");
			db.execSQL(sb.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}

}
