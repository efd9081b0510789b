/*
 * Lists contact search results from a cursor, merging rows that share a trimmed name and cleaned
 * number, and puts a header row with the result count at position 0. The constructor runs
 * distinguishContacts once, filling mDistinctContactSet and mPositionList. getCount, getItem,
 * getView and getListPositionFromCursor all map list positions through mPositionList, shifted by
 * one for the header, so a cursor changed later is not reflected in that mapping. bindView
 * highlights the search text in the name and in the label-plus-number line, and getView scales the
 * header text by scaleFactor, capped at RESIZE_SCALE_LIMIT.
 */
package com.lge.smartcall.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.core.ContactsHandler;
import com.lge.smartcall.core.SmartCallDataCache;
import com.lge.smartcall.utils.ViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchResultsAdapter extends BaseContactsAdapter {

    /**
     * Strips whitespace, parentheses, ASCII letters, dots, underscores and hyphens, so "Mobile
     * 555-1234" becomes "5551234" and formatted numbers compare by digits.
     */
    public static final String INVALID_CHARACTER_PATTERN = "[\\s\\(\\)a-zA-Z._-]";
    /**
     * Caps the header zoom; a scaleFactor of 1.6 is applied as 1.25.
     */
    public static final float RESIZE_SCALE_LIMIT = 1.25f;
    private Cursor mSearchCursor;
    /**
     * Lowercased in place during binding, so every later comparison uses the lowercase form.
     */
    String mSearchString;
    /**
     * Holds "name_number" keys of rows already kept, used only to drop repeats.
     */
    private Set<String> mDistinctContactSet;
    /**
     * List position p (p >= 1) shows cursor row mPositionList.get(p - 1).
     */
    private List<Integer> mPositionList;

    public SearchResultsAdapter(Context context, Cursor c, String searchStr, SmartCallDataCache dataCache) {
        super(context, c, false, dataCache);
        mSearchCursor = c;
        mSearchString = searchStr;
        mDistinctContactSet = new HashSet<String>();
        mPositionList = new ArrayList<Integer>();

        distinguishContacts();
    }

    @Override
    public void bindView(View view, Context context, Cursor c) {
        // The base class binds first; contactID and previousID come from it, and the name is
        // highlighted only when the contact differs from the previous row.
        super.bindView(view, context, c);
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            String sContactName;
            String sNumber;

            // cursor column 2 holds the contact name, column 6 the phone number
            if (contactID != previousID) {
                sContactName = c.getString(ContactsHandler.PROJECTION_CONT_DISPLAY_NAME);
                holder.contactName.setText(sContactName,
                        TextView.BufferType.SPANNABLE);
                sContactName = sContactName.toLowerCase();
                mSearchString = mSearchString.toLowerCase();
                // Only the first occurrence is highlighted; for example, name "Anna" with search
                // "an" colours characters 0 to 2.
                if (sContactName.contains(mSearchString)) {
                    Spannable contactNameSpan = (Spannable) holder.contactName
                            .getText();
                    int highlightIndxStrt = sContactName.indexOf(mSearchString);
                    int highlightIndxEnd = highlightIndxStrt
                            + mSearchString.length();
                    contactNameSpan.setSpan(
                            new ForegroundColorSpan(
                                    mRes.getColor(R.color.search_result_highlighted_text_color)),
                            highlightIndxStrt,
                            highlightIndxEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                holder.contactName.setText(c
                        .getString(ContactsHandler.PROJECTION_CONT_DISPLAY_NAME));
            }

            // The shown text is the label, a space, then the number, so every highlight index
            // below counts the label prefix too.
            sNumber = ContactsHandler.extractLabel(context, c);
            sNumber = sNumber
                    + " "
                    + c.getString(ContactsHandler.PROJECTION_CONT_NUMBER);
            holder.contactNumber.setText(sNumber, TextView.BufferType.SPANNABLE);
            // Compares both strings with separators and letters removed; only if the cleaned
            // number contains the cleaned search is any highlight tried.
            String formattedCheck = sNumber.replaceAll(
                    INVALID_CHARACTER_PATTERN, "");
            String searchFormattedCheck = mSearchString.replaceAll(
                    INVALID_CHARACTER_PATTERN, "");
            if (formattedCheck.contains(searchFormattedCheck)) {
                Spannable contactNumberSpan = (Spannable) holder.contactNumber
                        .getText();
                int highlightIndxStrt = -1;
                int highlightIndxEnd = -1;
                // An exact match in the shown text is used first.
                if (sNumber.contains(mSearchString)) {
                    highlightIndxStrt = sNumber.indexOf(mSearchString);
                    highlightIndxEnd = highlightIndxStrt + mSearchString.length();

                } else {
                    // An empty cleaned search, such as one made only of letters, leaves nothing to
                    // highlight, so binding ends here.
                    String searchstr = mSearchString.replaceAll(
                            INVALID_CHARACTER_PATTERN, "");
                    if (searchstr.equals("")) {
                        return;
                    }
                    boolean bFound = false;
                    try {
                        // For each start i, search digits j are matched against sNumber at i + k;
                        // a non-digit after a match has begun is skipped by repeating j, and any
                        // other mismatch resets. For "Mobile 555-1234" and "5512", start 8 matches
                        // "55", skips "-", matches "12", ending at 12.
                        for (int i = 0; i < sNumber.length(); i++) {
                            int k = -1;

                            for (int j = 0; j < searchstr.length(); j++) {
                                k++;
                                if (sNumber.charAt(i + k) == searchstr
                                        .charAt(j)) {
                                    if (highlightIndxStrt == -1) {
                                        highlightIndxStrt = i;
                                    }
                                    highlightIndxEnd = i + k;
                                    if (j == (searchstr.length() - 1)) {
                                        bFound = true;
                                        break;
                                    }
                                } else if (!Character.isDigit(sNumber
                                        .charAt(i + k))
                                        && (highlightIndxStrt != -1)) {
                                    --j;
                                    continue;
                                } else {
                                    highlightIndxStrt = -1;
                                    highlightIndxEnd = -1;
                                    break;
                                }

                            }
                            if (bFound) {
                                // Turns the inclusive end into an exclusive one; in the example,
                                // 12 becomes 13, so the span is "55-12".
                                ++highlightIndxEnd;
                                break;
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
                if ((highlightIndxStrt != -1) && (highlightIndxEnd != -1)) {
                    contactNumberSpan.setSpan(
                            new ForegroundColorSpan(
                                    mRes.getColor(R.color.search_result_highlighted_text_color)),
                            highlightIndxStrt,
                            highlightIndxEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

    }

    @Override
    public boolean isZoomEnabled() {
        // Zoom is allowed on every screen size except small.
        int screenSize = (mRes.getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK);
        return screenSize != Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    @Override
    public boolean hasSpecialZoom() {
        // No special zoom, so performSpecialZoom below does nothing.
        return false;
    }

    @Override
    public void performSpecialZoom(ScaleGestureDetector detector,
            int width, int height) {

    }

    @Override
    public int getCount() {
        // The header appears only with at least one kept contact; three distinct contacts give
        // four rows, and none gives zero rows and no header.
        if (mDistinctContactSet.size() > 0) {
            return mDistinctContactSet.size() + 1; // +1 for the header item
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // view type TYPE_NORMAL: contact entry
        if (getItemViewType(position) == TYPE_NORMAL) {
            // Row positions are offset by one for the header and go through mPositionList, as in
            // getView.
            return superSuperGetItem(mPositionList.get(position - 1));
        }
        // The header row has no item.
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // TYPE_HEADER: search header, TYPE_NORMAL: contact entry
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View out;
        // Stores the parent for use by the base adapter.
        mParent = parent;
        if (getItemViewType(position) == TYPE_HEADER) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.header,
                        parent, false);
            }
            // The count excludes the header row itself.
            final int contactCount = getCount() - 1;
            // When zoomed, sizes are set in sp: the default pixel size divided by density, times
            // the capped scale. For example, 24 px at density 2.0 is 12 sp, and a scale of 1.5,
            // capped to 1.25, gives 15 sp.
            if (scaleFactor != 1.0f) {
                // Header
                TextView tvHeaderAlphabet = (TextView) convertView
                        .findViewById(R.id.header);
                tvHeaderAlphabet
                        .setText(mContext.getString(R.string.contact_search_header));
                // Contact count
                TextView tvCountText = (TextView) convertView
                        .findViewById(R.id.contact_count);
                tvCountText
                        .setText(contactCount
                                + " "
                                + mContext
                                        .getString(R.string.contact_search_header_count));
                final float densityMultiplier = mRes.getDisplayMetrics().density;
                final float headerTextSizeDefault = mRes
                        .getDimension(R.dimen.hig_list_section)
                        / densityMultiplier;
                final float contactCountSizeDefault = mRes
                        .getDimension(R.dimen.hig_contacts_count)
                        / densityMultiplier;
                final float modScale = (scaleFactor > RESIZE_SCALE_LIMIT) ? RESIZE_SCALE_LIMIT
                        : scaleFactor;
                tvHeaderAlphabet.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        headerTextSizeDefault
                                * modScale);
                tvCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        contactCountSizeDefault
                                * modScale);
            } else {
                TextView tvHeaderAlphabet = (TextView) convertView
                        .findViewById(R.id.header);
                tvHeaderAlphabet
                        .setText(mContext.getString(R.string.contact_search_header));

                // Contact count
                TextView tvCountText = (TextView) convertView
                        .findViewById(R.id.contact_count);
                tvCountText
                        .setText(contactCount
                                + " "
                                + mContext
                                        .getString(R.string.contact_search_header_count));
                // A recycled header zoomed before gets its normal sizes back.
                tvHeaderAlphabet.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRes.getDimension(R.dimen.hig_list_section));
                tvCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRes.getDimension(R.dimen.hig_contacts_count));
            }
            // The header's divider is always hidden here.
            convertView.findViewById(R.id.divider).setVisibility(View.GONE);
            out = convertView;
        } else {
            // Contact entry
            final int superPosition = mPositionList.get(position - 1);
            out = superSuperGetView(superPosition, convertView, parent);
        }
        return out;
    }

    private void distinguishContacts() {
        String contactName;
        String contactNumber;
        int cursorCount = 0;
        // A null or empty cursor leaves both collections empty, so getCount returns 0.
        if (mSearchCursor != null) {
            cursorCount = mSearchCursor.getCount();
            if (mSearchCursor.moveToFirst()) {
                for (int i = 0; i < cursorCount; i++) {
                    mSearchCursor.moveToPosition(i);
                    // cursor column 2 holds the contact name, column 6 the phone number
                    contactName = mSearchCursor.getString(ContactsHandler.PROJECTION_CONT_DISPLAY_NAME);
                    contactNumber = mSearchCursor
                            .getString(ContactsHandler.PROJECTION_CONT_NUMBER);
                    contactNumber = ContactsHandler.removeSpecialCharacter(contactNumber);
                    // Rows missing a name or number are never listed; among rows with the same
                    // key, only the first cursor index is kept.
                    if (contactName != null && contactNumber != null) {
                        String contactKey = contactName.trim() + "_" + contactNumber;
                        if (!mDistinctContactSet.contains(contactKey)) {
                            mDistinctContactSet.add(contactKey);
                            mPositionList.add(i);
                        }
                    }
                }

            }

        }

    }

    /**
     * Indexes mPositionList directly, with no header offset; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public int getCursorRealPosition(int position) {
        return (mPositionList.get(position) != null) ? mPositionList
                .get(position) : 0;
    }

    /**
     * A cursor row dropped as a duplicate is not in the list, so indexOf gives -1 and the result
     * is 0, the header; a kept row at index 2 maps to position 3.
     */
    @Override
    public int getListPositionFromCursor(int cursorPosition) {
        // The row's place among the kept rows, plus one for the header row at position 0.
        return mPositionList.indexOf(cursorPosition) + 1;
    }
}
