package com.lge.smartcall.core;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A carrier ("buyer") as the server sends it in the buyers reply and as the buyers table stores
 * it: id, name, icon, its MCC+MNC network codes and the revision of that data.
 */
public class Buyer implements Serializable {

    @Expose(serialize = false, deserialize = true)
    @SerializedName("bid")
    private Long bid;

    @Expose(serialize = false, deserialize = true)
    @SerializedName("bn")
    private String name;

    @Expose(serialize = false, deserialize = true)
    @SerializedName("bc")
    private List<String> code = new ArrayList<String>();

    @Expose(serialize = false, deserialize = true)
    @SerializedName("bi")
    private String iconUrl = "";

    /**
     * 0 when the reply has no revision.
     */
    @Expose(serialize = false, deserialize = true)
    @SerializedName("br")
    private Integer revision = 0;

    /**
     * SIM slot of this buyer when it is known; null means it has to be searched by code.
     */
    private Integer subscription;

    public Buyer() {
    }

    /**
     * The list is kept as passed, not copied. Revision stays 0 and subscription stays null.
     */
    public Buyer(Long bid, String name, List<String> code, String iconUrl) {
        this.bid = bid;
        this.name = name;
        this.code = code;
        this.iconUrl = iconUrl;
    }

    public Long getBid() {
        return bid;
    }

    public void setBid(Long bid) {
        this.bid = bid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getCode() {
        return code;
    }

    public void setCode(List<String> code) {
        this.code = code;
    }

    /**
     * Replaces any earlier codes with a new one-element list.
     */
    public void setCode(String code) {
        this.code = new ArrayList<String>();
        this.code.add(code);
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    public Integer getSubscription() {
        return subscription;
    }

    public void setSubscription(Integer subscription) {
        this.subscription = subscription;
    }
}
