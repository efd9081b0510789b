/*
 * Holds the child views of one contact list row together with two int positions, so a row's views
 * can be kept as a group and reused. Every field is public and mutable, and nothing in this class
 * fills them.
 */
package com.lge.smartcall.utils;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.smartcall.widget.CustomQuickContactBadge;

public class ViewHolder {
    public   TextView contactName;
    public   TextView contactNumber;
    public   TextView contactSimInfo;
    public   ImageView contactCall;
    public   ImageView costsaveIcon;
    public   CheckBox checkBox;
    public   CustomQuickContactBadge contactIcon;
    public   FrameLayout contactPhoto;
    public   View divider;
    public   Button joinButton;
    public   int position;
    public   int cursorPosition;
}
