package com.lge.smartcall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

/**
 * The contact photo in the list rows: a QuickContactBadge that opens the contact's card.
 */
public class CustomQuickContactBadge extends QuickContactBadge {

    public CustomQuickContactBadge(Context context) {
        super(context);
    }

    public CustomQuickContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These match View's constructors, so the badge can be built in code or inflated from a
     * layout, with or without a style.
     */
    public CustomQuickContactBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
