/*
 * Outbound Gson request body that pairs a list of ContactsRequestData entries (key "d") with an
 * int area code (key "ac"). Both fields are marked for serialization only, so parsing JSON into
 * this class leaves them unset.
 */
package com.lge.smartcall.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactsRequest {

    @Expose(serialize = true, deserialize = false)
    @SerializedName("d")
    private List<ContactsRequestData> contactsRequestDataList;

    /**
     * This is a primitive int, so it defaults to 0 and is written even when it was never set.
     */
    @Expose(serialize = true, deserialize = false)
    @SerializedName("ac")
    private int areaCode;

    public int getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(int areaCode) {
        this.areaCode = areaCode;
    }

    public List<ContactsRequestData> getContactsRequestDataList() {
        return contactsRequestDataList;
    }

    public void setContactsRequestDataList(List<ContactsRequestData> contactsRequestDataList) {
        this.contactsRequestDataList = contactsRequestDataList;
    }
}
