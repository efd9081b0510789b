/*
 * One outbound entry of a ContactsRequest: a buyer id ("bid"), its revision ("br") and that
 * buyer's Contact objects ("c"). All three are serialize-only under Gson's @Expose rules.
 * ContactsResponseData reads the same three keys in the reply, with ids in place of full contacts.
 */
package com.lge.smartcall.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lge.smartcall.core.Contact;

import java.util.List;

public class ContactsRequestData {

    /**
     * These are boxed types, so an unset id or revision stays null, and Gson omits it unless null
     * serialization is enabled.
     */
    @Expose(serialize = true, deserialize = false)
    @SerializedName("bid")
    private Long buyerId;

    @Expose(serialize = true, deserialize = false)
    @SerializedName("br")
    private Integer buyerRevision;

    @Expose(serialize = true, deserialize = false)
    @SerializedName("c")
    private List<Contact> contacts;

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public Integer getBuyerRevision() {
        return buyerRevision;
    }

    public void setBuyerRevision(Integer buyerRevision) {
        this.buyerRevision = buyerRevision;
    }

    public Long getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(Long buyerId) {
        this.buyerId = buyerId;
    }
}
