/*
 * Tests the provider-backed data layer without AppHost. setUp takes the Robolectric application
 * and stores buyers 1 and 5, and contact builds a Contact from a pid, contact id, buyer id and
 * number. The tests round-trip buyers and contacts and read the join view. They also build a
 * ContactsRequest through DataLoadController and sync stored rows against a MatrixCursor of phone
 * rows. Finally they check that a batch with a bad row stores nothing and that SmartCallDataCache
 * does not keep a bound view alive.
 */
package com.lge.smartcall.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.Contact;
import com.lge.smartcall.core.SmartCallDataCache;
import com.lge.smartcall.providers.SmartCallProvider;
import com.lge.smartcall.rest.ContactsRequest;
import com.lge.smartcall.rest.ContactsRequestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * The data layer as the app joins it: SmartCallProvider through BuyerController and
 * ContactsController, and the contacts request built from what they store.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context context;
    private BuyerController buyers;
    private ContactsController contacts;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        buyers = new BuyerController(context);
        contacts = new ContactsController(context);
        buyers.bulkInsert(Arrays.asList(
                new Buyer(1L, "TIM", Arrays.asList("72402", "72403"), ""),
                new Buyer(5L, "Oi", Arrays.asList("72431"), "")));
    }

    private static Contact contact(long pid, long contactId, Long buyerId, String number) {
        Contact c = new Contact();
        c.setPid(pid);
        c.setContactId(contactId);
        c.setBuyerId(buyerId);
        c.setFormattedNumber(number);
        return c;
    }

    @Test
    public void buyersAndContactsRoundTripAndTheJoinViewSkipsNumbersWithoutBuyer() {
        // A buyer is found by any of its codes. An empty code finds none.
        Buyer tim = buyers.getBuyerByCode("72403");
        assertEquals("TIM", tim.getName());
        assertEquals(Arrays.asList("72402", "72403"), tim.getCode());
        assertNull(buyers.getBuyerByCode(""));

        tim.setName("TIM Brasil");
        tim.setRevision(7);
        // bulkUpdate returns the number of rows it changed, here the one buyer.
        assertEquals(1, buyers.bulkUpdate(Arrays.asList(tim)));
        assertEquals(7, buyers.getBuyerByBuyerId(1L).getRevision().intValue());
        assertEquals(2, buyers.getAllBuyers().size());

        // Two numbers share contact 100, so the sibling numbers of pid 10 are two, counting pid 10
        // itself.
        assertEquals(3, contacts.bulkInsert(Arrays.asList(
                contact(10, 100, 1L, "11987654321"),
                contact(11, 100, null, "1133334444"),
                contact(12, 101, 5L, "21987654321"))));
        assertEquals(2, contacts.getSimblingNumbersByPid(10).size());

        // The number without a buyer gets one; the one with Oi loses it.
        contacts.bulkUpdate(Arrays.asList(contact(11, 100, 5L, null), contact(12, 101, null, null)));
        assertEquals(5L, contacts.getContactByPhoneNumberId(11).getBuyerId().longValue());

        Cursor join = context.getContentResolver().query(SmartCallProvider.JoinModel.CONTENT_URI,
                new String[] { "phone_number_id", "buyer_name" }, null, null, "phone_number_id");
        assertEquals(2, join.getCount());
        join.moveToFirst();
        assertEquals(10, join.getLong(0));
        assertEquals("TIM Brasil", join.getString(1));
        join.moveToNext();
        assertEquals(11, join.getLong(0));
        assertEquals("Oi", join.getString(1));
        join.close();
    }

    @Test
    public void contactRequestGroupsNumbersPerKnownBuyer() {
        // The area code is read from this preference key and becomes the request's area code, 11.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("preference_default_ddd", "11").commit();
        // Buyers 1, 0, 1, 9 and none. Ids 0 and null both land in the no-buyer group, which has 2
        // contacts. Buyer 1's group has 2 contacts and the stored revision 0, and buyer 9 is
        // dropped.
        List<Contact> all = Arrays.asList(contact(1, 1, 1L, "a"), contact(2, 2, 0L, "b"),
                contact(3, 3, 1L, "c"), contact(4, 4, 9L, "d"), contact(5, 5, null, "e"));

        ContactsRequest request = DataLoadController.createContactRequest(context, all);

        assertEquals(11, request.getAreaCode());
        List<ContactsRequestData> data = request.getContactsRequestDataList();
        // The no-buyer group comes first; buyer 9 is unknown locally and is left out.
        assertEquals(2, data.size());
        assertNull(data.get(0).getBuyerId());
        assertEquals(2, data.get(0).getContacts().size());
        assertEquals(1L, data.get(1).getBuyerId().longValue());
        assertEquals(0, data.get(1).getBuyerRevision().intValue());
        assertEquals(2, data.get(1).getContacts().size());
    }

    @Test
    public void contactRequestNeedsAnAreaCode() {
        try {
            // With no area code stored, parsing it fails with a NumberFormatException instead of
            // producing a request.
            DataLoadController.createContactRequest(context, Arrays.asList(contact(1, 1, null, "a")));
            fail("no area code stored");
        } catch (NumberFormatException expected) {
            assertTrue(expected.getMessage().contains("\"\""));
        }
    }

    @Test
    public void numbersWithoutBuyerReadBackWithoutBuyer() {
        // A contact stored without a buyer reads back with a null buyer id, not 0.
        contacts.bulkInsert(Arrays.asList(contact(10, 100, 1L, "a"), contact(11, 100, null, "b")));
        assertNull(contacts.getContactByPhoneNumberId(11).getBuyerId());

        // A second sync over both numbers keeps the stored buyers, none included.
        MatrixCursor phones = new MatrixCursor(new String[] { "contact_id", "_id", "data1" });
        phones.addRow(new Object[] { 100, 10, "11987654321" });
        phones.addRow(new Object[] { 100, 11, "1133334444" });
        Cursor stored = context.getContentResolver().query(SmartCallProvider.ContactModel.CONTENT_URI,
                null, null, null, "phone_number_id");
        List<Contact> synced = contacts.syncWithContactsProvider(phones, stored);
        stored.close();
        // The sync keeps buyer 1 on pid 10 and leaves pid 11 without a buyer.
        assertEquals(1L, synced.get(0).getBuyerId().longValue());
        assertNull(synced.get(1).getBuyerId());
    }

    @Test
    public void updatesFollowTheirSelectionAndAFailedBatchReportsNoRow() {
        contacts.bulkInsert(Arrays.asList(contact(10, 100, 1L, "a"), contact(11, 100, null, "b")));
        // update changes only the row with the given pid, leaving pid 10's buyer alone.
        assertEquals(1, contacts.update(contact(11, 100, 5L, null)));
        assertEquals(5L, contacts.getContactByPhoneNumberId(11).getBuyerId().longValue());
        assertEquals(1L, contacts.getContactByPhoneNumberId(10).getBuyerId().longValue());

        Buyer oi = buyers.getBuyerByBuyerId(5L);
        oi.setName("Oi Móvel");
        // Updating one buyer leaves the other's name unchanged.
        assertEquals(1, buyers.update(oi));
        assertEquals("Oi Móvel", buyers.getBuyerByBuyerId(5L).getName());
        assertEquals("TIM", buyers.getBuyerByBuyerId(1L).getName());

        // The second number lacks its id, so the whole batch is rolled back.
        Contact noPid = contact(0, 102, null, "d");
        // The pid is nulled after construction, because contact takes a primitive long.
        noPid.setPid(null);
        // The batch reports 0 rows, and even the valid first contact is absent.
        assertEquals(0, contacts.bulkInsert(Arrays.asList(contact(13, 102, null, "c"), noPid)));
        assertNull(contacts.getContactByPhoneNumberId(13));
    }

    @Test
    public void theCacheLetsGoOfViewsNoScreenHolds() throws InterruptedException {
        SmartCallDataCache cache = SmartCallDataCache.getInstance(context);
        // The test keeps only a weak reference, so the TextView stays reachable only through the
        // cache.
        WeakReference<TextView> view = new WeakReference<>(new TextView(context));
        cache.bindPhone2TextView(10, view.get());
        // Up to 50 collection rounds, 10 ms apart, stopping as soon as the view is gone.
        for (int i = 0; i < 50 && view.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        // The singleton is cleared before the assertion, so later tests get a fresh cache even if
        // this one fails.
        ReflectionHelpers.setStaticField(SmartCallDataCache.class, "instance", null);
        assertNull(view.get());
    }
}
