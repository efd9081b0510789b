/*
 * Builds request bodies for the contacts upload and the buyer query. createContactRequest splits
 * the given contacts into groups: one with no buyer, and one for each stored buyer from
 * BuyerController that has contacts, tagged with that buyer's id and revision.
 * createContactRequestWithoutBuyer puts every contact into the single no-buyer group. Both read
 * the area code from the default shared preferences, while createBuyerRequest only wraps a list of
 * buyer ids.
 */
package com.lge.smartcall.controllers;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.Contact;
import com.lge.smartcall.rest.BuyerRequest;
import com.lge.smartcall.rest.ContactsRequest;
import com.lge.smartcall.rest.ContactsRequestData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLoadController
{
    /**
     * Private constructor: the class offers only static builders and is never instantiated.
     */
    private DataLoadController()
    {
    }

    public static ContactsRequest createContactRequest(Context context, List<Contact> allContacts)
    {
        ContactsRequest contactsRequest = new ContactsRequest();
        BuyerController buyerController = new BuyerController(context);
        List<Buyer> buyerList = buyerController.getAllBuyers();
        List<ContactsRequestData> contactsRequestDataList = new ArrayList<>();
        List<Contact> noBuyersContacts = new ArrayList<>();
        // Maps each buyer id to its contacts, each list keeping the order the contacts had in
        // allContacts.
        Map<Long, List<Contact>> buyersContacts = new HashMap<Long, List<Contact>>();

        // A list of Contact is created for each Buyer id
        for (Contact c : allContacts) {
            Long bid = c.getBuyerId();

            // Null, 0 and -1 all count as "no buyer".
            if (bid == null || bid == 0 || bid == -1) { //no buyer found for contact
                noBuyersContacts.add(c);
                continue;
            }

            List<Contact> contactList = buyersContacts.get(bid);
            if (contactList == null) { //first contact for this buyer
                contactList = new ArrayList<>();
                buyersContacts.put(bid, contactList);
            }
            buyersContacts.get(bid).add(c);
        }

        // The no-buyer group is added before any buyer group, and only when at least one contact
        // had no buyer.
        if (!noBuyersContacts.isEmpty()) {
            ContactsRequestData contactsRequestData = new ContactsRequestData();
            contactsRequestData.setContacts(noBuyersContacts);
            contactsRequestData.setBuyerId(null);
            contactsRequestData.setBuyerRevision(null);
            contactsRequestDataList.add(contactsRequestData);
        }

        // A ContactRequestData Object will contain a list of Contacts per BuyerId
        for (Buyer b : buyerList) {
            List<Contact> contactListByBuyer = buyersContacts.get(b.getBid());

            if (contactListByBuyer == null || contactListByBuyer.isEmpty()) {
                continue;//ContactsRequestData only for buyers with contacts
            }

            ContactsRequestData contactsRequestData = new ContactsRequestData();
            contactsRequestData.setBuyerId(b.getBid());
            contactsRequestData.setBuyerRevision(b.getRevision());
            contactsRequestData.setContacts(contactListByBuyer);
            contactsRequestDataList.add(contactsRequestData);
        }

        contactsRequest.setContactsRequestDataList(contactsRequestDataList);
        // The preference holds the area code as a string that Integer.valueOf parses, so it must
        // contain a decimal number when this runs.
        contactsRequest.setAreaCode(
                Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("preference_default_ddd", "")));

        return contactsRequest;
    }

    //create request body if not available buyers
    public static ContactsRequest createContactRequestWithoutBuyer(Context context, List<Contact> contacts)
    {
        ContactsRequest contactsRequest = new ContactsRequest();
        List<ContactsRequestData> contactsRequestDataList = new ArrayList<>();

        // An empty input list gives a request with an empty data list, not a group with no
        // contacts.
        if (!contacts.isEmpty()) {
            ContactsRequestData contactsRequestData = new ContactsRequestData();
            contactsRequestData.setContacts(contacts);
            contactsRequestData.setBuyerId(null);
            contactsRequestData.setBuyerRevision(null);
            contactsRequestDataList.add(contactsRequestData);
        }

        contactsRequest.setContactsRequestDataList(contactsRequestDataList);
        // Same area code parsing as in createContactRequest, with the same need for a numeric
        // preference value.
        contactsRequest.setAreaCode(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("preference_default_ddd", "")));
        return contactsRequest;
    }

    public static BuyerRequest createBuyerRequest(List<Long> buyersId)
    {
        BuyerRequest buyerRequest = new BuyerRequest();
        buyerRequest.setBuyersList(buyersId);
        return buyerRequest;
    }
}
