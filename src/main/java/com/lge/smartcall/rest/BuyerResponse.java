package com.lge.smartcall.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lge.smartcall.core.Buyer;

import java.util.List;

/**
 * Reply to a BuyerRequest: the requested buyers under "b" and the message code under "mc", 1
 * meaning success.
 */
public class BuyerResponse {

    /**
     * These are read from replies only. When "b" is absent, buyersList stays null; when "mc" is
     * absent, messageCode is 0.
     */
    @Expose(serialize = false, deserialize = true)
    @SerializedName("b")
    private List<Buyer> buyersList;

    @Expose(serialize = false, deserialize = true)
    @SerializedName("mc")
    private int messageCode;

    public int getMessageCode() {
        return messageCode;
    }

    public List<Buyer> getBuyersList() {
        return buyersList;
    }
}
