/*
 * Shows a list of phone numbers, each paired with a Buyer, as rows with a contact picture, the
 * number, a SIM badge and a call button. Callers fill the list through addResult, clear or
 * setResults, and getView builds each row from mResults. Every call button shares one
 * CallButtonListener, which finds its row's AnonymousContact in the button's tag. A tap then
 * either dials at once, after saving the buyer id and name to shared preferences, or opens
 * AutomatchDialog when the buyer's SIM slot is not the default one.
 */
package com.lge.smartcall.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.activities.AutomatchDialog;
import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.ContactInfo;
import com.lge.smartcall.core.ContactsHandler;
import com.lge.smartcall.core.DialerHandler;
import com.lge.smartcall.core.SIMReader;
import com.lge.smartcall.core.SmartCallDataCache;
import com.lge.smartcall.utils.DelayedAsyncLoadImage;
import com.lge.smartcall.utils.Utils;
import com.lge.smartcall.utils.ViewHolder;
import com.lge.smartcall.widget.CustomQuickContactBadge;

import java.util.ArrayList;

public class QueryResultsAdapter extends BaseAdapter {

    // single click listener shared by the call buttons in all list rows
    private CallButtonListener callButtonListener;
    /**
     * Loads contact photos in the background; getView hands it the current parent before each
     * load.
     */
    private DelayedAsyncLoadImage mDelayedAsyncLoadImage;
    private Context mContext;
    /**
     * The backing list: getResults returns this same list and setResults swaps in the caller's
     * list without copying, so later changes to either show up in the rows.
     */
    private ArrayList<AnonymousContact> mResults;
    private SmartCallDataCache smartCallDataCache;

    public QueryResultsAdapter(Context context, SmartCallDataCache dataCache) {
        callButtonListener = new CallButtonListener(context);
        mResults = new ArrayList<AnonymousContact>();
        mContext = context;
        mDelayedAsyncLoadImage = new DelayedAsyncLoadImage(mContext);
        smartCallDataCache = dataCache;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Object getItem(int pos) {
        // Out-of-range positions give null instead of throwing; for example, pos 3 with three
        // results returns null.
        return ((pos >= 0) && (pos < mResults.size())) ?
                mResults.get(pos) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int pos, View v, ViewGroup parent) {
        // A recycled row is reused as is; a new one is inflated only when none is passed in.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout.contact_list_row, null);
        }
        // Unlike getItem, this get throws for a position outside the list.
        AnonymousContact anonymousContact = mResults.get(pos);
        // Rows with no contact or no buyer are returned untouched, so a recycled view keeps
        // whatever the previous row put in it.
        if (anonymousContact == null)
            return v;
        if (anonymousContact.buyer == null) {
            return v;
        }
        TextView numberText = (TextView) v
                .findViewById(R.id.contactName);
        TextView labelText = (TextView) v
                .findViewById(R.id.contactNumber);
        TextView simText = (TextView) v
                .findViewById(R.id.contactSimInfo);

        // Looks up a saved contact for the number on every bind; without a match, the else branch
        // below draws a hash-based picture.
        ContactInfo matchedContact = ContactsHandler
                .getContactByNumber(mContext, anonymousContact.number);
        if (matchedContact != null) {
            // A fresh holder carries the icon view and this row's position into the photo loader.
            ViewHolder holder = new ViewHolder();
            holder.contactIcon = (CustomQuickContactBadge) v
                    .findViewById(R.id.contactIcon);
            holder.position = pos;
            // A photo id of 0 means no stored photo, so a picture generated from the contact's
            // name and id is used instead.
            if (matchedContact.getcontactPhotoID() != 0) {
                mDelayedAsyncLoadImage.setParent(parent);
                Bitmap thumb = mDelayedAsyncLoadImage.load(
                        matchedContact.getContactPhotoUri().toString(),
                        matchedContact.getcontactPhotoID(), holder, holder.position);
                // When load returns null, the icon is not set here.
                if (thumb != null) {
                    holder.contactIcon.setImageBitmap(thumb);
                }
            } else {
                holder.contactIcon
                        .setImageDrawable(Utils.getRandomContactImage(
                                matchedContact.getContactName(),
                                matchedContact.getContactID()));
            }
        } else {
            CustomQuickContactBadge contactIcon = (CustomQuickContactBadge) v
                    .findViewById(R.id.contactIcon);
            // The picture is picked from the number's hash, so any number, with '+', spaces or
            // dashes or past the range of a long, gets one.
            contactIcon.setImageResource(Utils
                    .getRandomContactImage(anonymousContact.number.hashCode()));
        }
        // The number is shown in the name view and the label view is hidden, centred vertically
        // with new wrap-content params.
        if (numberText != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;

            numberText.setLayoutParams(params);
            numberText.setText(anonymousContact.number);
            labelText.setVisibility(View.GONE);
        }
        // The SIM badge is drawn for the slot found from the buyer's codes and labelled with the
        // buyer's name.
        if (simText != null) {
            int simSlot = SIMReader.search4slot(
                    anonymousContact.buyer.getCode(), mContext);
            SIMReader.setSimThemeBackground(mContext, simSlot, simText,
                    anonymousContact.buyer.getName());
        }
        ImageView callImage = (ImageView) v.findViewById(R.id.contactCall);
        // The tag is how the shared listener learns which row's contact was tapped.
        callImage.setTag(anonymousContact);
        callImage.setOnClickListener(callButtonListener);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;

        // getDimension returns pixels as a float; the cast drops any fraction.
        params.setMargins((int) mContext.getResources().getDimension(
                R.dimen.main_activity_contact_row_call_left_margin),
                0,
                (int) mContext.getResources().getDimension(
                        R.dimen.main_activity_contact_row_margin_right_no_alphabet)
                        , 0);
        callImage.setLayoutParams(params);

        return v;
    }

    /**
     * Appends without checking for duplicates, so the same number added twice shows as two rows.
     */
    public void addResult(String number, Buyer buyer) {
        mResults.add(new AnonymousContact(number, buyer));
    }

    public void clear() {
        mResults.clear();
    }

    public ArrayList<AnonymousContact> getResults() {
        return mResults;
    }

    public void setResults(ArrayList<AnonymousContact> results) {
        this.mResults = results;
    }

    /**
     * This class would be implementing the OnClickListener for all the CallImage
     * in smart call dialog.
     */
    private class CallButtonListener implements View.OnClickListener {
        private Context context;

        CallButtonListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            try {
                AnonymousContact anonymousContact = (AnonymousContact) v
                        .getTag();
                // A slot of -1 means none of the buyer's codes matched a SIM, which the test below
                // treats like the default slot.
                int slot = SIMReader.search4slot(anonymousContact.buyer.getCode(), context);
                int defSlot = SIMReader.getDefaultSim(context);
                Buyer buyer = anonymousContact.buyer;
                long bID = buyer.getBid();
                // Only a matched slot that differs from the default opens the dialog; no match, or
                // a match on the default slot, dials directly.
                if (slot != -1 && slot != defSlot) {
                    // Expects the button's direct parent to be a LinearLayout that also holds the
                    // SIM and name views; a different layout throws ClassCastException, which is
                    // not caught.
                    LinearLayout parent = (LinearLayout) v.getParent();
                    View simInfoView = parent
                            .findViewById(R.id.contactSimInfo);
                    // String.valueOf turns a missing tag into the text "null".
                    String bname = String.valueOf(simInfoView.getTag());

                    LinearLayout parentTextGroup = (LinearLayout) v.getParent();
                    TextView smartCallContactName = (TextView) parentTextGroup
                            .findViewById(R.id.contactName);
                    String sContactName = smartCallContactName.getText()
                            .toString();

                    // The name view holds the number set in getView, so letters become keypad
                    // digits and separators are dropped; for example, "1-800-FLOWERS" becomes
                    // "18003569377".
                    String sDialedNumber = PhoneNumberUtils
                            .stripSeparators(PhoneNumberUtils
                                    .convertKeypadLettersToDigits(sContactName));
                    Bundle bundle = new Bundle();
                    bundle.putInt("MATCHED_SUBSCRIPTION", slot);
                    bundle.putInt("OTHER_SUBSCRIPTION", defSlot);
                    // A placeholder contact with an empty name and one main-type number under id
                    // 1, which is also made its default number.
                    ContactInfo tempContact = new ContactInfo();
                    tempContact.setContactName("");
                    tempContact.pushContactNumber(1L, anonymousContact.number,
                            context.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(
                                    ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)));
                    tempContact.setDefaultPid(1L);
                    bundle.putParcelable("CONTACT_INFO", tempContact);
                    bundle.putLong("CONTACT_BID", bID);
                    bundle.putString("contact_bid_name", bname);
                    bundle.putString("DIALED_NUMBER", sDialedNumber);
                    Intent dialogIntent = new Intent(context, AutomatchDialog.class);
                    // NEW_TASK lets the dialog start from a context that may not be an Activity.
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    dialogIntent.putExtras(bundle);
                    context.startActivity(dialogIntent);
                } else {
                    LinearLayout parent = (LinearLayout) v.getParent();
                    View simInfoView = parent
                            .findViewById(R.id.contactSimInfo);
                    String bname = String.valueOf(simInfoView.getTag());
                    // The chosen buyer id and SIM name are saved before dialing; apply writes them
                    // asynchronously.
                    SharedPreferences sharedPref = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putLong("contact_bid", bID);
                    editor.putString("contact_bid_name", bname);
                    editor.apply();
                    DialerHandler.makeCall(context, anonymousContact.number, -1, Long.valueOf(bID));
                }
            } catch (ActivityNotFoundException e) {
                Log.e("SmartCall", "Failed to make a call", e);
            }
        }
    }

    /**
     * A non-static inner class, so each instance is tied to an adapter instance.
     */
    public class AnonymousContact {
        public Buyer buyer;
        public String number;

        public AnonymousContact(String number, Buyer buyer) {
            this.number = number;
            this.buyer = buyer;
        }

        /**
         * Returns a new list holding the buyer's codes; a null buyer throws NullPointerException.
         */
        public ArrayList<String> getCodes() {
            ArrayList<String> result = new ArrayList<String>();
            result.addAll(buyer.getCode());
            return result;
        }
    }
}
