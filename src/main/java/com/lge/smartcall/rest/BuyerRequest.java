/*
 * Outbound Gson model holding a list of Long buyer ids, written under JSON key "b" and skipped
 * when JSON is parsed into it.
 */
package com.lge.smartcall.rest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BuyerRequest {

    @Expose(serialize = true, deserialize = false)
    @SerializedName("b")
    private List<Long> buyersList;

    public List<Long> getBuyersList() {
        return buyersList;
    }

    public void setBuyersList(List<Long> buyersList) {
        this.buyersList = buyersList;
    }
}
