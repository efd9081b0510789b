/*
 * Tests contact merging against a contacts store that AppHost.start loads from a CSV. Each test
 * starts from the same 13 aggregate contacts, and tearDown stops the host again. Join conditions
 * go into the preferences that ContactsJoiner reads, and names renders suggestion groups as text.
 * Effects are checked by counting aggregates in the contacts provider. Some tests call
 * ContactsJoiner and ContactsSeparator directly. Others launch MergeContactsActivity, click
 * through its dialog and list, and call AppHost.settle after each action before asserting.
 */
package com.lge.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.smartcall.AppHost;
import com.lge.smartcall.R;
import com.lge.smartcall.beans.JoinContactGroup;
import com.lge.smartcall.beans.JoinContactItem;
import com.lge.smartcall.core.ContactsHandler;
import com.lge.smartcall.core.ContactsJoiner;
import com.lge.smartcall.core.ContactsSeparator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import standin.ContactsFiller;

/**
 * Merging contacts over the contacts stand-in: the two Maria Silva share a name, Eduardo and
 * Juliana Santos a number, Carla Mendes and Zélia Moura an email.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeContactsTest {

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // With this CSV the store holds 13 aggregate contacts, the starting count the join and
        // separation tests assert against.
        app = AppHost.start("stubs/standin/contacts.csv");
        resolver = app.getContentResolver();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Stores the conditions as a size entry plus one indexed string each. A later call with fewer
     * conditions only lowers the size and leaves earlier indexed entries in place, so with no
     * arguments just a size of 0 is written.
     */
    private void chooseConditions(String... conditions) {
        SharedPreferences.Editor editor =
                app.getSharedPreferences("join_condition_preferences", 0).edit().putInt("join_condition_preferences_size", conditions.length);
        for (int i = 0; i < conditions.length; i++) {
            editor.putString("join_condition_preferences_" + i, conditions[i]);
        }
        editor.commit();
    }

    /**
     * Renders each group as its children's names joined by " + ", ending the group's line after
     * its last child. Two groups of two give "A + B\nC + D\n".
     */
    private static String names(List<JoinContactGroup> groups) {
        StringBuilder text = new StringBuilder();
        for (JoinContactGroup group : groups) {
            for (JoinContactItem item : group.getChildren()) {
                // The last child is found by identity with the list's final element, so exactly
                // that child gets the newline and every other child gets " + ".
                text.append(item.getName()).append(item == group.getChildren().get(group.getChildren().size() - 1) ? "\n" : " + ");
            }
        }
        return text.toString();
    }

    /**
     * Counts aggregate contacts, not raw ones, so joining a pair lowers the count by one and
     * separating it raises it back.
     */
    private int contactCount() {
        Cursor contacts = resolver.query(Contacts.CONTENT_URI, null, null, null, null);
        int count = contacts.getCount();
        contacts.close();
        return count;
    }

    @Test
    public void suggestionsFollowTheChosenCondition() {
        // One joiner serves every condition change, so each getJoinSuggestions call must pick up
        // the preferences as they stand then.
        ContactsJoiner joiner = new ContactsJoiner(app);
        chooseConditions("Name");
        assertEquals("Maria Silva + Maria Silva\n", names(joiner.getJoinSuggestions()));
        chooseConditions("Phone number");
        assertEquals("Eduardo Santos + Juliana Santos\n", names(joiner.getJoinSuggestions()));
        chooseConditions("Email");
        assertEquals("Carla Mendes + Zélia Moura\n", names(joiner.getJoinSuggestions()));
        // With zero conditions stored there are no suggestions at all.
        chooseConditions();
        assertTrue(joiner.getJoinSuggestions().isEmpty());
    }

    @Test
    public void aJoinAndASeparationTakeEffectInTheContactsStore() {
        chooseConditions("Name");
        // Under the name condition the single suggestion is the pair of same-named contacts.
        JoinContactGroup marias = new ContactsJoiner(app).getJoinSuggestions().get(0);
        assertEquals(13, contactCount());

        // joinContacts returns the text of its outcome. On success the two aggregates become one,
        // taking the count from 13 to 12.
        assertEquals(app.getString(R.string.toast_contacts_joined_successfully),
                new ContactsJoiner(app).joinContacts(marias, false));
        assertEquals(12, contactCount());
        // The merged aggregate keeps the parent's id and now holds both phone numbers.
        Cursor numbers = resolver.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = " + marias.getParent().getId(), null, null);
        assertEquals(2, numbers.getCount());
        numbers.close();

        // A joined aggregate shows up as a separation suggestion listing both of its members.
        List<JoinContactGroup> joined = new ContactsSeparator(app).getSeparateSuggestions();
        assertEquals("Maria Silva + Maria Silva\n", names(joined));
        // Separating restores all 13 aggregates, after which nothing joined remains to offer.
        assertTrue(new ContactsSeparator(app).separateContact(joined.get(0)));
        assertEquals(13, contactCount());
        assertTrue(new ContactsSeparator(app).getSeparateSuggestions().isEmpty());
    }

    @Test
    public void deletedContactsAreNoLongerOfferedForSeparation() {
        chooseConditions("Name");
        JoinContactGroup marias = new ContactsJoiner(app).getJoinSuggestions().get(0);
        // A third contact with the same name is inserted, and its raw contact id is mapped to its
        // aggregate id before it is added to the group, so the join covers three contacts.
        JoinContactItem third = new JoinContactItem();
        third.setId(rawContactsContact(ContactsFiller.addContact(resolver, "Maria Silva", "31 99999-0000", Phone.TYPE_MOBILE)));
        marias.addChild(third);
        new ContactsJoiner(app).joinContacts(marias, false);

        // The first Maria, in both kept-together pairs, is deleted.
        Cursor raw = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
                RawContacts.DISPLAY_NAME_PRIMARY + " = 'Maria Silva'", null, RawContacts._ID);
        // Ordering by _ID makes the first row the raw contact with the lowest id.
        raw.moveToFirst();
        resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw.getLong(0)), null, null);
        raw.close();

        // After that deletion the separator offers no suggestion for the remaining aggregate.
        assertTrue(new ContactsSeparator(app).getSeparateSuggestions().isEmpty());
    }

    /**
     * Maps a raw contact id to the aggregate it belongs to. The row is assumed to exist, since the
     * cursor is read without checking moveToFirst.
     */
    private long rawContactsContact(long rawContactId) {
        Cursor raw = resolver.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId),
                new String[] { RawContacts.CONTACT_ID }, null, null, null);
        raw.moveToFirst();
        long contactId = raw.getLong(0);
        raw.close();
        return contactId;
    }

    @Test
    public void simContactsAreNotJoined() {
        // A raw contact inserted with only an account type forms an aggregate of its own, which
        // raises the count to 14.
        ContentValues sim = new ContentValues();
        sim.put(RawContacts.ACCOUNT_TYPE, "com.example.sim");
        long simContact = rawContactsContact(ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, sim)));
        JoinContactItem simItem = new JoinContactItem();
        simItem.setId(simContact);
        JoinContactItem phoneItem = new JoinContactItem();
        // Id 1 is one of the contacts loaded from the CSV.
        phoneItem.setId(1);
        List<JoinContactItem> items = new ArrayList<>(List.of(phoneItem, simItem));

        // A group that includes the SIM-account contact is refused with its own message, and the
        // count stays at 14.
        assertEquals(app.getString(R.string.toast_sim_contacts_couldnt_be_joined),
                new ContactsJoiner(app).joinContacts(new JoinContactGroup(phoneItem, items), false));
        assertEquals(14, contactCount());
    }

    @Test
    public void onTheScreenConditionsAreChosenAndAGroupNeedsTwoCheckedContacts() {
        MergeContactsActivity merge = AppHost.launch(MergeContactsActivity.class, new Intent(app, MergeContactsActivity.class));
        // The first time, every condition is used.
        assertEquals("3 suggestions to join", ((TextView) merge.findViewById(R.id.listHeader)).getText().toString());

        // Opens the join-condition dialog from the options menu. With all conditions used there
        // are 3 suggestions.
        shadowOf(merge).clickMenuItem(R.id.join_condition);
        AppHost.settle();
        ListView conditions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.joinConditionSettingListView);
        ((CheckBox) conditions.getChildAt(0).findViewById(R.id.checkbox)).performClick();
        ((CheckBox) conditions.getChildAt(2).findViewById(R.id.checkbox)).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.joinConditionSettingButtonSave).performClick();
        AppHost.settle();
        assertEquals("1 suggestion to join", ((TextView) merge.findViewById(R.id.listHeader)).getText().toString());

        // Eduardo and Juliana Santos: Juliana unchecked, then Join
        ExpandableListView list = (ExpandableListView) merge.findViewById(R.id.listView);
        // Rows 1 and 2 of the expanded list are the two children under group row 0. Unchecking row
        // 2 leaves one checked contact, so Join on row 0 only shows the "select at least two"
        // toast and the count stays at 13.
        list.getChildAt(2).findViewById(R.id.checkbox).performClick();
        list.getChildAt(0).findViewById(R.id.btnJoin).performClick();
        AppHost.settle();
        assertEquals(app.getString(R.string.toast_select_least_two_contacts), ShadowToast.getTextOfLatestToast());
        assertEquals(13, contactCount());
    }

    @Test
    public void theJoinListIsShownAgainWhenItsViewIsMadeAgain() {
        MergeContactsActivity merge = AppHost.launch(MergeContactsActivity.class, new Intent(app, MergeContactsActivity.class));
        // Detaching and reattaching the same fragment destroys and rebuilds its view while keeping
        // the instance. commitNow runs each transaction at once, so the list must be filled again
        // on the rebuilt view.
        Fragment join = merge.getFragmentManager().findFragmentById(R.id.merge_container);
        merge.getFragmentManager().beginTransaction().detach(join).commitNow();
        merge.getFragmentManager().beginTransaction().attach(join).commitNow();
        AppHost.settle();
        assertEquals("3 suggestions to join", ((TextView) merge.findViewById(R.id.listHeader)).getText().toString());
        assertEquals(3, ((ExpandableListView) merge.findViewById(R.id.listView)).getExpandableListAdapter().getGroupCount());
    }

    /**
     * Finds an aggregate by display name through a selection argument, takes the first match and
     * returns an item that carries only its id.
     */
    private JoinContactItem contactNamed(String name) {
        Cursor contact = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID }, Contacts.DISPLAY_NAME + " = ?",
                new String[] { name }, null);
        contact.moveToFirst();
        JoinContactItem item = new JoinContactItem();
        item.setId(contact.getLong(0));
        contact.close();
        return item;
    }

    @Test
    public void eachSeparationSuggestionHoldsItsContactAndMissingRawContactsGiveNone() {
        chooseConditions("Phone number");
        // Joins the phone-number pair, then joins two contacts that share nothing, with the first
        // as parent. This leaves two joined aggregates.
        new ContactsJoiner(app).joinContacts(new ContactsJoiner(app).getJoinSuggestions().get(0), false);
        JoinContactItem rafael = contactNamed("Rafael Alves");
        new ContactsJoiner(app).joinContacts(new JoinContactGroup(rafael, new ArrayList<>(List.of(rafael, contactNamed("Zélia Moura")))), false);

        // Eduardo (raw contact 5) with Juliana (9), Rafael (12) with Zélia (13): in each, the raw
        // contact naming the contact carries its lookup key.
        List<JoinContactGroup> joined = new ContactsSeparator(app).getSeparateSuggestions();
        // Each joined aggregate gives one separation suggestion.
        assertEquals(2, joined.size());
        for (JoinContactGroup group : joined) {
            // The rendered names serve as the failure message, so a failing group can be
            // identified.
            assertTrue(names(joined), group.getChildren().stream().anyMatch(child -> child.getLookupKey() != null));
        }

        // Sets of ids that match no raw contacts give an empty result instead of a failure.
        assertTrue(ContactsHandler.runFastQuery(app, List.of(Set.of(90L, 91L))).isEmpty());
    }
}
