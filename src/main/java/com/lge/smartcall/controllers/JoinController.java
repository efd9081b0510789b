/*
 * Turns the current row of a joined cursor into core objects: cursorToContact reads the phone
 * number, contact and buyer ids into a Contact, and cursorToOperator reads the buyer's id, name,
 * icon URL, code and revision into a Buyer. Neither moves the cursor, so the caller must first
 * place it on a row that has these columns.
 */
package com.lge.smartcall.controllers;

import android.database.Cursor;

import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.Contact;
import com.lge.smartcall.utils.Utils;

public class JoinController
{
    private JoinController()
    {
    }

    public static Contact cursorToContact(Cursor cursor)
    {
        Contact returnContact = new Contact();
        returnContact.setPid(cursor.getLong(cursor.getColumnIndex("phone_number_id")));
        returnContact.setContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
        returnContact.setBuyerId(cursor.getLong(cursor.getColumnIndex("buyer_id")));
        return returnContact;
    }

    public static Buyer cursorToOperator(Cursor cursor)
    {
        Buyer returnBuyer = new Buyer();
        returnBuyer.setBid(cursor.getLong(cursor.getColumnIndex("buyer_id")));
        returnBuyer.setName(cursor.getString(cursor.getColumnIndex("buyer_name")));
        returnBuyer.setIconUrl(cursor.getString(cursor.getColumnIndex("buyer_icon_url")));
        // The buyer code is stored as one string and turned into an array by
        // Utils.stringToStringArray.
        returnBuyer.setCode(Utils.stringToStringArray(cursor.getString(cursor.getColumnIndex("buyer_code"))));
        returnBuyer.setRevision(cursor.getInt(cursor.getColumnIndex("buyer_revision")));
        return returnBuyer;
    }
}
