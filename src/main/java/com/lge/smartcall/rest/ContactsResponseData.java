/*
 * One inbound entry of a ContactsResponse, read from the same "bid", "br" and "c" keys that
 * ContactsRequestData writes. Here "c" is parsed as a list of Long contact ids rather than as
 * Contact objects.
 */
package com.lge.smartcall.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactsResponseData {

    @Expose(serialize = false, deserialize = true)
    @SerializedName("bid")
    private Long buyerId;

    @Expose(serialize = false, deserialize = true)
    @SerializedName("br")
    private Integer buyerRevision;

    /**
     * Stays null rather than empty when the reply has no "c" key.
     */
    @Expose(serialize = false, deserialize = true)
    @SerializedName("c")
    private List<Long> contactsId;

    public List<Long> getContactsId() {
        return contactsId;
    }

    public void setContactsId(List<Long> contactsId) {
        this.contactsId = contactsId;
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
