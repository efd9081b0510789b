/*
 * Binds contact rows from a contacts cursor into list rows, and lets subclasses decide how cursor
 * rows map to list positions, counts and header rows. newView inflates a row, caches its views in
 * a ViewHolder tag and captures the unscaled icon size. bindView then resizes the text and icon by
 * the current zoom scale. Outside a zoom gesture, bindView also fills the photo, cost-save icon,
 * SIM text and call button. The Zoomable methods set the scale, click and zoom-mode flags that
 * bindView and isEnabled read, and tapping the call button parses the number back out of the
 * button's tag and dials it.
 */
package com.lge.smartcall.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.core.ContactsHandler;
import com.lge.smartcall.core.CostSave;
import com.lge.smartcall.core.DialerHandler;
import com.lge.smartcall.core.SIMReader;
import com.lge.smartcall.core.SmartCallDataCache;
import com.lge.smartcall.utils.ContactsDisplayOptions;
import com.lge.smartcall.utils.DelayedAsyncLoadImage;
import com.lge.smartcall.utils.Utils;
import com.lge.smartcall.utils.ViewHolder;
import com.lge.smartcall.widget.CustomQuickContactBadge;
import com.lge.smartcall.widget.Zoomable;

public abstract class BaseContactsAdapter extends CursorAdapter implements Zoomable {

    // The list view adapter is always initialized with type normal and every row is either a contact or a header - so there
    // will be two view types. Logically, the normal or contact row type is 0, and the header type is 1.
    protected static final int TYPE_NORMAL = 0;
    public static final int TYPE_HEADER = TYPE_NORMAL + 1;
    private static final int TYPE_COUNT = TYPE_HEADER + 1;

    /**
     * Shared by every adapter instance; while false, the call button's click listener ignores
     * taps.
     */
    public static boolean CALL_STATE_IDLE = true;
    /**
     * previousID and contactID hold the ids of the row above and the row being bound; equal ids
     * mean the same contact continues from the previous row.
     */
    protected long previousID = -1;
    protected long contactID = -1;


    protected final Context mContext;
    protected LayoutInflater mInflater;
    Resources mRes;

    private CallButtonListener callButtonListener;
    /**
     * Cursor column of the name used to build a placeholder image; set by updateNameColumn.
     */
    private int mDisplayOptionCol;

    private SmartCallDataCache mSmartCallDataCache;

    ViewGroup mParent;

    DelayedAsyncLoadImage delayedAsyncLoadImage;

    /**
     * Zoom scale applied to row text and icon in bindView; 1.0 means the sizes from resources and
     * layout.
     */
    protected float scaleFactor = 1.0f;

    /**
     * Unscaled icon size in pixels taken from the first inflated row; -1 until newView captures
     * it.
     */
    private float iconWidth = -1;
    private float iconHeight = -1;

    private boolean clicksEnabled = true;


    /**
     * Set between enterZoomMode and exitZoomMode; while true bindView only resizes rows.
     */
    private boolean zoomInProgress = false;

    public BaseContactsAdapter(Context context, Cursor c, boolean autoRequery, SmartCallDataCache smartCallDataCache) {
        super(context, c, autoRequery);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        mRes = mContext.getResources();
        callButtonListener = new CallButtonListener(context);
        delayedAsyncLoadImage = new DelayedAsyncLoadImage(mContext);
        mSmartCallDataCache = smartCallDataCache;
        // Runs after mContext is stored, since it reads the display order setting through it.
        updateNameColumn();
    }

    /**
     * Display order VIEW_LAST_NAME_FIRST reads the name from column 3, any other value from column 2.
     */
    public void updateNameColumn() {
        if (ContactsDisplayOptions.getDisplayOrderConfig(mContext) == ContactsDisplayOptions.VIEW_LAST_NAME_FIRST) {
            mDisplayOptionCol = ContactsHandler.PROJECTION_CONT_DISPLAY_NAME_ALTERNATIVE;
        } else {
            mDisplayOptionCol = ContactsHandler.PROJECTION_CONT_DISPLAY_NAME;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null
                ) {
            // Subclasses map the cursor position to a list position here; the result is also
            // handed to the image loader and read by subclasses when binding.
            holder.position = getListPositionFromCursor(cursor.getPosition());

            delayedAsyncLoadImage.setParent(mParent);
            if (scaleFactor != 1.0f) {
                // Set font size (SP)
                float density = mRes.getDisplayMetrics().density;
                // getDimension returns pixels, so dividing by density gives a density-independent
                // value that is then scaled and applied as SP; 27 px at density 1.5 gives 18, and
                // a scale of 1.2 sets 21.6 sp.
                float defaultNameTextSize = mRes.getDimension(R.dimen.hig_white_list1) / density;
                float defaultNumTextSize = mRes.getDimension(R.dimen.hig_white_list2) / density;

                holder.contactName.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFactor * defaultNameTextSize);
                holder.contactNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleFactor * defaultNumTextSize);

                // Scaled from the size captured in newView, not from the current params, so
                // repeated zooms don't compound; a 48 px icon at scale 1.5 becomes 72 px.
                holder.contactIcon.getLayoutParams().height = (int) (iconHeight * scaleFactor);
                holder.contactIcon.getLayoutParams().width = (int) (iconWidth * scaleFactor);

                // Asks the row's photo frame for a new layout pass after the icon params change.
                holder.contactPhoto.requestLayout();
            } else {
                // A recycled row zoomed before gets its normal sizes back.
                holder.contactName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRes.getDimension(R.dimen.hig_white_list1));
                holder.contactNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, mRes.getDimension(R.dimen.hig_white_list2));
                holder.contactIcon.getLayoutParams().height = (int) iconHeight;
                holder.contactIcon.getLayoutParams().width = (int) iconWidth;
                holder.contactPhoto.requestLayout();
            }
            // During a zoom gesture only sizes change; the photo, icons, SIM text and call tag
            // keep what was last bound.
            if (zoomInProgress == false) {
                contactID = cursor.getLong(ContactsHandler.PROJECTION_CONT_ID_INDEX);
                // Peeks at the row above to read its contact id, then moves back so the reads
                // below still come from the current row; the first row has no predecessor, so
                // previousID becomes -1.
                if (!cursor.isFirst()) {
                    if (cursor.moveToPrevious()) {
                        previousID = cursor.getLong(ContactsHandler.PROJECTION_CONT_ID_INDEX);
                        cursor.moveToNext();
                    }
                    else
                    {
                        previousID = -1;
                    }
                }
                else
                {
                    previousID = -1;
                }
                holder.contactIcon.assignContactUri(ContactsContract.Contacts.getLookupUri(contactID, cursor.getString(ContactsHandler.PROJECTION_CONT_LOOKUP_KEY)));

                //costsave
                int cost_save_icon = 0;
                // Stays 0, meaning no icon, unless cost save is both supported and enabled and the
                // row has a cost-save value.
                if(CostSave.isCostsaveSupported(context) && CostSave.isCostsaveEnabled(context)){
                    String cost_save_value = cursor.getString(ContactsHandler.PROJECTION_CONT_COST_SAVE);
                    if(cost_save_value != null){
                        cost_save_icon = SIMReader.getCostSaveIcon(mContext, cost_save_value);
                    }
                }
                if(cost_save_icon != 0){
                    holder.costsaveIcon.setImageResource(cost_save_icon);
                    holder.costsaveIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.costsaveIcon.setVisibility(View.GONE);
                }

                // A contact spanning consecutive rows, for example one with two numbers, shows its
                // photo only on the first row; later rows hide the badge as INVISIBLE, keeping its
                // space, and drop the cost-save icon.
                if (contactID != previousID) {
                    long photoID = cursor.getLong(ContactsHandler.PROJECTION_CONT_PHOTO_ID);
                    // Photo id 0 means no stored photo, so a placeholder drawable built from the
                    // name and id is shown; the same placeholder is used when load returns no
                    // bitmap.
                    if (photoID != 0) {
                        Bitmap bitmap = delayedAsyncLoadImage.load(cursor.getString(ContactsHandler.PROJECTION_CONT_THUMBNAIL_URI), photoID, holder, holder.position);

                        if (bitmap != null) {
                            holder.contactIcon.setImageBitmap(bitmap);
                        } else {
                            holder.contactIcon.setImageDrawable(Utils.getRandomContactImage(cursor.getString(mDisplayOptionCol), contactID));
                        }
                    } else {
                        holder.contactIcon.setImageDrawable(Utils.getRandomContactImage(cursor.getString(mDisplayOptionCol), contactID));
                    }
                    // Remove the fading edge from the QuickContactBadge
                    holder.contactIcon.setVerticalFadingEdgeEnabled(false);
                    holder.contactIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.contactIcon.setVisibility(View.INVISIBLE);
                    holder.costsaveIcon.setVisibility(View.GONE);
                }


                // Runs before the tag is built, because the tag copies the SIM text this call puts
                // into contactSimInfo.
                mSmartCallDataCache.bindPhone2TextView(cursor.getLong(ContactsHandler.PROJECTION_CONT_PHONE_ID_INDEX), holder.contactSimInfo);
                holder.contactCall.setOnClickListener(callButtonListener);
                // also set the associated number
                // Tag format: <number>_buyerField
                holder.contactCall.setTag((cursor.getString(ContactsHandler.PROJECTION_CONT_NUMBER)).trim() + "_" + holder.contactSimInfo.getText().toString());
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list adds the row itself.
        View v = mInflater.inflate(R.layout.contact_list_row, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.contactIcon = (CustomQuickContactBadge) v.findViewById(R.id.contactIcon);
        holder.contactName = (TextView) v.findViewById(R.id.contactName);
        holder.contactNumber = (TextView) v.findViewById(R.id.contactNumber);
        holder.contactSimInfo = (TextView) v.findViewById(R.id.contactSimInfo);
        holder.contactCall = (ImageView) v.findViewById(R.id.contactCall);
        holder.costsaveIcon = (ImageView) v.findViewById(R.id.costsaveIcon);

        holder.contactPhoto = (FrameLayout) v.findViewById(R.id.contactPhoto);

        holder.divider = v.findViewById(R.id.divider);
        holder.cursorPosition = cursor.getPosition();
        v.setTag(holder);

        // Captured once, from the first row inflated and before bindView scales anything, so these
        // stay the layout's original size.
        if (iconHeight == -1) {
            ViewGroup.LayoutParams params = holder.contactIcon.getLayoutParams();
            iconHeight = params.height;
        }
        if (iconWidth == -1) {
            ViewGroup.LayoutParams params = holder.contactIcon.getLayoutParams();
            iconWidth = params.width;
        }

        return v;
    }



    /**
     * Dials the number stored in the clicked view's tag; one instance is shared by every row's
     * call button.
     */
    private class CallButtonListener implements View.OnClickListener {

        private Context mContext;

        CallButtonListener(Context context) {
            this.mContext = context;
        }

        @Override
        public void onClick(View v) {
            if (CALL_STATE_IDLE == true) {
                // retrieve the associated number for the view
                // Tag format: <number>_buyerField
                String[] params = ((String) v.getTag()).split("_");
                String number = params[0];
                String buyerField = "";

                if (params.length > 1) {
                    buyerField = params[1];
                }

                DialerHandler.makeCall(mContext, number, buyerField);
            }
        }
    }

    /**
     * getCount, getItem and getView are redeclared abstract below, so a subclass cannot reach
     * CursorAdapter's versions through super; these three pass straight through to them.
     */
    public int superSuperGetCount() {
        return super.getCount();
    }

    public Object superSuperGetItem(int position) {
        return super.getItem(position);
    }

    public View superSuperGetView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public abstract int getItemViewType(int position);

    @Override
    public abstract int getCount();

    @Override
    public abstract Object getItem(int position);

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * Returning false makes the list ask isEnabled for each position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Every position, headers included, follows the single flag toggled by disableClicks and
     * enableClicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return clicksEnabled;
    }

    /**
     * Maps a cursor row to the list position stored in ViewHolder.position.
     */
    public abstract int getListPositionFromCursor(int cursorPosition);

    @Override
    public void setScaleFactor(float factor) {
        scaleFactor = factor;
    }

    @Override
    public abstract boolean isZoomEnabled();

    @Override
    public abstract boolean hasSpecialZoom();

    @Override
    public abstract void performSpecialZoom(ScaleGestureDetector details, int width, int height);

    @Override
    public void disableClicks() {
        this.clicksEnabled = false;
    }

    @Override
    public void enableClicks() {
        this.clicksEnabled = true;
    }

    @Override
    public void enterZoomMode() {
        zoomInProgress = true;
    }

    @Override
    public void exitZoomMode() {
        zoomInProgress = false;
    }


}
