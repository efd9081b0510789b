/*
 * A mutable, serializable bean that holds one contact entry: names, phone, email, photo data and
 * ids, together with the flags a list needs. These flags are whether the row is checked, its
 * position and whether it is a parent. Every field is set and read through a plain getter and
 * setter pair. toString prints only the name, phone number, id and raw id.
 */
package com.lge.smartcall.beans;

import java.io.Serializable;

public class JoinContactItem implements Serializable {
    private String name;
    private String photoData;
    private String phoneNumber;
    private long id;
    private long rawId;
    private String contactType;
    /**
     * New items start checked, so a caller has to call setChecked(false) to exclude one.
     */
    private boolean checked = true;
    /**
     * Stays 0 until setPosition is called. Nothing in this class keeps it in step with where the
     * item sits in a list.
     */
    private int position = 0;
    /**
     * Defaults to 0 until setContactPhotoID assigns a value.
     */
    private long contactPhotoID = 0;
    private String email;
    private String lookupKey;
    /**
     * Read and written by isParent and setParent(boolean). The name of that setter is the same as
     * JoinContactGroup's setParent, but it only sets this flag.
     */
    private boolean isParent;
    
    public long getId() {
        return id;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Returns the photoData field, which is stored as a String.
     */
    public String getPhoto() {
        return photoData;
    }
    
    public void setPhoto(String photo) {
        this.photoData = photo;
    }
    
    public String getContactType() {
        return contactType;
    }
    
    public void setContactType(String contactType) {
        this.contactType = contactType;
    }
    
    public long getContactPhotoID() {
        return contactPhotoID;
    }
    
    public void setContactPhotoID(long contactPhotoID) {
        this.contactPhotoID = contactPhotoID;
    }

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

    public String getLookupKey() {
        return lookupKey;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }
    
    public void setPosition(int pos) {
        this.position = pos;
    }
    
    public int getPosition() {
        return position;
    }
    
    public String getPhoneNumber() {
        return phoneNumber;
    }
    
    public void setPhoneNumber(String number) {
        this.phoneNumber = number;
    }

    public long getRawId() {
        return rawId;
    }

    public void setRawId(long rawId) {
        this.rawId = rawId;
    }
    
    @Override
    public String toString() {
        return "Name: " + name + " | Phone: " + phoneNumber + " | Id: " + id + " | RawId: " + rawId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
    
	public boolean isParent() {
		return isParent;
	}

	public void setParent(boolean isParent) {
		this.isParent = isParent;
	}
}
