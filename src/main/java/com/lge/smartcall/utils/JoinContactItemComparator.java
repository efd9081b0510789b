/*
 * Orders join-contact items by ascending id through Long.compareTo, so a null id on either item
 * throws NullPointerException.
 */
package com.lge.smartcall.utils;

import com.lge.smartcall.beans.JoinContactItem;

import java.util.Comparator;

public class JoinContactItemComparator implements Comparator<JoinContactItem> {
	
	@Override
	public int compare(JoinContactItem item1, JoinContactItem item2) {
		Long contactId1 = item1.getId();
		Long contactId2 = item2.getId();

		return contactId1.compareTo(contactId2);
	}

}
