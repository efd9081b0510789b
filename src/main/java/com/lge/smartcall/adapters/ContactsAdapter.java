/*
 * Lays out the contacts cursor as an alphabet-indexed list in which rows with a negative contact
 * id are section headers and the other rows are contacts. The constructor fills the section
 * alphabet from a string resource. It then walks the cursor once to record header positions, the
 * section of each row, the section names present, per-section contact counts and a static total.
 * getView draws header rows itself from those maps and hands contact rows to CursorAdapter, which
 * calls bindView. The SectionIndexer lookups read the same maps, and the special zoom asks
 * MainActivity to collapse the list on a small pinch.
 */
package com.lge.smartcall.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.activities.MainActivity;
import com.lge.smartcall.core.ContactsHandler;
import com.lge.smartcall.core.SmartCallDataCache;
import com.lge.smartcall.utils.ContactsDisplayOptions;
import com.lge.smartcall.utils.ViewHolder;
import com.lge.smartcall.widget.Zoomable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ContactsAdapter extends BaseContactsAdapter implements SectionIndexer, Zoomable {

    /**
     * Section index to the list position of its header row; only sections with a header row in the
     * cursor have a key.
     */
    private Map<Integer, Integer> mPositionBySection;
    /**
     * List position to section index, for header and contact rows alike.
     */
    private Map<Integer, Integer> mSectionByPosition;
    /**
     * Positions of header rows; getItemViewType checks membership here.
     */
    private Set<Integer> mSectionPositionSet;
    private Context mContext;
    private MainActivity mMainActivity;
    /**
     * The base class keeps its own private column for placeholder images; this one picks the
     * column shown as the contact name and is refreshed only by updateDisplayNameColumn.
     */
    private int mDisplayOptionCol;

    private List<String> existingSectionNameList;

    /**
     * Static, so it is shared by all instances; each constructor resets it to 0 before counting.
     */
    private static int sTotalContactsCount = 0;

    /**
     * Section letter to the number of distinct contacts under that header.
     */
    public Map<String, Integer> mContactsPerHeader;

    private List<String> mSections;

    public ContactsAdapter(Context context, Cursor c, boolean autoRequery, SmartCallDataCache smartCallDataCache) {
        super(context, c, autoRequery, smartCallDataCache);
        mContext = context;
        mPositionBySection = new HashMap<Integer, Integer>();
        mSectionByPosition = new HashMap<Integer, Integer>();
        mSectionPositionSet = new HashSet<Integer>();
        existingSectionNameList = new ArrayList<String>();
        mContactsPerHeader = new HashMap<String, Integer>();
        mSections = new ArrayList<String>();
        sTotalContactsCount = 0;
        // Section order/content won't change so we populate it only once
        populateSectionsWithAlphabet(mContext.getString(R.string.quick_scroll_alphabet));
        // Needs mSections filled first, since header names are resolved to section indexes with
        // indexOf.
        processHeaderSectionsByCursor(c);
        updateDisplayNameColumn();
    }

    private void populateSectionsWithAlphabet(String alphabet) {
        for (int index = 0; index < alphabet.length(); ++index) {
            mSections.add(Character.toString(alphabet.charAt(index)));
        }
    }


    private void processHeaderSectionsByCursor(Cursor c) {
        Set<String> totalItems = new HashSet<String>();
        // Column named by the current sort order, read for contact rows; -1 when there is no
        // cursor.
        int displayOrder = c != null ? c.getColumnIndex(ContactsHandler.getSortOrder(mContext)) : -1; //retreive correct cursor column for optional sortorder
        // Section index of the most recent header row; each contact row is filed under it.
        int index = -1;
        if (c != null && c.moveToFirst()) {
            final int count = c.getCount();


            for (int position = 0; position < count; ++position) {
                c.moveToPosition(position);
                long id = c.getLong(ContactsHandler.PROJECTION_CONT_ID_INDEX);
                // Negative ids mark header rows, whose display-name column holds the section
                // letter.
                if (id < 0) {
                    String sectionName = c.getString(ContactsHandler.PROJECTION_CONT_DISPLAY_NAME);
                    // Gives -1 when the name is not in the alphabet string.
                    index = mSections.indexOf(sectionName);
                    mSectionPositionSet.add(position);
                    mPositionBySection.put(index, position);
                    mSectionByPosition.put(position, index);
                    existingSectionNameList.add(sectionName);
                } else {
                    String name = (c.getString(displayOrder)).trim();
                    String contactId = c.getString(ContactsHandler.PROJECTION_CONT_ID_INDEX);

                    // The key joins the trimmed sort name and the contact id, so one contact on
                    // several rows is counted once; two rows for "Anna" with id 7 both give
                    // "Anna_7" and raise the total by 1.
                    name += "_" + contactId;
                    if (!totalItems.contains(name)) {
                        sTotalContactsCount++;
                    }
                    // The row's section is recorded whether or not the contact was seen before.
                    mSectionByPosition.put(position, index);

                    if (mContactsPerHeader.containsKey(mSections.get(index))) { //카운트 키에 해당하는 위치 + 중복 체크 아닌경우
                        if (!totalItems.contains(name)) {
                            mContactsPerHeader.put(mSections.get(index), mContactsPerHeader.get(mSections.get(index)) + 1);
                        }
                    } else { // 검색된 키가 없는 경우 -> 키 추가하고 1삽입
                        mContactsPerHeader.put(mSections.get(index), 1);
                    }
                    // Added only after both checks, so they compare against earlier rows only.
                    totalItems.add(name);
                }
            }
        }
    }


    public void updateDisplayNameColumn() {
        if (ContactsDisplayOptions.getDisplayOrderConfig(mContext) == ContactsDisplayOptions.VIEW_LAST_NAME_FIRST) {
            mDisplayOptionCol = ContactsHandler.PROJECTION_CONT_DISPLAY_NAME_ALTERNATIVE;
        } else {
            mDisplayOptionCol = ContactsHandler.PROJECTION_CONT_DISPLAY_NAME;
        }
    }

    /**
     * Returns the live position and count maps, not copies, under keys 0 and 1 of a sorted map.
     */
    public Map<Integer, Map> saveData() {
        Map<Integer, Map> saveDataMap = new TreeMap<>();
        saveDataMap.put(0, mPositionBySection);
        saveDataMap.put(1, mContactsPerHeader);
        return saveDataMap;
    }

    public void setMainActivityReference(MainActivity mainActivityRef) {
        mMainActivity = mainActivityRef;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        //We should call this method at a first
        super.bindView(view, context, cursor);

        // holder.position, set by the base bindView above, is read for the divider check below.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null) {
            // Set contact name from appropriate column and number type label
            holder.contactName.setText(cursor.getString(mDisplayOptionCol));

            // Set contact number from appropriate column
            String number = ContactsHandler.extractLabel(context, cursor);
            number += (" " + cursor.getString(ContactsHandler.PROJECTION_CONT_NUMBER));
            holder.contactNumber.setText(number);


            //set divider height
            if (this.getItemViewType(holder.position + 1) == TYPE_HEADER) {
                holder.divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            } else {
                int dividerHeight = mRes.getDimensionPixelSize(R.dimen.main_activity_contact_row_divider_height);
                holder.divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight));
            }
        }
    }

    @Override
    public boolean isZoomEnabled() {
        return true;
    }

    @Override
    public boolean hasSpecialZoom() {
        // True on small or normal screens at medium density or lower; density times 160 gives dots
        // per inch, so density 1.0 (160) qualifies and 1.5 (240) does not.
        return ((mRes.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL ||
                (mRes.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) &&
                        mRes.getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT <= DisplayMetrics.DENSITY_MEDIUM;
    }

    @Override
    public void performSpecialZoom(ScaleGestureDetector details, int width, int height) {
        // A pinch narrower than half the width and shorter than half the height collapses the
        // list; in a 480 by 800 view, spans of 200 and 300 qualify.
        if (details.getCurrentSpanX() < width / 2 && details.getCurrentSpanY() < height / 2)
            mMainActivity.collapseList();
    }

    @Override
    public int getCount() {
        // Every cursor row, header or contact, is one list position, so count and items pass
        // straight through.
        return superSuperGetCount();
    }

    @Override
    public Object getItem(int position) {
        return superSuperGetItem(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mSectionPositionSet.contains(position) ? TYPE_HEADER : TYPE_NORMAL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stored for the base bindView, which gives it to the image loader.
        mParent = parent;
        if (this.getItemViewType(position) == TYPE_HEADER) {
            // Recycled header views come back only for header positions, since getItemViewType
            // separates the two kinds.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.header, parent, false);
            }
            // Same pixel-to-SP scaling as the contact rows in the base bindView.
            if (scaleFactor != 1.0f) {
                // Set font size (SP)
                TextView alphabet = ((TextView) convertView.findViewById(R.id.header));
                alphabet.setText((String) getSections()[getSectionForPosition(position)]);

                float defaultHeaderTextSize = mRes.getDimension(R.dimen.hig_list_section);
                defaultHeaderTextSize = defaultHeaderTextSize / mRes.getDisplayMetrics().density;

                alphabet.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFactor * defaultHeaderTextSize);

            } else {
                ((TextView) convertView.findViewById(R.id.header))
                        .setText((String) getSections()[getSectionForPosition(position)]);
                // A recycled header zoomed before gets its normal size back.
                ((TextView) convertView.findViewById(R.id.header))
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, mRes.getDimension(R.dimen.hig_list_section));
            }
            // Only the first header shows the total count, with the singular string for 0 or 1 and
            // the plural string above 1; other headers clear the text a recycled view may still
            // hold.
            if (position == 0) {
                TextView contactCount = (TextView) convertView.findViewById(R.id.contact_count);
                if (sTotalContactsCount > 1)
                    contactCount
                            .setText(sTotalContactsCount + " " + mContext.getString(R.string.contact_list_header_count_plural));
                else
                    contactCount
                            .setText(sTotalContactsCount + " " + mContext.getString(R.string.contact_list_header_count));

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contactCount.getLayoutParams();
                params.rightMargin = mRes.getDimensionPixelSize(R.dimen.main_activity_contact_row_margin_right);

                if (scaleFactor != 1.0f) {
                    // Set font size (SP)
                    float defaultContactCountTextSize = mRes.getDimension(R.dimen.hig_contacts_count);
                    defaultContactCountTextSize = defaultContactCountTextSize / mRes.getDisplayMetrics().density;

                    contactCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFactor * defaultContactCountTextSize);
                } else {
                    contactCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRes.getDimension(R.dimen.hig_contacts_count));
                }
            } else {
                ((TextView) convertView.findViewById(R.id.contact_count)).setText("");
            }

            return convertView;
        } else {
            // For contact rows CursorAdapter moves the cursor, reuses or creates the row with
            // newView and fills it with bindView.
            return this.superSuperGetView(position, convertView, parent);
        }
    }

    @Override
    public int getListPositionFromCursor(int cursorPosition) {
        // Cursor and list positions are equal here because headers are rows of the cursor itself.
        return cursorPosition;
    }

    // SectionIndexer stuff
    @Override
    public int getPositionForSection(int section) {
        // A section without a header row maps to the nearest one: each step checks one index later
        // and one index earlier, and ties go to the later section. With headers for sections 2 and
        // 6, a request for 3 finds 2 on the second step; with headers at 1 and 5 it returns 5.
        if (!mPositionBySection.containsKey(section)) {
            // Search upwards and downwards at the same time for the nearest existing section
            int addthisone = 0;
            int index;
            for (index = section; !mPositionBySection.containsKey(index); index++) {
                if (mPositionBySection.containsKey(section - addthisone)) {
                    return mPositionBySection.get(section - addthisone);
                }
                addthisone++;
            }
            return mPositionBySection.get(index);

        } else {
            return mPositionBySection.get(section);
        }
    }

    @Override
    public int getSectionForPosition(int position) {
        // Every position read from the cursor, header or contact, has an entry.
        return mSectionByPosition.get(position);
    }

    @Override
    public Object[] getSections() {
        // A new array on each call, holding the one-character section names.
        return mSections.toArray(new String[mSections.size()]);
    }

    public Map<String, Integer> getContactsPerHeader() {
        return mContactsPerHeader;
    }

    public static int getTotalContactsCount() {
        return sTotalContactsCount;
    }

    public static void setTotalContactsCount(int totalContactsCount) {
        sTotalContactsCount = totalContactsCount;
    }

    public List<String> getExistingSectionNameList() {
        return existingSectionNameList;
    }

    public List<String> getSectionsList()
    {
        return mSections;
    }


}
