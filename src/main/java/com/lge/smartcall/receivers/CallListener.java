/*
 * Sends outgoing-call broadcasts to ringOutCall and other call broadcasts to ringInCall, but only
 * while SMARTCALL_ENABLED is on and READ_CONTACTS is granted. For an outgoing call it weighs three
 * slots: the one matching the contact's buyer, the CostSave slot and the default slot. It then
 * lets the call through, redials on another slot, or opens a chooser or interceptor activity. A
 * redial is marked in the default shared preferences by a skip flag, a subscription and a buyer
 * id, which the next outgoing broadcast reads back. Incoming calls get their slot resolved and a
 * CallBarPopupService overlay.
 */
package com.lge.smartcall.receivers;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lge.smartcall.Config;
import com.lge.smartcall.R;
import com.lge.smartcall.activities.AutomatchDialog;
import com.lge.smartcall.activities.CallInterceptor;
import com.lge.smartcall.activities.MainActivity;
import com.lge.smartcall.controllers.BuyerController;
import com.lge.smartcall.controllers.ContactsController;
import com.lge.smartcall.controllers.DiscontinuityController;
import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.Contact;
import com.lge.smartcall.core.ContactInfo;
import com.lge.smartcall.core.ContactsHandler;
import com.lge.smartcall.core.CostSave;
import com.lge.smartcall.core.DialerHandler;
import com.lge.smartcall.core.SIMReader;
import com.lge.smartcall.providers.SmartCallProvider;
import com.lge.smartcall.services.CallBarPopupService;
import com.lge.smartcall.utils.ContactHelper;
import com.lge.smartcall.utils.PermissionUtil;
import com.lge.smartcall.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CallListener extends BroadcastReceiver {

    private static final String LOG_TAG = "CallListener";
    /**
     * Static so the last call state survives from one broadcast to the next; onCallStateChanged
     * compares it with mState, and makeCall reads it to decide whether to dial again.
     */
    private static int mLastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Reset to false at the start of every onReceive, and set true only by onCallStateChanged when
     * the previous state was RINGING and the new one is OFFHOOK.
     */
    public static boolean mAnsweredCall = false;

    /**
     * Fetched once, on first use, in checkServiceState.
     */
    private TelephonyManager mTelephony;
    /**
     * Call state for this broadcast: ringOutCall sets OFFHOOK, ringInCall maps EXTRA_STATE onto
     * it, and the service-state listener may later set IDLE.
     */
    private int mState;
    private Context mContext;

    /**
     * This flag and the slot, names and color below are filled by the ring methods and the set
     * helpers, then copied into the extras that makeOverlayWindow sends, so they must be set
     * before it runs.
     */
    private boolean mIsIncomingCall;
    private String mPhoneNumber;

    private String mSimBuyerName;
    private String mContactBuyerName;

    private int mSimSlot;
    private int mContactBuyerColorResource;
    /**
     * Default shared preferences, holding the enabled and skip flags and the "subscription",
     * "contact_bid" and "contact_bid_name" values shared with a redial.
     */
    private SharedPreferences mPreferences;
    /** The service-state listener registered last, unregistered when the next one comes. */
    private static PhoneStateListener mServiceStateListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Cleared first so an answered flag from an earlier broadcast does not carry into this one
        // unless onCallStateChanged sets it again.
        mAnsweredCall = false;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // always call before anything
        DiscontinuityController.checkDiscontinuityRoutine(context);

        // Registers a new listener on every broadcast, in place of the one registered before.
        checkServiceState();

        // The discontinuity check and service-state listener above run on every broadcast; call
        // handling runs only when SMARTCALL_ENABLED is true (false when never stored) and
        // READ_CONTACTS is granted.
        if (mPreferences.getBoolean(Config.SMARTCALL_ENABLED, false)
                && PermissionUtil.hasSelfPermission(mContext, Manifest.permission.READ_CONTACTS)) {

            // Any action other than ACTION_NEW_OUTGOING_CALL is handled as a phone-state
            // broadcast, whose EXTRA_STATE ringInCall reads.
            if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                ringOutCall(intent);
            } else {
                ringInCall(intent);
            }
        }
    }

    /**
     * Decides how an outgoing call goes on. The skip branch handles the broadcast that follows a
     * makeCall redial and only shows the call bar; otherwise the dialed number is normalized,
     * matched to a contact and routed by comparing SIM slots. Paths that call makeCall,
     * startSimChooserPopup or startCallInterceptor cancel this call; the others leave it alone.
     */
    private void ringOutCall(Intent intent) {
        // Outgoing calls are off-hook from the start; this method never calls onCallStateChanged,
        // so mLastState keeps its value from the last phone-state broadcast.
        mState = TelephonyManager.CALL_STATE_OFFHOOK;
        mIsIncomingCall = false;
        
        if (getSkipValue()) {
            Log.d(LOG_TAG, "skipping...");
            // Cleared at once so only the single broadcast after a redial takes this branch.
            setSkipValue(false);
            
            // The subscription and buyer id read here were stored by makeCall just before the
            // redial; the buyer id is then reset to -1, so a later call does not reuse it.
            Log.d(LOG_TAG, "calling with sim in subscription " + mPreferences.getInt("subscription", -1));
            int subscription = mPreferences.getInt("subscription", -1);
            Long contactBid = mPreferences.getLong("contact_bid", -1);
            mPreferences.edit().putLong("contact_bid", -1).commit();
            // Used by setContactBuyerName as a fallback name lookup when no buyer matches the
            // stored id.
            String buyerName = mPreferences.getString("contact_bid_name", null);

            setContactBuyerName(subscription, contactBid, buyerName);
            setSimBuyerName(subscription);
            makeOverlayWindow();

        } else {
            // Raw dialed number as the outgoing-call broadcast carries it, before any
            // normalization.
            mPhoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);

            // If phone number starts with '*' or has less than 3 characters it prevents from making the overlay window.
            if (!mPhoneNumber.startsWith("*") && mPhoneNumber.length() >= 3) {

                // The shared isContact flag is set from the raw number, before letters and
                // separators are converted or removed below.
                ContactHelper.isContact = ContactHelper.contactExists(mContext, mPhoneNumber);

                // Example: "1-800-FLOWERS" becomes "1-800-3569377" here and "18003569377" after
                // stripSeparators, the form used for the contact lookup.
                mPhoneNumber = PhoneNumberUtils.convertKeypadLettersToDigits(mPhoneNumber);
                mPhoneNumber = PhoneNumberUtils.stripSeparators(mPhoneNumber);

                ContactInfo matchedContact = ContactsHandler.getContactByNumber(mContext, mPhoneNumber);

                // An unknown number is redialed on the default slot; the stored buyer id is read
                // and reset to -1 for the overlay names, while makeCall receives buyer id 0.
                if (matchedContact == null) {
                    Log.d(LOG_TAG, "ringOutCall -> No contact matches phone number!");
                    int activeSubscription = SIMReader.getDefaultSim(mContext);
                    Long contactBid = mPreferences.getLong("contact_bid", -1);
                    mPreferences.edit().putLong("contact_bid", -1).commit();

                    setContactBuyerName(activeSubscription, contactBid, null);
                    setSimBuyerName(activeSubscription);

                    makeCall(mPhoneNumber, activeSubscription, 0);
                } else {

                    // Relationship updating
                    // ------------------------------------------------------------------------
                    Long contactBid = (long) -1;
                    // The block below makes sure the matched default phone number id has a row in
                    // the app's contact table, inserting one with no buyer when it is missing.
                    ContactsController contactsController = new ContactsController(mContext);

                    // retrieve contact associated to the matched contact phone number id
                    Contact contact = contactsController.getContactByPhoneNumberId(matchedContact.getDefaultPid());
                    if (contact != null)
                    {
                        // A contact row with no buyer id gives -1, the value setContactBuyerName
                        // treats as unknown.
                        contactBid = contact.getBuyerId() != null ? contact.getBuyerId() : (long) -1;
                    } else {
                        // contact has a phone number that doesn't exist on smartcall database
                        // this can happen when data is out of sync between LGContacts and SmartCall databases
                        // once there isn't an update callback to notify phone number
                        // or contact id removal
                        Log.d(LOG_TAG, "SmartCall DB out of sync with LGContacts, contact not found on SmartCall DB");
                        // The inserted row has a null buyer, so contactBid stays -1 for the rest
                        // of this call.
                        contact = new Contact();
                        contact.setBuyerId(null);
                        contact.setContactId(matchedContact.getContactID());
                        contact.setPid(matchedContact.getDefaultPid());
                        contactsController.insert(contact);
                    }
                    // ------------------------------------------------------------------------

                    Log.d(LOG_TAG, "Contact Name: " + matchedContact.getContactName());

                    // Slot whose SIM belongs to the buyer joined to the contact's default number,
                    // or -1 when none is found.
                    int matchingSIM = getMatchingSim(matchedContact);
                    Log.d(LOG_TAG, "matchingSIM: " + matchingSIM);

                    // Slot chosen by CostSave for this contact; -1 is handled below as no
                    // assignment.
                    int assignedSIM = CostSave.getAssignedSim(mContext, matchedContact);
                    Log.d(LOG_TAG, "assignedSIM: " + assignedSIM);

                    int activeSim = SIMReader.getDefaultSim(mContext);
                    Log.d(LOG_TAG, "activeSim: " + activeSim);

                    // Falls back to the default slot when the broadcast carries no "subscription"
                    // extra.
                    int currentSim = intent.getIntExtra("subscription", activeSim);
                    Log.d(LOG_TAG, "currentSim: " + currentSim);

                    // Whether a mismatch opens the chooser dialog or is rerouted without asking;
                    // the default comes from a resource when the preference was never stored.
                    boolean confirmationPopup = mPreferences.getBoolean("is_confirmation_popup_enabled", mContext.getResources().getBoolean(R.bool.confirmation_popup_default));

                    ArrayList<Long> alternativePidList = new ArrayList<Long>();
                    ArrayList<Long> alternativeBidList = new ArrayList<Long>();

                    // get acceptable bid list according to the buyer set
                    // if there aren't buyer set, no number is acceptable
                    BuyerController buyerController = new BuyerController(mContext);
                    // Holds the buyer id of each slot whose SIM code maps to a known buyer; with
                    // no such buyer the list is empty and no sibling number can qualify.
                    List<Long> acceptableBidList = new ArrayList<Long>();
                    for (int i = 0; i < SIMReader.getNumberOfSlots(); i++) {
                        String simCode = SIMReader.getSimCode(i);
                        Buyer simBuyer = buyerController.getBuyerByCode(simCode);
                        if (simBuyer != null) {
                            acceptableBidList.add(simBuyer.getBid());
                        }
                    }
                    Log.d(LOG_TAG, "acceptableBidList: " + acceptableBidList);
                    // Example: with slot buyers 5 and 7, a sibling number whose buyer is 7 is
                    // offered as an alternative, while one with buyer 9, or the contact's own
                    // number id, is skipped.
                    for (Contact simbling : contactsController.getSimblingNumbersByPid(contact.getPid())) {
                        // the simbling buyer is acceptable and not the same pid
                        if (!simbling.getPid().equals(contact.getPid()) && acceptableBidList.contains(simbling.getBuyerId())) {
                            alternativePidList.add(simbling.getPid());
                            alternativeBidList.add(simbling.getBuyerId());
                            Log.d(LOG_TAG, "Found matching simbling phone number: " + simbling);
                        }
                    }

                    // Routing when a buyer slot matches. With matchingSIM 1, no assignment and
                    // active slot 0, the chooser opens for slots 1 and 0, or the interceptor takes
                    // over without the popup. With matchingSIM 0, assignedSIM 1 and active 0, the
                    // chooser opens for 0 and 1; with matchingSIM 1, assignedSIM 0 and active 0,
                    // it opens for 1 and 0. When all three are equal, the call is redialed on the
                    // active slot.
                    if (matchingSIM != -1) {
                        if (assignedSIM == -1) {
                            if (matchingSIM != activeSim) {
                                if (confirmationPopup) {
                                    Log.d(LOG_TAG, "a) assignedSIM(" + assignedSIM + ") == -1 and matchingSIM(" + matchingSIM + ") != activeSim(" + activeSim + ") -> confirmation popup with activeSim");
                                    startSimChooserPopup(matchedContact, matchingSIM, activeSim, contactBid, alternativePidList, alternativeBidList);
                                } else {
                                    Log.d(LOG_TAG, "b) assignedSIM(" + assignedSIM + ") == -1 and matchingSIM(" + matchingSIM + ") != activeSim(" + activeSim + ") -> calling with matchingSIM");
                                    // Without the popup the call is handed to CallInterceptor
                                    // instead of being redialed here.
                                    startCallInterceptor(mPhoneNumber, matchingSIM, contactBid);
                                }

                            } else {
                                Log.d(LOG_TAG, "c) assignedSIM(" + assignedSIM + ") == -1 and matchingSIM(" + matchingSIM + ") == activeSim(" + activeSim + ") -> calling with activeSim");
                                // The matching slot is already the default, so the call is
                                // redialed on it with the contact's buyer id.
                                makeCall(mPhoneNumber, activeSim, contactBid);
                            }
                        } else {
                            if (matchingSIM == assignedSIM && assignedSIM != activeSim) {
                                if (confirmationPopup) {
                                    Log.d(LOG_TAG, "d) matchingSIM(" + matchingSIM + ") == assignedSIM(" + assignedSIM + ") && assignedSIM(" + assignedSIM + ") != activeSim(" + activeSim + ") -> confirmation popup with activeSim");
                                    startSimChooserPopup(matchedContact, matchingSIM, activeSim, contactBid, alternativePidList, alternativeBidList);
                                } else {
                                    Log.d(LOG_TAG, "e) matchingSIM(" + matchingSIM + ") == assignedSIM(" + assignedSIM + ") && assignedSIM(" + assignedSIM + ") != activeSim(" + activeSim + ") -> calling with matchingSIM");
                                    makeCall(mPhoneNumber, matchingSIM, contactBid);
                                }

                            } else {
                                if (matchingSIM == activeSim && activeSim != assignedSIM ||
                                        matchingSIM != assignedSIM && assignedSIM != activeSim) {
                                    Log.d(LOG_TAG, "f) (matchingSIM(" + matchingSIM + ") == activeSim(" + activeSim + ") && activeSim(" + activeSim + ") != assignedSIM(" + assignedSIM + ")) || "
                                            + "(matchingSIM(" + matchingSIM + ") != assignedSIM(" + assignedSIM + ") && assignedSIM(" + assignedSIM + ") != activeSim(" + activeSim + ")) -> "
                                            + "confirmation popup with activeSim");
                                    startSimChooserPopup(matchedContact, matchingSIM, assignedSIM, contactBid, alternativePidList, alternativeBidList);
                                } else {
                                    if (matchingSIM == assignedSIM && assignedSIM == activeSim) {
                                        Log.d(LOG_TAG, "g) (matchingSIM(" + matchingSIM + ") == activeSim(" + activeSim + ") && activeSim(" + activeSim + ") != assignedSIM(" + assignedSIM + ")) || "
                                                + "(matchingSIM(" + matchingSIM + ") != assignedSIM(" + assignedSIM + ") && assignedSIM(" + assignedSIM + ") != activeSim(" + activeSim + ")) -> "
                                                + "calling with activeSim");
                                        makeCall(mPhoneNumber, activeSim, contactBid);

                                    } else if (matchingSIM != assignedSIM && assignedSIM == activeSim) {
                                        Log.d(LOG_TAG, "h) matchingSIM(" + matchingSIM + ") != assignedSIM(" + assignedSIM + ") && assignedSIM(" + assignedSIM + ") == activeSim("
                                                + activeSim + ") -> confirmation popup with activeSim");
                                        startSimChooserPopup(matchedContact, matchingSIM, assignedSIM, contactBid, alternativePidList, alternativeBidList);
                                    } else {
                                        Log.d(LOG_TAG, "matchingSIM == -1 and Cost Save didn't change target SIM leave the call alone");
                                        DialerHandler.increaseCallCounter(mContext, contactBid);

                                        setContactBuyerName(activeSim, contactBid, null);
                                        setSimBuyerName(activeSim);
                                        makeOverlayWindow();
                                    }
                                }
                            }
                        }
                    } else {
                        // No buyer slot matches: a CostSave assignment takes priority, then
                        // sibling numbers on inserted SIMs, and otherwise the call is left to go
                        // through.
                        if (assignedSIM != -1) {
                            Log.d(LOG_TAG, "Cost save is being used for this call");
                            makeCall(mPhoneNumber, assignedSIM, contactBid);

                        } else if (!alternativePidList.isEmpty()) {
                            Log.d(LOG_TAG, "i) matchingSIM(" + matchingSIM + ") != assignedSIM(" + assignedSIM + ") && assignedSIM(" + assignedSIM + ") == activeSim(" + activeSim + ") -> " +
                                    "confirmation popup C");
                            // The default slot is passed as the matched slot and -1 as the other,
                            // so the dialog gets no second slot, only the alternative number and
                            // buyer lists.
                            startSimChooserPopup(matchedContact, activeSim, -1, contactBid, alternativePidList, alternativeBidList);

                        } else {
                            Log.d(LOG_TAG, "matchingSIM == -1 and Cost Save didn't change target SIM leave the call alone");
                            // The broadcast is not aborted on this path; the call goes on as
                            // dialed after its counter is increased and the call bar is shown with
                            // the default slot.
                            DialerHandler.increaseCallCounter(mContext, contactBid);

                            setContactBuyerName(activeSim, contactBid, null);
                            setSimBuyerName(activeSim);
                            makeOverlayWindow();
                        }
                    }
                }
            } else {
                Log.d(LOG_TAG, "The number isn't a valid user number. It can be an USSD code, voicemail number, too short number, etc. The Belt shouldn't appear.");
            }
        }
    }

    /**
     * Handles phone-state broadcasts. On RINGING it resolves the slot that rings, fills the SIM
     * and contact buyer names and shows the call bar; OFFHOOK and IDLE only update mState. Each
     * path ends in onCallStateChanged, which tracks transitions.
     */
    private void ringInCall(Intent intent) {
        // Get the current phone state
        String phoneState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        String number = intent.getExtras().getString("incoming_number");

        Log.i(LOG_TAG, ">> PHONE_STATE > " + phoneState);

        if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            //incoming activity
            mIsIncomingCall = true;
            mState = TelephonyManager.CALL_STATE_RINGING;

            int subscription = -1;
            // Single-slot devices always ring on slot 0, whatever extras the broadcast carries.
            if (SIMReader.getNumberOfSlots() == 1) {
                subscription = 0;
            } else {
                Bundle bundle = intent.getExtras();

                // The meaning of the "subscription" extra depends on the platform. Up to KitKat it
                // is read as the slot itself, and on Lollipop it is a long converted to a slot
                // through the SIM serial number. From Lollipop MR1 it is a subscription id matched
                // against the active subscriptions' slot indexes, leaving -1 when none matches.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    subscription = bundle.getInt("subscription", -1);
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                    subscription = SIMReader.serial2sim(SIMReader.getSimSerialNumber((int) bundle.getLong("subscription")), mContext);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    SubscriptionManager manager = SubscriptionManager.from(mContext);
                    for (SubscriptionInfo info : manager.getActiveSubscriptionInfoList()) {
                        if (info.getSubscriptionId() == intent.getExtras().getInt("subscription"))
                            subscription = info.getSimSlotIndex();
                    }
                }
            }
            // Set before the contact lookup so the SIM name is ready on both the unknown and the
            // known contact paths.
            setSimBuyerName(subscription);

            ContactInfo matchedContact = ContactsHandler.getContactByNumber(mContext, number);

            // Unknown callers still get the call bar. onCallStateChanged is called here because
            // the return skips the call at the end, and the return keeps the code below from using
            // a null matchedContact.
            if (matchedContact == null) {
                Log.d(LOG_TAG, "ringInCall -> No contact matches phone number!");
                // The stored buyer id is read first and then reset to -1, the same as on the
                // outgoing paths.
                Long contactBid = mPreferences.getLong("contact_bid", -1);
                mPreferences.edit().putLong("contact_bid", -1).commit();
                setContactBuyerName(subscription, contactBid, null);

                makeOverlayWindow();

                onCallStateChanged();

                return;
            }

            // ------------------------------------------------------------------------
            ContactsController contactsController = new ContactsController(mContext);

            // retrieve contact associated to the matched contact phone number id
            Contact contact = contactsController.getContactByPhoneNumberId(matchedContact.getDefaultPid());
            Long contactBid;
            if (contact != null) {
                // May be null; setContactBuyerName shows unknown with the default color for null,
                // the same as for -1.
                contactBid = contact.getBuyerId();
            } else {
                // contact has a phone number that doesn't exist on smartcall database
                // this can happen when data is out of sync between LGContacts and SmartCall databases
                // once there isn't an update callback to notify phone number
                // or contact id removal
                Log.d(LOG_TAG, "SmartCall DB out of sync with LGContacts, contact not found on SmartCall DB");
                contact = new Contact();
                contact.setBuyerId(null);
                contact.setContactId(matchedContact.getContactID());
                contact.setPid(matchedContact.getDefaultPid());
                contactsController.insert(contact);
                // Always null for the row just inserted.
                contactBid = contact.getBuyerId();
            }
            // ------------------------------------------------------------------------

            setContactBuyerName(subscription, contactBid, null);

            makeOverlayWindow();

        } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            //outgoing activity
            mState = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            //idle activity
            mState = TelephonyManager.CALL_STATE_IDLE;
        }

        // Runs for all three states; an OFFHOOK broadcast after a RINGING one marks the call as
        // answered.
        onCallStateChanged();
    }

    /**
     * Records state transitions across broadcasts. Example: a RINGING broadcast stores RINGING in
     * mLastState, and a following OFFHOOK broadcast sets mAnsweredCall; OFFHOOK after IDLE, as
     * after an outgoing call, does not. Repeated identical states change nothing.
     */
    private void onCallStateChanged() {
        if (mLastState != mState) {
            switch (mState) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (mLastState == TelephonyManager.CALL_STATE_RINGING) {
                        mAnsweredCall = true;
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    break;
            }
            mLastState = mState;
        }
    }

    /**
     * Keeps one service-state listener registered at a time: the previous one is taken off with
     * LISTEN_NONE before a new one is created and registered. The listener captures this receiver,
     * so on EMERGENCY_ONLY or OUT_OF_SERVICE it stops the call bar service and sets this
     * receiver's mState to IDLE.
     */
    private void checkServiceState() {
        if (mTelephony == null) {
            mTelephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        }

        // Without this, each broadcast would leave one more listener registered, every one of them
        // reacting to service changes.
        if (mServiceStateListener != null) {
            mTelephony.listen(mServiceStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mServiceStateListener = new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                super.onServiceStateChanged(serviceState);

                switch (serviceState.getState()) {
                    case ServiceState.STATE_EMERGENCY_ONLY:
                        mContext.stopService(new Intent(mContext, CallBarPopupService.class));
                        mState = TelephonyManager.CALL_STATE_IDLE;
                        break;
                    case ServiceState.STATE_OUT_OF_SERVICE:
                        mContext.stopService(new Intent(mContext, CallBarPopupService.class));
                        mState = TelephonyManager.CALL_STATE_IDLE;
                        break;
                    default:
                        break;
                }
            }
        };
        mTelephony.listen(mServiceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    }

    private void setSkipValue(boolean value) {
        // apply updates the in-memory value at once and writes to disk later, so getSkipValue sees
        // the change immediately.
        mPreferences.edit().putBoolean(Config.SKIPCALL_FLAG, value).apply();
    }

    /**
     * False when never set, so an outgoing broadcast takes the skip branch only after makeCall has
     * set the flag.
     */
    private boolean getSkipValue() {
        return mPreferences.getBoolean(Config.SKIPCALL_FLAG, false);
    }

    /**
     * Cancels the outgoing call and opens AutomatchDialog with the contact, both slots, the buyer
     * id, the alternative number and buyer id lists as arrays, and the dialed number.
     */
    private void startSimChooserPopup(
            ContactInfo contact, 
            int matchedSubscription, 
            int otherSubscription, 
            Long contactBid,
            ArrayList<Long> alternativePidList,
            ArrayList<Long> alternativeBidList
            ) {

        // finish broadcast
        setResult(Activity.RESULT_CANCELED, null, null);
        // Together with the null result data set above, this cancels the ordered outgoing-call
        // broadcast, so the original call is not placed and later receivers don't get it.
        abortBroadcast();

        Bundle extras = new Bundle();
        extras.putParcelable("CONTACT_INFO", contact);
        extras.putInt("MATCHED_SUBSCRIPTION", matchedSubscription);
        extras.putInt("OTHER_SUBSCRIPTION", otherSubscription);
        extras.putLong("CONTACT_BID", contactBid);
        extras.putLongArray("ALTERNATIVE_PID_LIST", Utils.longListToLongArray(alternativePidList));
        extras.putLongArray("ALTERNATIVE_BUYER_LIST", Utils.longListToLongArray(alternativeBidList));
        extras.putString("DIALED_NUMBER", mPhoneNumber);

        Intent it = new Intent(mContext, AutomatchDialog.class);
        // Needed because the activity is started from a receiver context rather than from an
        // activity.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtras(extras);

        // start SIM chooser dialog
        mContext.startActivity(it);
    }

    /**
     * Cancels the outgoing call the same way and hands the number, slot and buyer id to
     * CallInterceptor under the keys BID, NUM and SUB.
     */
    private void startCallInterceptor(String number, int matchedSubscription, Long contactBid) {

        // finish broadcast
        setResult(Activity.RESULT_CANCELED, null, null);
        abortBroadcast();

        Bundle extras = new Bundle();
        extras.putLong("BID", contactBid);
        extras.putString("NUM", number);
        extras.putInt("SUB", matchedSubscription);

        Intent it = new Intent(mContext, CallInterceptor.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtras(extras);

        // start call interceptor
        mContext.startActivity(it);
    }

    /**
     * Cancels the outgoing call and dials it again through DialerHandler on the given slot. Before
     * dialing it sets the skip flag and stores the buyer id and slot, so the outgoing broadcast
     * caused by the redial takes the skip branch in ringOutCall instead of being routed again.
     */
    private void makeCall(String phoneNumber, int subscription, long contactBid) {
        // finish broadcast
        setResult(Activity.RESULT_CANCELED, null, null);
        abortBroadcast();

        setSkipValue(true);

        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong("contact_bid", contactBid);
        editor.putInt("subscription", subscription);
        editor.apply();
        
        // if state idle and last state offhook, it already called
        // if we call anyway here, it will call again
        if (mState != TelephonyManager.CALL_STATE_IDLE || mLastState != TelephonyManager.CALL_STATE_OFFHOOK) {
            // Example: with mState OFFHOOK the dial happens whatever mLastState is; it is skipped
            // only when mState is IDLE and mLastState is OFFHOOK.
            DialerHandler.makeCall(mContext, phoneNumber, subscription, contactBid);
        }
    }

    /**
     * Sets the contact's buyer name and color tag for the call bar. A null or -1 buyer id gives
     * the unknown name and color tag 04. Otherwise the buyer is found by id, then by buyerName,
     * and its color follows the theme of the slot holding its SIM.
     */
    private void setContactBuyerName(int subscription, Long contactBid, String buyerName) {
         String unknown = mContext.getResources().getString(R.string.unknown);
        BuyerController buyerController = new BuyerController(mContext);

        // A valid buyer id is looked up; without one the contact's carrier is unknown.
        if ((contactBid != null) && (contactBid != (long) -1)) {
            if (contactBid != null && contactBid != (long) -1) {
                Buyer contactBuyer = buyerController.getBuyerByBuyerId(contactBid);

                // buyerName is null on every call in this class except the skip branch of
                // ringOutCall.
                if(contactBuyer==null)
                    contactBuyer = buyerController.getBuyerByName(buyerName);
                
                mContactBuyerName = contactBuyer!= null ? contactBuyer.getName() : unknown;
                // make the color according to the SIM theme
                if (contactBuyer == null) {
                    mContactBuyerColorResource = R.drawable.list_sim_color_tag_04;
                } else {
                    // if the SIM is not on the database, search for it
                    int buyerSubscription;
                    // With no stored subscription, the slot is found by searching the inserted
                    // SIMs for the buyer's code.
                    if (contactBuyer.getSubscription() == null) {
                        buyerSubscription = SIMReader.search4slot(contactBuyer.getCode(), mContext); 
                    } else {
                        buyerSubscription = contactBuyer.getSubscription();
                    }
                    mContactBuyerColorResource = SIMReader.getSimThemeBackground(mContext, buyerSubscription);
                }
            }
        } else {
            mContactBuyerName = unknown;
            // use default color
            mContactBuyerColorResource = R.drawable.list_sim_color_tag_04;
        }
    }

    /**
     * Names the buyer whose code matches the SIM in the given slot, or unknown, and stores the
     * slot in mSimSlot as given, including -1.
     */
    private void setSimBuyerName(int subscription) {
        String unknownText = mContext.getResources().getString(R.string.unknown);
        BuyerController buyerController = new BuyerController(mContext);
        Buyer simBuyer = buyerController.getBuyerByCode(SIMReader.getSimCode(subscription));

        mSimBuyerName = simBuyer != null ? simBuyer.getName() : unknownText;
        mSimSlot = subscription;
    }

    /**
     * Returns the SIM chip slot of the given contact according to the matching criteria on database.
     * Returns -1 if doesn't match any criterion.
     *
     * @param contact the contact whose default phone number is matched
     * @return the matching SIM slot, or -1
     */
    private int getMatchingSim(ContactInfo contact) {

        // Reads the buyer code joined to the contact's default phone number id; only the first row
        // is used, and its code is turned into a slot by searching the inserted SIMs.
        Cursor result = mContext.getContentResolver().query(SmartCallProvider.JoinModel.CONTENT_URI,
                new String[]{
                        "phone_number_id",
                        "buyer_code",
                },
                "phone_number_id" + "=?",
                new String[]{String.valueOf(contact.getDefaultPid())},
                null
        );

        int ret = -1;

        // A null cursor or no rows leaves -1; the cursor is closed whenever one was returned.
        if (result != null) {
            if (result.getCount() > 0) {
                result.moveToFirst();

                ret = SIMReader.search4slot(
                        result.getString(result.getColumnIndex("buyer_code")), mContext);
            }
            result.close();
        }

        return ret;
    }

    /**
     * Shows the call bar with this broadcast's slot, names, call direction and color. Any running
     * CallBarPopupService is stopped first and then started again. Without all
     * SMARTCALL_PERMISSIONS the old bar is still stopped, but no new one is started.
     */
    private void makeOverlayWindow() {

        if (isServiceRunning(CallBarPopupService.class, mContext)) {
            mContext.stopService(new Intent(mContext, CallBarPopupService.class));
        }

        if (PermissionUtil.hasSelfPermission(mContext, MainActivity.SMARTCALL_PERMISSIONS)) {
            Intent intent = new Intent(mContext, CallBarPopupService.class);

            intent.putExtra("subscription", mSimSlot);
            intent.putExtra("sim_buyer_name", mSimBuyerName);
            intent.putExtra("incoming_outgoing_call", mIsIncomingCall);
            intent.putExtra("contact_buyer_name", mContactBuyerName);
            intent.putExtra("contact_buyer_color", mContactBuyerColorResource);

            mContext.startService(intent);
        }
    }

    /**
     * Scans the running services, passing Integer.MAX_VALUE as the limit, and compares each class
     * name with serviceClass's full name.
     */
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }
}
