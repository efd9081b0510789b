/*
 * Inbound Gson reply holding a list of ContactsResponseData under key "d" and an int message code
 * under "mc". Both fields are deserialize-only, so serializing an instance writes neither of them.
 */
package com.lge.smartcall.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactsResponse {

    @Expose(serialize = false, deserialize = true)
    @SerializedName("d")
    private List<ContactsResponseData> contactsResponseDataList;

    /**
     * Keeps its default of 0 when the parsed JSON has no "mc" key.
     */
    @Expose(serialize = false, deserialize = true)
    @SerializedName("mc")
    private int messageCode;

    public int getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(int messageCode) {
        this.messageCode = messageCode;
    }

    public List<ContactsResponseData> getContactsResponseDataList() {
        return contactsResponseDataList;
    }

    public void setContactsResponseDataList(List<ContactsResponseData> contactsResponseDataList) {
        this.contactsResponseDataList = contactsResponseDataList;
    }
}
