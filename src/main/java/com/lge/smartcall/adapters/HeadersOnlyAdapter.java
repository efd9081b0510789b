/*
 * Shows the section names as a short list of header rows, each with its number of contacts taken
 * from a letter-to-count map. Scaling, zoom mode and click toggling are ignored. The only gesture
 * it answers is a tall pinch, which asks MainActivity to expand the list again.
 */
package com.lge.smartcall.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.activities.MainActivity;
import com.lge.smartcall.widget.Zoomable;

import java.util.List;
import java.util.Map;

public class HeadersOnlyAdapter extends ArrayAdapter<String> implements Zoomable {

    private final Context mContext;
    private MainActivity mainActivity;
    /**
     * Each name here needs an entry in contactsPerHeader, since getView unboxes the count it looks
     * up.
     */
    private List<String> headerSectionList;
    private Map<String, Integer> contactsPerHeader;

    public HeadersOnlyAdapter(Context context, int textViewResourceId, List<String> headerSectionList, Map<String, Integer> contactsPerHeader) {
        super(context, textViewResourceId, headerSectionList);
        mContext = context;
        this.headerSectionList = headerSectionList;
        this.contactsPerHeader = contactsPerHeader;
    }

    public void setMainActivityReference(MainActivity mainActivityRef) {
        mainActivity = mainActivityRef;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Reuses a recycled row when the list hands one back; otherwise inflates the same header
        // layout ContactsAdapter uses.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.header, parent, false);
        }

        ((TextView) row.findViewById(R.id.header)).setText(headerSectionList.get(position));
        ((TextView) row.findViewById(R.id.contact_count)).setText(Integer.toString(contactsPerHeader.get(headerSectionList.get(position))));
        return row;
    }

    @Override
    public void setScaleFactor(float factor) { // no-op
    }

    @Override
    public boolean isZoomEnabled() {
        return false;
    }

    @Override
    public void disableClicks() { // no-op
    }

    @Override
    public void enableClicks() { // no-op
    }

    @Override
    public void enterZoomMode() { // no-op
    }

    @Override
    public void exitZoomMode() { // no-op
    }

    @Override
    public boolean hasSpecialZoom() {
        // Same test as ContactsAdapter: small or normal screens at medium density or lower.
        return ((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL ||
                (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) &&
                        mContext.getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT <= DisplayMetrics.DENSITY_MEDIUM;
    }

    @Override
    public void performSpecialZoom(ScaleGestureDetector details, int width, int height) {
        // Expands when the span is under half the width but over half the height, a vertical
        // stretch; in a 480 by 800 view, spans of 200 and 500 qualify.
        if (details.getCurrentSpanX() < width / 2 && details.getCurrentSpanY() > height / 2)
            mainActivity.expandList();
    }

}
