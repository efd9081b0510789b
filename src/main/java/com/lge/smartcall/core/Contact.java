package com.lge.smartcall.core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One phone number of a system contact as SmartCall keeps it: the phone row id (pid), the
 * contact id and the buyer found for the number. Only the phone id and the number go to the
 * server, under "id" and "n".
 */
public class Contact {

    @Expose(serialize = true, deserialize = false)
    @SerializedName("id")
    private Long pid;

    private Long contactId;
    private Long buyerId;
    private String phoneNumber;

    /**
     * The server gets this formatted form under "n", never the raw phoneNumber.
     */
    @Expose(serialize = true, deserialize = false)
    @SerializedName("n")
    private String formattedNumber;

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Long getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(Long buyerId) {
        this.buyerId = buyerId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public void setFormattedNumber(String formattedNumber) {
        this.formattedNumber = formattedNumber;
    }
}
