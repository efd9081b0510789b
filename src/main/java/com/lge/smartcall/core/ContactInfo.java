/*
 * Holds a contact's id, photo id, name and cost save value, along with its numbers and their
 * labels, both keyed by phone row id. defaultPid selects which entry is the default. The default
 * number and label are looked up through defaultPid in the two maps, so each is null when that id
 * is absent from its map. writeToParcel and CREATOR.createFromParcel must handle the same fields
 * in the same order for an instance to survive the trip through a Parcel.
 */
package com.lge.smartcall.core;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A system contact as found by one of its numbers: its name and photo, every number it has with
 * the number's label (keyed by phone row id), the phone id of the number that was looked up (the
 * default one) and its cost save value. Parcelable so it can travel to AutomatchDialog.
 */
public class ContactInfo implements Parcelable {

    private long contactID;
    private long contactPhotoID;
    private String contactName;
    private long defaultPid;
    /**
     * Filled with the same keys as numberLabels when entries come through pushContactNumber.
     */
    private Map<Long, String> contactNumbers = new HashMap<Long, String>();
    private Map<Long, String> numberLabels = new HashMap<Long, String>();
    private String costSaveValue;
    private Uri contactPhotoUri;

    public ContactInfo() {
    }

    public ContactInfo(long contactID, long contactPhotoID, String contactName, long defaultPid,
            Map<Long, String> contactNumbers, Map<Long, String> numberLabels, String costSaveValue,
            Uri contactPhotoUri) {
        this.contactID = contactID;
        this.contactPhotoID = contactPhotoID;
        this.contactName = contactName;
        this.defaultPid = defaultPid;
        // The given maps are stored by reference, so later changes made by the caller show here.
        this.contactNumbers = contactNumbers;
        this.numberLabels = numberLabels;
        this.costSaveValue = costSaveValue;
        this.contactPhotoUri = contactPhotoUri;
    }

    public long getContactID() {
        return contactID;
    }

    public long getcontactPhotoID() {
        return contactPhotoID;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public long getDefaultPid() {
        return defaultPid;
    }

    public void setDefaultPid(long defaultPid) {
        this.defaultPid = defaultPid;
    }

    public String getDefaultNumber() {
        // Null when no number has the key defaultPid, for example the 0 of an object built with no
        // arguments.
        return contactNumbers.get(defaultPid);
    }

    public String getDefaultLabel() {
        return numberLabels.get(defaultPid);
    }

    public Map<Long, String> getContactNumbers() {
        return contactNumbers;
    }

    public Map<Long, String> getNumberLabels() {
        return numberLabels;
    }

    /**
     * A repeated pid replaces both its number and its label.
     */
    public void pushContactNumber(Long pid, String number, String label) {
        contactNumbers.put(pid, number);
        numberLabels.put(pid, label);
    }

    public String getCostSaveValue() {
        return costSaveValue;
    }

    public Uri getContactPhotoUri() {
        return contactPhotoUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in createFromParcel; swapping any two fields on
        // one side mixes up their values.
        dest.writeLong(contactID);
        dest.writeLong(contactPhotoID);
        dest.writeString(contactName);
        dest.writeLong(defaultPid);
        dest.writeMap(contactNumbers);
        dest.writeMap(numberLabels);
        dest.writeString(costSaveValue);
        dest.writeParcelable(contactPhotoUri, flags);
    }

    public static final Parcelable.Creator<ContactInfo> CREATOR = new Parcelable.Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            ContactInfo info = new ContactInfo();
            info.contactID = in.readLong();
            info.contactPhotoID = in.readLong();
            info.contactName = in.readString();
            info.defaultPid = in.readLong();
            // Reads into the empty maps from the field initialisers, in the same order they were
            // written.
            in.readMap(info.contactNumbers, Long.class.getClassLoader());
            in.readMap(info.numberLabels, Long.class.getClassLoader());
            info.costSaveValue = in.readString();
            // A null photo URI written by writeParcelable comes back as null.
            info.contactPhotoUri = in.readParcelable(Uri.class.getClassLoader());
            return info;
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };
}
