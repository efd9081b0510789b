package com.lge.smartcall.utils;

import com.lge.smartcall.beans.JoinContactGroup;

import java.util.Comparator;

/**
 * Orders join groups by the name of their parent contact, ignoring case.
 */
public class JoinContactGroupComparator implements Comparator<JoinContactGroup> {

	@Override
	public int compare(JoinContactGroup group1, JoinContactGroup group2) {
		// Every group needs a parent with a non-null name. Names equal apart from case compare as
		// 0.
		return group1.getParent().getName().compareToIgnoreCase(group2.getParent().getName());
	}

}
