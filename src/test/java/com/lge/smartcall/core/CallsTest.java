/*
 * Checks how outgoing calls are placed. DialerHandler rewrites a dialled number with the carrier
 * code of the chosen SIM slot and the default area code, starts an ACTION_CALL intent carrying
 * that slot, and bumps a per-buyer counter kept in its own preferences file. Other tests reach the
 * same dial path through the SIM chooser dialog and the call interceptor activity. Further tests
 * check the contact list icon for a contact pinned to a SIM, the call listener leaving a call
 * alone, and the SIM reader's code list and colours. setUp loads contacts from a CSV file, sets
 * the default area code to 11 and inserts three buyers with their codes, and the tests below rely
 * on all three.
 */
package com.lge.smartcall.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lge.smartcall.AppHost;
import com.lge.smartcall.Config;
import com.lge.smartcall.R;
import com.lge.smartcall.activities.AutomatchDialog;
import com.lge.smartcall.activities.CallInterceptor;
import com.lge.smartcall.activities.MainActivity;
import com.lge.smartcall.adapters.BaseContactsAdapter;
import com.lge.smartcall.controllers.BuyerController;
import com.lge.smartcall.receivers.CallListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.ContactsFiller;

/**
 * Calls: the number rewritten with the carrier code of the SIM used, and the parts CallListener
 * hands a call on to. SIM 0 is TIM (code 41 by default), SIM 1 Claro (21); the area code is 11.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The number lookup and the list rows in later tests find the contacts loaded from this
        // CSV file.
        app = AppHost.start("stubs/standin/contacts.csv");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Local numbers that have no area code get this 11 inserted, as the 9-digit and 8-digit
        // cases show.
        prefs.edit().putString(Config.PREFERENCE_DEFAULT_DDD, "11").commit();
        // Buyer ids 1, 2 and 5 are the ids the tests pass to makeCall, the chooser and the
        // interceptor, and the ones whose counters outgoingCalls reads.
        new BuyerController(app).bulkInsert(Arrays.asList(
                new Buyer(1L, "TIM", Arrays.asList("72402", "72403", "72404"), ""),
                new Buyer(2L, "Claro", Arrays.asList("72405"), ""),
                new Buyer(5L, "Oi", Arrays.asList("72416", "72431"), "")));
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /** The number and SIM slot of the call the app placed last. */
    private String placedCall() {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // dial must be read exactly once and in order.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The result is the tel URI's scheme-specific part plus the int slot extra, -1 if the
        // extra is missing; for example, "04111987654321 slot 0".
        return call.getData().getSchemeSpecificPart() + " slot " + call.getIntExtra("slot", -1);
    }

    private static int outgoingCalls(Application app, long buyerId) {
        // Counters live in a separate preferences file, keyed by the buyer id as a string, so
        // buyer 1's count is the int under key "1", and an absent key reads 0.
        return app.getSharedPreferences(Config.OUTGOING_CALLS_PREFS_FILE, 0).getInt(String.valueOf(buyerId), 0);
    }

    @Test
    public void numbersAreRewrittenWithTheSimsCarrierCodeAndTheAreaCode() {
        // Each rewritten number is 0, then the slot's two-digit carrier code, then the area code
        // and the subscriber number; for example, 98765-4321 on slot 0 becomes 0 + 41 + 11 +
        // 987654321 = 04111987654321, and +1 212 555 0100 becomes 00 + 41 + 1 + 2125550100.
        String[][] cases = {
                { "98765-4321", "04111987654321" },        // local, 9 digits: area code added
                { "3456-7890", "0411134567890" },          // local, 8 digits
                { "+55 21 99876-5432", "04121998765432" },  // country code dropped
                { "0055 21 99876-5432", "04121998765432" },
                { "021 99876-5432", "04121998765432" },     // the leading 0 replaced
                { "+1 212 555 0100", "004112125550100" },   // abroad: 00, carrier code, country code
                { "0800 123 4567", "08001234567" },         // toll free: left alone
        };
        for (String[] c : cases) {
            DialerHandler.makeCall(app, c[0], 0, 1L);
            // The input number is passed as the assertion message so that a failing case can be
            // identified, and the " slot 0" suffix checks that the slot index passes through
            // unchanged.
            assertEquals(c[0], c[1] + " slot 0", placedCall());
        }
        // Every dial above used buyer 1, so its counter must equal the number of cases, seven.
        assertEquals(cases.length, outgoingCalls(app, 1));

        // Overriding the stored code for the second carrier changes the slot 1 prefix from 21 to
        // 23: 0 + 23 + 11 + 987654321.
        prefs.edit().putString(Config.CURRENT_CLARO_CSP_CODE, "23").commit();
        DialerHandler.makeCall(app, "98765-4321", 1, 2L);
        assertEquals("02311987654321 slot 1", placedCall());
    }

    @Test
    public void inAirplaneModeTheCallIsNotPlaced() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // Airplane mode is switched on and the idle flag cleared first, so the last assertion
        // shows that makeCall set the flag back to true after refusing to dial.
        BaseContactsAdapter.CALL_STATE_IDLE = false;
        DialerHandler.makeCall(app, "98765-4321", 0, 1L);
        // No activity is started; the refusal is reported only through the toast checked next.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.air_plane_mode_msg_error), ShadowToast.getTextOfLatestToast());
        assertTrue(BaseContactsAdapter.CALL_STATE_IDLE);
    }

    @Test
    public void aContactsAssignedSimIsUsedAndShownInTheList() throws Exception {
        Cursor ana = app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.DISPLAY_NAME_PRIMARY + " = 'Ana Souza'", null, null);
        ana.moveToFirst();
        // This pins the test contact to the second SIM's serial. The dial below passes only the
        // number and an empty string, so the slot 1 and code 21 in the result can only come from
        // this pin.
        ContactsFiller.setCostSave(app.getContentResolver(), ana.getLong(0), AppHost.SIM_SERIALS[1]);
        ana.close();

        // This number already has area code 11, which is kept: 0 + 21 + 11 + 987654321.
        DialerHandler.makeCall(app, "11 98765-4321", "");
        assertEquals("02111987654321 slot 1", placedCall());

        MainActivity main = AppHost.launch(MainActivity.class, new Intent(app, MainActivity.class));
        ListView list = (ListView) main.findViewById(R.id.contacts_list);
        // Rows: the list's header, #, 24h Farmácia, A, Ana Souza
        View anaRow = list.getChildAt(4);
        ImageView costSave = (ImageView) anaRow.findViewById(R.id.costsaveIcon);
        // By the row order noted above, child 4 is the pinned contact. Its icon must be visible
        // and built from the second cost-save drawable, while child 2, another contact's row,
        // keeps the icon gone.
        assertEquals(View.VISIBLE, costSave.getVisibility());
        assertEquals(R.drawable.ic_contact_list_picture_cost_save_02, shadowOf(costSave.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.costsaveIcon).getVisibility());
    }

    @Test
    public void theSimChooserCallsTheChosenNumberWithTheChosenSim() {
        ContactInfo bruno = ContactsHandler.getContactByNumber(app, "+5521998765432");
        // This picks the contact's phone id that is not the default one, giving the chooser a
        // second number to offer; if the contact had only one number, get() would throw.
        long other = bruno.getContactNumbers().keySet().stream().filter(pid -> pid != bruno.getDefaultPid()).findFirst().get();
        Intent intent = new Intent(app, AutomatchDialog.class);
        intent.putExtra(AutomatchDialog.CONTACT_INFO, bruno);
        intent.putExtra(AutomatchDialog.MATCHED_SUBSCRIPTION, 0);
        intent.putExtra(AutomatchDialog.OTHER_SUBSCRIPTION, 1);
        intent.putExtra(AutomatchDialog.CONTACT_BID, 1L);
        // The alternative pid list and the alternative buyer list get one element each, pairing
        // the other number with buyer 2, while the matched number stays on subscription 0 with
        // buyer 1.
        intent.putExtra(AutomatchDialog.ALTERNATIVE_PID_LIST, new long[] { other });
        intent.putExtra(AutomatchDialog.ALTERNATIVE_BUYER_LIST, new long[] { 2L });
        intent.putExtra(AutomatchDialog.DIALED_NUMBER, "+5521998765432");
        Activity dialog = AppHost.launch(AutomatchDialog.class, intent);

        String screen = AppHost.screenText(dialog);
        // The screen text lists the contact's name, then each number with its type and carrier;
        // startsWith allows for any text after that.
        assertTrue(screen, screen.startsWith("Bruno Lima\n+55 21 99876-5432\nMobile\nTIM\n21 3456-7890\nHome\nClaro\n"));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.matching_button).getVisibility());

        ListView numbers = (ListView) dialog.findViewById(R.id.number_list_layout);
        // Row 1 is the alternative number; choosing it and then pressing the active button should
        // dial it on the other subscription.
        numbers.getChildAt(1).performClick();
        dialog.findViewById(R.id.active_button).performClick();

        // The result is 0 + 21 + 21 + 34567890: the chosen number keeps its own area code 21, and
        // the prefix is slot 1's code.
        assertEquals("0212134567890 slot 1", placedCall());
        assertTrue(dialog.isFinishing());
        // After dialling, the dialog must set the skip-call flag, store the chosen buyer id 2, and
        // raise buyer 2's counter to 1.
        assertTrue(prefs.getBoolean(Config.SKIPCALL_FLAG, false));
        assertEquals(2L, prefs.getLong(Config.CONTACT_BID, -1));
        assertEquals(1, outgoingCalls(app, 2));
    }

    @Test
    public void theInterceptorCallsWithTheStoredBuyerAndSim() {
        Intent intent = new Intent(app, CallInterceptor.class);
        // The buyer id and subscription come straight from the extras: the dial uses slot 0's code
        // 41, subscription 0 is stored, and the counter goes to buyer 5.
        intent.putExtra(CallInterceptor.BID, 5L);
        intent.putExtra(CallInterceptor.NUMBER, "98765-4321");
        intent.putExtra(CallInterceptor.SUBSCRIPTION, 0);
        Activity interceptor = AppHost.launch(CallInterceptor.class, intent);

        assertEquals("04111987654321 slot 0", placedCall());
        assertTrue(interceptor.isFinishing());
        assertTrue(prefs.getBoolean(Config.SKIPCALL_FLAG, false));
        assertEquals(0, prefs.getInt(Config.SUBSCRIPTION, -1));
        assertEquals(1, outgoingCalls(app, 5));
    }

    @Test
    public void todayAnOutgoingCallIsLeftAlone() {
        // The flag is switched on first, so finding it false afterwards shows that handling the
        // broadcast turned it off.
        prefs.edit().putBoolean(Config.SMARTCALL_ENABLED, true).commit();
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "21 3456-7890");

        // Were the call routed, the receiver would cancel the broadcast, which throws here.
        new CallListener().onReceive(app, call);
        AppHost.settle();

        assertFalse(prefs.getBoolean(Config.SMARTCALL_ENABLED, true));
        // Neither a replacement call nor the skip-call flag appears, so the call goes through
        // untouched.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs.getBoolean(Config.SKIPCALL_FLAG, false));
    }

    @Test
    public void theSimCodesOfEverySlotAndTheGreyOfAnUnusedSim() {
        // The list holds one code per slot in slot order: buyer 1's first code and then buyer 2's.
        assertEquals(Arrays.asList("72402", "72405"), SIMReader.getSimCodeList());
        // With SmartCall off, or for a slot the phone does not have, the colour is grey.
        int grey = ContextCompat.getColor(app, R.color.gray);
        // The flag is still unset at this point, so slot 0 gives grey; once the flag is on, slot
        // -1 still gives grey and slot 0 gives the carrier colour.
        assertEquals(grey, SIMReader.getSimThemeBackgroundColor(app, 0, "TIM"));
        prefs.edit().putBoolean(Config.SMARTCALL_ENABLED, true).commit();
        assertEquals(grey, SIMReader.getSimThemeBackgroundColor(app, -1, "TIM"));
        assertEquals(ContextCompat.getColor(app, R.color.tim_carrier_color), SIMReader.getSimThemeBackgroundColor(app, 0, "TIM"));
    }
}
