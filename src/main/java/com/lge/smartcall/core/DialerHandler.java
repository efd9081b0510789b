/*
 * Places outgoing calls through the system call intents, first rewriting the dialled number with a
 * prefix built from the active SIM's code and a stored default DDD when the long-distance
 * preference is on. The three-argument makeCall picks a SIM slot for the number, saves that slot
 * and the buyer in default preferences, flags the call as internal and hands off to the
 * four-argument makeCall. The four-argument makeCall can also be called directly; it rewrites the
 * number, counts the call and starts the call activity. It stores the context and preferences in
 * static fields read by editCallNumber, insertDDD and getActiveCSP, so those helpers work only
 * after it has set them.
 */
package com.lge.smartcall.core;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.widget.Toast;

import com.lge.smartcall.Config;
import com.lge.smartcall.R;
import com.lge.smartcall.adapters.BaseContactsAdapter;
import com.lge.smartcall.controllers.BuyerController;

public class DialerHandler {
    public static final String LOG_TAG = "DialerHandler";

    /**
     * Set on each four-argument makeCall and read by getActiveCSP; null until the first such call.
     */
    private static Context mContext;
    /**
     * Set by the four-argument makeCall and read by insertDDD and getActiveCSP.
     */
    private static SharedPreferences preferences;

    private static final String ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";

    private static final String BrazilCode = "+55";
    private static final String BrazilCodeOptional = "0055";
    private static final int normalPhoneLength = 9;
    private static final int maxPhoneLength = 13;

    /**
     * Number handed in by the three-argument makeCall. A later external call rewrites this stored
     * number instead of its own when their last 8 digits match, and the field is cleared after
     * such a call or whenever long distance is off.
     */
    private static String mOriginalPhoneNumber = "";
    /**
     * True only between the three-argument makeCall and the four-argument call it makes, which
     * resets it, so it marks exactly that one call as internal.
     */
    private static boolean isInternalCall = false;

    /**
     * Settings value read when airplane mode is off, also used as the default when the setting is
     * missing.
     */
    private static final int AIRPLANE_MODE_OFF = 0;

    /**
     * The slot index is put under every one of these extra keys, so whichever of them the
     * receiving dialer reads carries it.
     */
    private static final String[] SIMSLOTNAMES = {
            "extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot",
            "slot",
            "simslot",
            "sim_slot",
            "subscription",
            "Subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlot",
            "slot_id",
            "simId",
            "simnum",
            "phone_type",
            "slotId",
            "slotIdx"
    };

    /**
     * Explicit target of the intent sent by makePrivilegedCall.
     */
    private static final ComponentName PRIVILEGED_CALL_INTENT_DESTINATION = new ComponentName(
            "com.android.phone",
            "com.android.phone.PrivilegedOutgoingCallBroadcaster"
            );

    private static final ComponentName CALL_INTENT_DESTINATION = new ComponentName(
            "com.android.phone",
            "com.android.phone.OutgoingCallBroadcaster"
            );

    /**
     * Only static methods; never instantiated.
     */
    private DialerHandler() {
    }

    public static void makeCall(Context context, String phoneNumber, String buyerName) {

        ContactInfo contact = ContactsHandler.getContactByNumber(context, phoneNumber);

        int subscription = CostSave.getAssignedSim(context, contact);

        // A negative index means no SIM is assigned to this contact.
        if (subscription < 0) // Contact does not have sim card associated
        {
            boolean long_distance_enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Config.LONG_DISTANCE_ENABLED, true);

            if (long_distance_enabled) {
                subscription = SIMReader.getDefaultSim(context);
            } else {
                // -1 leaves the slot unset, so no slot extras are added to the call intent.
                subscription = -1;
            }
        }
        mOriginalPhoneNumber = phoneNumber;

        isInternalCall = true;
        // Set back to true below if airplane mode blocks the call.
        BaseContactsAdapter.CALL_STATE_IDLE = false;

        BuyerController buyerController = new BuyerController(context);
        Buyer buyer = buyerController.getBuyerByName(buyerName);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        // Saved with apply, asynchronously, before the call starts; the buyer entries are written
        // only when a buyer with this name exists, otherwise earlier values stay.
        edit.putInt("subscription", subscription);
        if (buyer != null) {
            edit.putLong("contact_bid", buyer.getBid());
            edit.putString("contact_bid_name", buyerName);
        }
        edit.apply();

        // Passes null as the buyer id, so increaseCallCounter counts nothing on this path.
        DialerHandler.makeCall(context, mOriginalPhoneNumber, subscription, null);
    }


    public static void makeCall(Context context, String phoneNumber, int subscription, Long contact_bid) {
        // Must run before any rewriting, because the helpers below read these static fields.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;

        boolean long_distance_enabled = preferences.getBoolean(Config.LONG_DISTANCE_ENABLED, true);

        if (long_distance_enabled)
        {
            // External call: if a stored original matches the given number on its last 8 digits,
            // the stored original is rewritten instead of the given number; in every case the
            // stored original is then cleared.
            if (!isInternalCall) {
                if ((mOriginalPhoneNumber==null)||mOriginalPhoneNumber.isEmpty()){
                    phoneNumber = editCallNumber(phoneNumber, subscription);
                } else {
                    if (validateOriginalNumber(mOriginalPhoneNumber, phoneNumber)){
                        phoneNumber = editCallNumber(mOriginalPhoneNumber, subscription);
                    } else {
                        phoneNumber = editCallNumber(phoneNumber, subscription);
                    }
                }
                mOriginalPhoneNumber = "";
            }else {
                phoneNumber = editCallNumber(phoneNumber, subscription);
            }
        } else {
            mOriginalPhoneNumber = "";
        }

        // Reset for every call so the next direct call is treated as external.
        isInternalCall = false;

        Log.i(LOG_TAG, "makeCall - phoneNumber: " + phoneNumber);

        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));

            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // A negative subscription adds no slot extras, leaving the choice of SIM to the
            // dialer.
            if (subscription >= 0) {
                Log.d(LOG_TAG, "creating intent with subscription " + subscription);

                for (String slotExtra : SIMSLOTNAMES) {
                    callIntent.putExtra(slotExtra, subscription);
                }
            }

            // Counted before the airplane-mode check, so a call blocked there is still counted.
            increaseCallCounter(context, contact_bid);

            if (!isAirplaneModeEnabled(context)) {
                context.startActivity(callIntent);
            }
            else {
                // No call starts, so the idle flag cleared by the three-argument makeCall is
                // restored.
                BaseContactsAdapter.CALL_STATE_IDLE = true;
                Toast.makeText(context, context.getString(R.string.air_plane_mode_msg_error), Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException activityException) {
            Log.e("SmartCall", "Failed to make a call", activityException);
        }
    }

    /**
     * Compares the last 8 digits of both numbers after removing special characters.
     */
    private static boolean validateOriginalNumber(String original, String comparisonNumber) {

        if ((original == null)||original.isEmpty()||
                (comparisonNumber == null)||comparisonNumber.isEmpty()) {
            return false;
        }

        String orig = ContactsHandler.removeSpecialCharacter(original);
        String tmp = ContactsHandler.removeSpecialCharacter(comparisonNumber);
        // Numbers with fewer than 8 characters never match. Example: "11987654321" and "987654321"
        // both end in "87654321" and match.
        if ((orig.length()<8)||(tmp.length()<8))
            return false;
        orig = orig.substring(orig.length()-8, orig.length());
        tmp = tmp.substring(tmp.length()-8, tmp.length());
        if (orig.equals(tmp))
            return true;
        else
            return false;
    }

    public static void increaseCallCounter(Context context, Long contact_bid) {
        // Null or non-positive ids are ignored.
        if (contact_bid == null || contact_bid <= 0)
            return;

        // Counts live in a separate "outgoing_calls" file keyed by the id as text; for id 42 with
        // a stored 3, key "42" becomes 4. commit writes synchronously.
        final SharedPreferences pref = context.getSharedPreferences("outgoing_calls", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        int count = pref.getInt(String.valueOf(contact_bid), 0);
        editor.putInt(String.valueOf(contact_bid), count + 1);
        editor.commit();
    }

    public static boolean isAirplaneModeEnabled(Context context) {
        int state;

        // From API 17 the airplane setting is read from Settings.Global; older releases keep it in
        // Settings.System.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            state = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, AIRPLANE_MODE_OFF);
        } else {
            state = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, AIRPLANE_MODE_OFF);
        }

        // Any non-zero value counts as on.
        return state != AIRPLANE_MODE_OFF;
    }

    /**
     * Unlike makeCall, sends the number unchanged, skips the airplane-mode check and puts the slot
     * only under "subscription".
     */
    public static void makePrivilegedCall(Context context, String phoneNumber, int subscription, Long contact_bid) {
        // The slot is left out of the log when it is -1.
        Log.i(LOG_TAG, "makePrivilegedCall( " + phoneNumber + (subscription == -1 ? "" : ", " + subscription) + ", " + contact_bid + " )");
        try {
            Intent callIntent = new Intent(ACTION_CALL_PRIVILEGED, Uri.fromParts("tel", phoneNumber, null));

            callIntent.setComponent(PRIVILEGED_CALL_INTENT_DESTINATION);

            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            if (subscription >= 0) {
                callIntent.putExtra("subscription", subscription);
            }

            increaseCallCounter(context, contact_bid);
            context.startActivity(callIntent);
        } catch (ActivityNotFoundException activityException) {
            Log.e("SmartCall", "Failed to make a call", activityException);
        }

    }

    private static String insertDDD(String phone) {
        // Prepends the stored default DDD, or nothing when none is saved.
        return preferences.getString("preference_default_ddd", "") + phone;
    }

    private static String editCallNumber(String phoneNumber, int subscription) {
        // A "0" followed by the active code for this slot's SIM; for a SIM code that getActiveCSP
        // does not match, the active code part is empty.
        String CSP = "0" + getActiveCSP(SIMReader.getSimCode(subscription));

        // Separators are removed and keypad letters turned into digits before any length test; a
        // leading '+' survives stripping.
        phoneNumber = PhoneNumberUtils.convertKeypadLettersToDigits(PhoneNumberUtils.stripSeparators(phoneNumber));

        // Numbers starting with "0800" get only the clean-up above.
        if (!phoneNumber.startsWith("0800")) {
            // 8- or 9-digit numbers get the DDD, then CSP; with CSP "021" and DDD "11",
            // "987654321" becomes "021" + "11987654321".
            if (phoneNumber.length() == normalPhoneLength || phoneNumber.length() == 8) {
                phoneNumber = insertDDD(phoneNumber);
                phoneNumber = CSP + phoneNumber;

            } else if (phoneNumber.length() > normalPhoneLength) {
                // Longer numbers with the BrazilCodeOptional prefix lose those 4 characters and
                // gain CSP: "005511987654321" becomes "021" + "11987654321".
                if (phoneNumber.startsWith(BrazilCodeOptional)) {
                    phoneNumber = phoneNumber.substring(4, phoneNumber.length());
                    phoneNumber = CSP + phoneNumber;

                } else if (phoneNumber.startsWith(BrazilCode)) {
                    // The same for the 3-character BrazilCode prefix.
                    phoneNumber = phoneNumber.substring(3, phoneNumber.length());
                    phoneNumber = CSP + phoneNumber;

                } else if (phoneNumber.charAt(0) == BrazilCode.charAt(0)
                        && (phoneNumber.charAt(1) != BrazilCode.charAt(1) || phoneNumber.charAt(2) != BrazilCode.charAt(2))) {
                    // For a leading '+' followed by other digits, the two digits after '+' are
                    // kept behind "0" + CSP; with CSP "021", "+4412345678" becomes "0021" + "44" +
                    // "12345678".
                    String numberPiece = phoneNumber.substring(3, phoneNumber.length());
                    phoneNumber = ("0" + CSP + phoneNumber.charAt(1) + phoneNumber.charAt(2)) + numberPiece;
                } else if (phoneNumber.charAt(0) == '0' && phoneNumber.length() < maxPhoneLength) {
                    // A leading '0' on a number shorter than 13 is replaced by CSP: "011987654321"
                    // becomes "021" + "11987654321".
                    phoneNumber = phoneNumber.substring(1, phoneNumber.length());
                    phoneNumber = CSP + phoneNumber;
                } else if (!phoneNumber.subSequence(0, 3).equals(CSP)
                        && phoneNumber.length() < maxPhoneLength && phoneNumber.charAt(0) != '9') {
                    // CSP is added only when the number does not already start with it, is shorter
                    // than 13 and does not start with '9'; numbers matching no branch are returned
                    // as cleaned.
                    phoneNumber = CSP + phoneNumber;
                }
            }
        }

        return phoneNumber;
    }

    /**
     * Returns the user's saved code for the group of SIM codes that matches, falling back to a
     * fixed entry of R.array.csp_codes_id; an unmatched SIM code gives an empty string.
     */
    private static String getActiveCSP(String simCode) {
        String activeCSP = "";
        // Requires mContext, which is set by the four-argument makeCall.
        String[] cspCodesId = mContext.getResources().getStringArray(R.array.csp_codes_id);

        if (simCode.equals("72406") || simCode.equals("72410") || simCode.equals("72411") || simCode.equals("72423")) {
            activeCSP = preferences.getString("current_vivo_csp_code", cspCodesId[3]);

        } else if (simCode.equals("72402") || simCode.equals("72403") || simCode.equals("72404")) {
            activeCSP = preferences.getString("current_tim_csp_code", cspCodesId[20]);

        } else if (simCode.equals("72400") || simCode.equals("72439")) {
            activeCSP = preferences.getString("current_nextel_csp_code", cspCodesId[48]);

        } else if (simCode.equals("72416") || simCode.equals("72431")) {
            activeCSP = preferences.getString("current_oi_csp_code", cspCodesId[2]);

        } else if (simCode.equals("72405")) {
            activeCSP = preferences.getString("current_claro_csp_code", cspCodesId[6]);
        }

        return activeCSP;
    }
}
