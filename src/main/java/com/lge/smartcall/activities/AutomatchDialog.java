/*
 * Shows a dialog-style screen before a call that lets the user pick one of a contact's numbers and
 * the SIM to call it from. onCreate reads the subscriptions, contact and dialed number from the
 * launching intent and resolves buyers through BuyerController and SIMReader. It then fills
 * PhoneNumbersAdapter with the default number plus the qualifying alternative numbers and builds
 * one or two SIM buttons. A button click reads the adapter's selected row, records the choice in
 * the default shared preferences, hands the call to DialerHandler and closes the screen.
 * describeClass is a standalone reflection helper that logs a class's members.
 */
package com.lge.smartcall.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.smartcall.Config;
import com.lge.smartcall.R;
import com.lge.smartcall.application.MainApplication;
import com.lge.smartcall.controllers.BuyerController;
import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.ContactInfo;
import com.lge.smartcall.core.ContactsHandler;
import com.lge.smartcall.core.DialerHandler;
import com.lge.smartcall.core.SIMReader;
import com.lge.smartcall.utils.PermissionUtil;
import com.lge.smartcall.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AutomatchDialog extends Activity {
    /**
     * Intent extra keys the launcher must use. MATCHED_SUBSCRIPTION and OTHER_SUBSCRIPTION default
     * to 0 when absent, and ALTERNATIVE_PID_LIST and ALTERNATIVE_BUYER_LIST are read as parallel
     * arrays.
     */
    public static final String MATCHED_SUBSCRIPTION = "MATCHED_SUBSCRIPTION";
    public static final String OTHER_SUBSCRIPTION = "OTHER_SUBSCRIPTION";
    public static final String CONTACT_BID = "CONTACT_BID";
    public static final String ALTERNATIVE_PID_LIST = "ALTERNATIVE_PID_LIST";
    public static final String ALTERNATIVE_BUYER_LIST = "ALTERNATIVE_BUYER_LIST";
    public static final String CONTACT_INFO = "CONTACT_INFO";
    public static final String DIALED_NUMBER = "DIALED_NUMBER";

    private static String LOG_TAG = "AutomatchDialog";

    private SharedPreferences mPreferences = null;
    /**
     * Subscription indices. onCreate can replace mOtherSubscription with the slot of an
     * alternative number's buyer.
     */
    int mMatchedSubscription;
    int mOtherSubscription;
    long mContactBid;
    /**
     * Parallel lists. Entry i of the pid list is a key into the contact's number and label maps,
     * and entry i of the bid list is that number's buyer id, where 0 or less means no buyer.
     */
    List<Long> mAlternativePidList;
    List<Long> mAlternativeBidList;
    private ContactInfo mContactInfo;
    private String mDialedNumber;
    private TextView mContactName;
    private ListView mNumberListLayout;
    /**
     * Numbers already in the adapter with special characters removed, in row order, used to skip
     * duplicates.
     */
    List<String> mPhoneNumbers;
    PhoneNumbersAdapter mPhoneAdapter;

    private RelativeLayout mActiveButton;
    private RelativeLayout mMatchingButton;
    private TextView mActiveSimBuyer;
    private TextView mMatchingSimBuyer;
    private TextView mActiveSimName;
    private TextView mMatchingSimName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // close when the required permissions are missing
        if (!PermissionUtil.hasSelfPermission(this, MainActivity.SMARTCALL_PERMISSIONS)) {
            finish();
            return;
        }

        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.automatch_dialog);

        MainApplication.getInstance().getAnalyticsTracker().trackScreenView("Call Popup");

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = getIntent().getExtras();
        // When both extras are missing, both subscriptions are 0, which makes
        // configureAutomatchDialogButtons fall back to one button because they are equal.
        mMatchedSubscription = extras.getInt(MATCHED_SUBSCRIPTION, 0);
        mOtherSubscription = extras.getInt(OTHER_SUBSCRIPTION, 0);
        mContactBid = extras.getLong(CONTACT_BID);

        // The buyer list is read only when the pid list exists. The loop below also requires both
        // lists to be non-null and of equal size.
        if (extras.getLongArray(ALTERNATIVE_PID_LIST) != null) {
            mAlternativePidList = Utils.longArrayToLongList(extras.getLongArray(ALTERNATIVE_PID_LIST));
            mAlternativeBidList = Utils.longArrayToLongList(extras.getLongArray(ALTERNATIVE_BUYER_LIST));
        }

        mContactInfo = extras.getParcelable(CONTACT_INFO);
        mDialedNumber = extras.getString(DIALED_NUMBER);

        BuyerController buyerController = new BuyerController(this);
        Map<Long,Buyer> buyersMap = buyerController.getAllBuyersMap();
        Buyer matchingBuyer = buyerController.getBuyerByCode(SIMReader.getSimCode(mMatchedSubscription));
        Buyer otherBuyer = buyerController.getBuyerByCode(SIMReader.getSimCode(mOtherSubscription));
        // Null when the contact's bid has no buyer; createPhoneData then leaves the default row
        // without buyer data.
        Buyer defaultNumberBuyer = buyersMap.get(mContactBid);

        mContactName = (TextView)findViewById(R.id.contact_name);
        mNumberListLayout = (ListView)findViewById(R.id.number_list_layout);

        mPhoneAdapter = new PhoneNumbersAdapter(this, R.layout.item_list_phone_number);
        // The default number is always row 0, which performanceButtonClick falls back to when
        // nothing is selected.
        PhoneData contactNumberData = createPhoneData(defaultNumberBuyer);
        mPhoneAdapter.add(contactNumberData);
        mPhoneNumbers = new ArrayList<>();
        mPhoneNumbers.add(ContactsHandler.removeSpecialCharacter(contactNumberData.number));

        if (mAlternativePidList != null && mAlternativeBidList != null
                && mAlternativePidList.size() == mAlternativeBidList.size()) {
            for(int i = 0; i<mAlternativePidList.size(); i++) {
                long apid = mAlternativePidList.get(i).longValue();
                long abid = mAlternativeBidList.get(i).longValue();
                // Numbers are looked up by pid and compared in stripped form, so differently
                // formatted copies of a number already listed count as duplicates.
                final String phoneNumber = ContactsHandler.removeSpecialCharacter(mContactInfo.getContactNumbers().get(apid));

                if (!phoneNumber.isEmpty() && !mPhoneNumbers.contains(phoneNumber)) { // Number not in the list already?
                    PhoneData phoneData = new PhoneData(mContactInfo.getContactNumbers().get(apid), mContactInfo.getNumberLabels().get(apid), null, 0);
                    if (abid > 0) {
                        Buyer abuyer = buyersMap.get(abid); // buyer of the alternative number
                        if (null != abuyer) {
                            // A negative slot is treated as not inserted. The row still gets the
                            // buyer name and stores that negative subscription.
                            int sub = SIMReader.search4slot(abuyer.getCode(), this);   // Is it inserted?
                            if (sub >= 0) {
                                // An inserted alternative SIM that differs from the matched one
                                // becomes the other subscription, but only while the other
                                // subscription is 0 or less. This can turn a one-button dialog
                                // into a two-button one.
                                if ((sub != mMatchedSubscription) && (mOtherSubscription <= 0)) {
                                    mOtherSubscription = sub;
                                    otherBuyer = abuyer;
                                }
                            }
                            phoneData.buyerName = abuyer.getName();
                            phoneData.buyerColor = SIMReader.getSimThemeBackground(this, sub);
                            phoneData.subscription = sub;
                        }
                    }
                    // The bid is set even when no buyer was found, and the filter below compares
                    // it with the matched and other buyers' bids. Rows that fail the filter are
                    // dropped but still reach the selection step.
                    phoneData.bid = abid;

                    // list the number only if its buyer belongs to the matched or the other SIM
                    if ((matchingBuyer != null && phoneData.bid == matchingBuyer.getBid())
                            || (otherBuyer != null && phoneData.bid == otherBuyer.getBid())) {
                        mPhoneAdapter.add(phoneData);
                        mPhoneNumbers.add(ContactsHandler.removeSpecialCharacter(phoneData.number));
                    }

                    // Runs for every new non-empty alternative, listed or not. So once one exists,
                    // row 0 starts checked and rows become tappable; without any, selectedPos
                    // stays -1 and the radio buttons stay hidden.
                    mPhoneAdapter.setSelectedPos(0);
                    mPhoneAdapter.setEnableClick(true);
                }
            }
        }

        mNumberListLayout.setAdapter(mPhoneAdapter);

        mContactName.setText(mContactInfo.getContactName());

        initializeAutomatchDialogButtons();
        configureAutomatchDialogButtons(matchingBuyer, otherBuyer);
    }

    private void initializeAutomatchDialogButtons(){

        mActiveButton = (RelativeLayout) findViewById(R.id.active_button);
        mMatchingButton = (RelativeLayout) findViewById(R.id.matching_button);
        mActiveSimBuyer = (TextView) findViewById(R.id.active_sim_buyer);
        mMatchingSimBuyer = (TextView) findViewById(R.id.matching_sim_buyer);
        mActiveSimName = (TextView) findViewById(R.id.active_sim_name);
        mMatchingSimName = (TextView) findViewById(R.id.matching_sim_name);

    }
    /**
     * Two buttons are shown only when the other subscription is non-negative, differs from the
     * matched one and the device does not report exactly one slot. The matching button then gets
     * the matched SIM and the active button the other SIM, each labelled with its SIM name.
     * Otherwise the matching button is hidden, and the active button is moved to the right and
     * calls on the matched subscription under a generic call label.
     */
    private void configureAutomatchDialogButtons(Buyer matchingBuyer, Buyer otherBuyer){
        String networkName = SIMReader.getSimOperatorName(mMatchedSubscription);
        if ((mOtherSubscription >= 0) && (mMatchedSubscription != mOtherSubscription) && (SIMReader.getNumberOfSlots() != 1)) { // Do we have 2 SIMs?
            configureSIMButton(mMatchingSimName, mMatchingSimBuyer,
                    matchingBuyer, mMatchingButton, networkName, mMatchedSubscription,
                    SIMReader.getSimName(this, mMatchedSubscription));
            // Re-read so the active button's fallback badge shows the other SIM's operator.
            networkName = SIMReader.getSimOperatorName(mOtherSubscription);
            configureSIMButton(mActiveSimName, mActiveSimBuyer,
                    otherBuyer, mActiveButton, networkName, mOtherSubscription,
                    SIMReader.getSimName(this, mOtherSubscription));

        }else {

            mMatchingButton.setVisibility(View.GONE);
                /* Change the layout parameters*/
            changeLayoutParamsToSingleButton();
            configureSIMButton(mActiveSimName, mActiveSimBuyer, matchingBuyer,
                    mActiveButton, networkName, mMatchedSubscription,
                    getResources().getString(R.string.automatch_call));

        }
    }

    /**
     * The badge shows the buyer name, else the operator name, else it is hidden. The subscription
     * is stored as the view tag and also captured by the listener; performanceButtonClick dials on
     * the tag and stores the captured value, and here both hold the same number.
     */
    private void configureSIMButton(TextView simNameTextView, TextView simBuyerTextView,
                                    Buyer simBuyer, RelativeLayout simButton, String networkName, final int subscription,
                                    String simName){

        if (simBuyer != null) {
            SIMReader.setSimThemeBackground(this,2, simBuyerTextView, simBuyer.getName());
        } else {
            if (networkName != null && !networkName.equalsIgnoreCase("")) {
                SIMReader.setSimThemeBackground(this,2, simBuyerTextView, networkName);
            } else {
                simBuyerTextView.setVisibility(View.GONE);
            }
        }

        simNameTextView.setText(simName);
        simButton.setTag(subscription);
        simButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performanceButtonClick(view, subscription);
            }
        });
    }

    /**
     * Gives the active button new layout params so it sits alone at the right edge at full parent
     * height, with the one-button right margin and the shared dialog margins on the other sides.
     */
    private void changeLayoutParamsToSingleButton(){

        RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.setMargins((int) getResources().getDimension(R.dimen.update_dialog_button_command_left_margin),
                (int) getResources().getDimension(R.dimen.update_dialog_button_command_top_margin),
                (int) getResources().getDimension(R.dimen.update_dialog_one_button_command_right_margin),
                (int) getResources().getDimension(R.dimen.update_dialog_button_command_bottom_margin));
        mActiveButton.setLayoutParams(lp);
    }
    /**
     * Builds the default-number row with the theme background for slot -1. When the buyer is
     * known, it fills in the bid, the buyer name, the slot found for the buyer's code and that
     * slot's colour.
     */
    private PhoneData createPhoneData(Buyer defaultNumberBuyer) {
        PhoneData contactNumberData;
        contactNumberData = new PhoneData(mContactInfo.getDefaultNumber(), mContactInfo.getDefaultLabel(), null, SIMReader.getSimThemeBackground(this, -1));
        if (defaultNumberBuyer != null) {
            contactNumberData.bid = mContactBid;
            contactNumberData.buyerName = defaultNumberBuyer.getName();
            int sub = SIMReader.search4slot(defaultNumberBuyer.getCode(), this);
            contactNumberData.buyerColor = SIMReader.getSimThemeBackground(this, sub);
            contactNumberData.subscription = sub;
        }
        return contactNumberData;
    }

    /**
     * When the selected row matches the dialed number on its last 8 digits, the dialed number is
     * used as typed. The preferences are written before DialerHandler.makeCall, so the skip flag,
     * bid and subscription are in place when the call starts. apply() writes to disk
     * asynchronously but updates the in-memory values at once.
     */
    private void performanceButtonClick(View view, int prefSubscription) {
        Integer subscription = (Integer)view.getTag();
        String number;
        long bid;

        int pos = mPhoneAdapter.getSelectedPos();
        // -1 means the user never chose a row, so row 0, the default number, is used.
        if (pos == -1) pos = 0;
        number = mPhoneAdapter.getItem(pos).number;

        if (matchWithContactNumber(mDialedNumber, number)) {
            number = mDialedNumber;
        }

        bid = mPhoneAdapter.getItem(pos).bid;

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(Config.SKIPCALL_FLAG, true);
        editor.putLong("contact_bid", bid);
        editor.putInt("subscription", prefSubscription);
        editor.apply();

        // Dials on the subscription taken from the button's tag.
        DialerHandler.makeCall(this, number, subscription, bid);

        finish();
    }

    /**
     * Adapter for the number rows. selectedPos -1 means no selection and hides every radio button,
     * and enableClick decides whether rows react to taps.
     */
    class PhoneNumbersAdapter extends ArrayAdapter<PhoneData> {
        private int selectedPos = -1;

        boolean enableClick = false;

        public PhoneNumbersAdapter(Context context, int resource) {
            super(context,resource);
        }

        public void setSelectedPos(int value) {
            selectedPos = value;
        }

        public int getSelectedPos() {
            return selectedPos;
        }

        public void setEnableClick(boolean value) {
            enableClick = value;
        }

        /**
         * Each call inflates a fresh row. A tap stores that row's position, and
         * notifyDataSetChanged redraws the list so only that row's radio button is checked.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row;
            PhoneData phoneData = getItem(position);

            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.item_list_phone_number, parent, false);

            if (enableClick) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedPos = position;
                        notifyDataSetChanged();
                    }
                });
            }

            TextView phone_number = (TextView) row.findViewById(R.id.phone_number);
            TextView phone_label = (TextView) row.findViewById(R.id.phone_label);
            TextView phone_buyer = (TextView) row.findViewById(R.id.phone_buyer);
            RadioButton radioButtonSelection = (RadioButton)row.findViewById(R.id.radioButtonSelection);

            phone_number.setText(phoneData.number);
            phone_label.setText(phoneData.label);

            if (phoneData.buyerName != null) {
                SIMReader.setSimThemeBackground(getContext(),2, phone_buyer, phoneData.buyerName);
            } else {
                phone_buyer.setVisibility(View.GONE);
            }

            if (selectedPos == -1) {
                radioButtonSelection.setVisibility(View.INVISIBLE);
            } else {
                if (position == selectedPos) {
                    radioButtonSelection.setChecked(true);
                } else {
                    radioButtonSelection.setChecked(false);
                }
            }
            // The radio button only mirrors selectedPos; taps are handled by the row listener.
            radioButtonSelection.setClickable(false);

            return row;
        }
    }

    /**
     * One listed number. bid 0 and subscription -1 stay as they are when no buyer is found for the
     * number.
     */
    class PhoneData {
        public String number;
        public String label;
        public String buyerName;
        public int buyerColor;
        public long bid = 0;
        public int subscription = -1;

        public PhoneData(String number, String label, String buyerName, int buyerColor) {
            this.number = number;
            this.label = label;
            this.buyerName = buyerName;
            this.buyerColor = buyerColor;
        }
    };

    /**
     * Strips every non-digit from both numbers. The dialed number needs at least 9 digits, and its
     * last 8 are compared with the contact's last 8, or with all of the contact's digits when it
     * has 8 or fewer. Example: "+34 612 345 678" gives 34612345678, whose last 8 are 12345678, and
     * "612-345-678" gives 612345678, whose last 8 are also 12345678, so they match. A dialed
     * "12345678" has only 8 digits and never matches.
     */
    public boolean matchWithContactNumber(String dn, String cn) {
        boolean greatMatch = false;
        String matchDigit;

        String DialedNumberDigit = dn.replaceAll("[^\\d]+", "").trim();
        String ContactNumberDigit = cn.replaceAll("[^\\d]+", "").trim();

        // find last 8 digit from the dialed number before comparing contact number
        if (DialedNumberDigit.length() >= 9) {
            matchDigit = DialedNumberDigit.substring(DialedNumberDigit.length() - 8, DialedNumberDigit.length());

            // find last 8 digit from the contact number before comparing dialed number
            if (ContactNumberDigit.length() > 8) {
                ContactNumberDigit = ContactNumberDigit.substring(ContactNumberDigit.length() - 8, ContactNumberDigit.length());
            }

            // match the last 8 number of both dialed number and contact number to check whether dialed digits string matches
            if (matchDigit.equals(ContactNumberDigit)) {
                greatMatch = true;
            }
        }

        return greatMatch;
    }

    /**
     * Logs c's declared constructors, fields and methods at info level, one line each with simple
     * type names, for example "boolean matchWithContactNumber ( String, String )". Each member is
     * made accessible first. Static fields are read with a null receiver, instance fields only
     * when o is an instance of c, and a read that throws is shown as "?".
     */
    public static void describeClass(Class<?> c, Object o) {
        Field[] fields = c.getDeclaredFields();
        Method[] methods = c.getDeclaredMethods();
        Constructor<?>[] cons = c.getDeclaredConstructors();

        String temp = "";

        Log.i(LOG_TAG, "Describing class: " + c.getName());

        Log.i(LOG_TAG, "Constructors:");
        for (Constructor<?> con : cons) {
            con.setAccessible(true);
            temp = "" + con.getName() + " ( ";

            Class<?>[] paramTypes = con.getParameterTypes();
            for (int i = 0; i < paramTypes.length; i++) {
                temp += paramTypes[i].getSimpleName();
                if (i < paramTypes.length - 1)
                    temp += ", ";
            }

            temp += " )";

            Log.i(LOG_TAG, ".    "+temp);
        }

        Log.i(LOG_TAG, "Fields:");
        for (Field field : fields) {
            temp = "";

            field.setAccessible(true);

            if (Modifier.isStatic(field.getModifiers()))
                temp += "static ";

            temp += field.getType().getSimpleName() + " " + field.getName();

            try {
                if (Modifier.isStatic(field.getModifiers()))
                    temp += " = " + field.get(null);
                else if (o != null && c.isInstance(o))
                    temp += " = " + field.get(o);
            }
            catch (Exception e)
            { temp += " = ?"; }

            Log.i(LOG_TAG, ".    "+temp);
        }

        Log.i(LOG_TAG, "Methods:");
        for (Method method : methods) {
            temp = "";

            method.setAccessible(true);

            temp += method.getReturnType().getSimpleName() + " " + method.getName() + " ( ";

            Class<?>[] paramTypes = method.getParameterTypes();
            for (int i = 0; i < paramTypes.length; i++) {
                temp += paramTypes[i].getSimpleName();
                if (i < paramTypes.length - 1)
                    temp += ", ";
            }

            temp += " )";

            Log.i(LOG_TAG, ".    "+temp);
        }
    }
}
