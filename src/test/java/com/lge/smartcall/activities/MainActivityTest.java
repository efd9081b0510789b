package com.lge.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.lge.smartcall.AppHost;
import com.lge.smartcall.R;
import com.lge.smartcall.adapters.ContactsAdapter;
import com.lge.smartcall.adapters.HeadersOnlyAdapter;
import com.lge.smartcall.adapters.SearchResultsAdapter;
import com.lge.smartcall.controllers.BuyerController;
import com.lge.smartcall.controllers.ContactsController;
import com.lge.smartcall.widget.IndexableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen over the contacts stand-in (stubs/standin/contacts.csv) and the carrier server
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private IndexableListView list;

    @Before
    public void setUp() throws Exception {
        Context app = AppHost.start("stubs/standin/contacts.csv");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_default_ddd", "11").commit();
        activity = AppHost.launch(MainActivity.class, new Intent(app, MainActivity.class));
        list = (IndexableListView) activity.findViewById(R.id.contacts_list);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private ListAdapter adapter() {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private void pull() {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 10, 400, 0));
        AppHost.settle();
    }

    @Test
    public void listsTheContactsUnderTheirLetterHeadersWithCounts() {
        ContactsAdapter contacts = (ContactsAdapter) adapter();
        // 13 contacts, 14 numbers (Bruno Lima has two), under #, A, B, C, E, F, J, M, P, R, Z.
        assertEquals(14 + 11, contacts.getCount());
        assertEquals(13, ContactsAdapter.getTotalContactsCount());
        assertEquals(2, contacts.getContactsPerHeader().get("M").intValue());
        String screen = AppHost.screenText(activity);
        assertTrue(screen, screen.contains("13 contacts\n24h Farmácia\nWork 11 3030-2424\nA\nAna Souza"));
        assertTrue(screen, screen.contains("Not updated yet"));
    }

    @Test
    public void collapsesToTheHeadersAndATapGoesBack() {
        activity.collapseList();
        assertEquals(MainActivity.LIST_TYPE_HEADERS, MainActivity.getVisibleListType());
        assertTrue(adapter() instanceof HeadersOnlyAdapter);
        assertEquals(11, adapter().getCount());

        // The tap on "M" (row 8 after the list's own header row) back to the contacts at M
        list.performItemClick(null, 8, 0);
        assertEquals(MainActivity.LIST_TYPE_CONTACTS, MainActivity.getVisibleListType());
        ContactsAdapter contacts = (ContactsAdapter) adapter();
        assertEquals(contacts.getPositionForSection(contacts.getSectionsList().indexOf("M")) + 1,
                list.getSelectedItemPosition());
    }

    @Test
    public void anUpdateStoresEachNumbersBuyerAndTheTagsFollow() {
        pull();

        // Only the buyers the reply named are fetched: TIM, Vivo and Oi. The 0800 number and the
        // numbers of area codes 41 and 85 have no carrier in the server's ranges.
        assertEquals(3, new BuyerController(activity).getAllBuyers().size());
        assertEquals(11, new ContactsController(activity).getAllContacts().stream()
                .filter(c -> c.getBuyerId() != 0).count());

        String screen = AppHost.screenText(activity);
        assertTrue(screen, screen.contains("Ana Souza\nMobile 11 98765-4321\nTIM"));
        assertTrue(screen, screen.contains("Work 11 3030-2424\nVivo"));
        assertTrue(screen, screen.startsWith("Last updated: ") || screen.contains("\nLast updated: "));
    }

    @Test
    public void anUpdateWithoutNetworkOrWithAFailedReplySaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pull();
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isRefreshing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        AppHost.stop();
        pull();
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.screenText(activity).contains("Not updated yet"));
    }

    @Test
    public void aSearchNarrowsTheListAndAnUnknownNumberGetsItsCarrierFromTheServer() {
        EditText search = (EditText) activity.findViewById(R.id.search_text);
        search.setText("santos");
        AppHost.settle();
        assertTrue(adapter() instanceof SearchResultsAdapter);
        assertEquals(2 + 1, adapter().getCount());

        search.setText("(11) 98700-1234");
        AppHost.settle();
        assertEquals(0, adapter().getCount());
        ListView results = (ListView) activity.findViewById(R.id.query_results);
        assertEquals(1, results.getAdapter().getCount());
        String screen = AppHost.screenText(activity);
        assertTrue(screen, screen.contains("11987001234\nTIM"));

        search.setText("");
        AppHost.settle();
        assertTrue(adapter() instanceof ContactsAdapter);
    }

    @Test
    public void theMenuOpensSettingsAndTheClickReachesFlurry() {
        int events = FlurryAgent.getLoggedEvents().size();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Main menu", FlurryAgent.getLoggedEvents().get(events));
    }
}
