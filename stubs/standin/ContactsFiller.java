package standin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Makes contacts in the contacts store through the ContentResolver, as a contacts app would: the
 * phone's own contacts (no account), with a name, phone numbers and email addresses.
 */
public final class ContactsFiller {

	private ContactsFiller() {
	}

	/**
	 * Adds a phone contact with a name and, when number is not null, one number of the given
	 * Phone.TYPE_*. Returns the id of the new raw contact.
	 */
	public static long addContact(ContentResolver cr, String name, String number, int phoneType) {
		ContentValues values = new ContentValues();
		values.putNull(RawContacts.ACCOUNT_TYPE);
		values.putNull(RawContacts.ACCOUNT_NAME);
		long rawContactId = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, values));

		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(Data.CONTENT_URI, values);

		if (number != null) {
			addNumber(cr, rawContactId, number, phoneType);
		}
		return rawContactId;
	}

	/** Adds a number of the given Phone.TYPE_* to the raw contact. Returns the data row's URI. */
	public static Uri addNumber(ContentResolver cr, long rawContactId, String number, int phoneType) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.NUMBER, number);
		values.put(Phone.TYPE, phoneType);
		return cr.insert(Data.CONTENT_URI, values);
	}

	/** Adds an email address to the raw contact. Returns the data row's URI. */
	public static Uri addEmail(ContentResolver cr, long rawContactId, String email) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		values.put(Email.ADDRESS, email);
		values.put(Email.TYPE, Email.TYPE_HOME);
		return cr.insert(Data.CONTENT_URI, values);
	}

	/** Gives the raw contact a photo: the bytes of an image file. */
	public static Uri addPhoto(ContentResolver cr, long rawContactId, byte[] image) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		values.put(Photo.PHOTO, image);
		return cr.insert(Data.CONTENT_URI, values);
	}

	/**
	 * Assigns the raw contact to the SIM with the given serial (the cost_save column the app reads
	 * with its phone rows); null clears it.
	 */
	public static void setCostSave(ContentResolver cr, long rawContactId, String simSerial) {
		ContentValues values = new ContentValues();
		values.put("cost_save", simSerial);
		cr.update(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), values, null, null);
	}

	/**
	 * Loads a UTF-8 CSV file whose first line is the header name,number,type,email,photo. type is
	 * a Phone.TYPE_* integer (mobile when empty); email and photo (an image file, its path relative
	 * to the CSV's folder) are optional; fields are not quoted. A row whose name equals the previous
	 * row's name adds its number (and email) to that same contact. Returns how many contacts were
	 * made.
	 */
	public static int loadCsv(ContentResolver cr, String path) throws IOException {
		int count = 0;
		String previousName = null;
		long rawContactId = -1;
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
			String line = reader.readLine();
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				String[] fields = line.split(",", -1);
				String name = fields[0].trim();
				String number = field(fields, 1);
				String type = field(fields, 2);
				String email = field(fields, 3);
				String photo = field(fields, 4);
				int phoneType = type == null ? Phone.TYPE_MOBILE : Integer.parseInt(type);

				if (name.equals(previousName)) {
					if (number != null) {
						addNumber(cr, rawContactId, number, phoneType);
					}
				} else {
					rawContactId = addContact(cr, name, number, phoneType);
					previousName = name;
					count++;
				}
				if (email != null) {
					addEmail(cr, rawContactId, email);
				}
				if (photo != null) {
					addPhoto(cr, rawContactId, Files.readAllBytes(Paths.get(path).resolveSibling(photo)));
				}
			}
		}
		return count;
	}

	/** The trimmed field, or null when it is missing or empty. */
	private static String field(String[] fields, int index) {
		if (index >= fields.length || fields[index].trim().isEmpty()) {
			return null;
		}
		return fields[index].trim();
	}
}
