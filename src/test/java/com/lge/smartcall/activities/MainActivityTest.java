/*
 * Tests MainActivity over the contacts loaded from the CSV and a carrier server that lives with
 * AppHost. It covers the list of contacts under letter headers, the pinch into the header-only
 * list, pull-to-refresh updates and their failures, search, the menu, the alphabet bar and the
 * update alarm. Other tests use the adapters, the indexer, the delayed photo loader and the
 * refresh spinner directly. setUp starts AppHost, stores area code 11 as the default and launches
 * the activity. Results are read from the list's wrapped adapter, from the screen text, and from
 * the stores that ContactsController and BuyerController read. When a test calls AppHost.stop()
 * before pulling, the update fails, which is how failed replies are tested.
 */
package com.lge.smartcall.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.flurry.android.FlurryAgent;
import com.lge.smartcall.AppHost;
import com.lge.smartcall.Config;
import com.lge.smartcall.R;
import com.lge.smartcall.adapters.ContactsAdapter;
import com.lge.smartcall.adapters.HeadersOnlyAdapter;
import com.lge.smartcall.adapters.QueryResultsAdapter;
import com.lge.smartcall.adapters.SearchResultsAdapter;
import com.lge.smartcall.controllers.BuyerController;
import com.lge.smartcall.controllers.ContactsController;
import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.Contact;
import com.lge.smartcall.core.SchedulerManager;
import com.lge.smartcall.services.CarrierIdentifierService;
import com.lge.smartcall.utils.DelayedAsyncLoadImage;
import com.lge.smartcall.utils.ViewHolder;
import com.lge.smartcall.widget.CircleRotateView;
import com.lge.smartcall.widget.CustomQuickContactBadge;
import com.lge.smartcall.widget.ExtAlphabetIndexer;
import com.lge.smartcall.widget.IndexableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsFiller;

import java.util.Arrays;
import java.util.List;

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
        // The default area code is stored before the launch so the activity starts with 11.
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
        // The list has a header row of its own, so its adapter is a HeaderViewListAdapter; the
        // adapter being tested is the one inside it.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * A 390 px drag down with no moves in between. Settling afterwards lets the refresh, the
     * carrier request and its reply finish before the asserts.
     */
    private void pull() {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 10, 400, 0));
        AppHost.settle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsTheContactsUnderTheirLetterHeadersWithCounts() {
        ContactsAdapter contacts = (ContactsAdapter) adapter();
        // 13 contacts, 14 numbers (Bruno Lima has two), under #, A, B, C, E, F, J, M, P, R, Z.
        assertEquals(14 + 11, contacts.getCount());
        assertEquals(13, ContactsAdapter.getTotalContactsCount());
        // Two contacts are filed under the "M" header.
        assertEquals(2, contacts.getContactsPerHeader().get("M").intValue());
        String screen = AppHost.screenText(activity);
        // The screen starts with the count line, then the first contact row with its number and
        // call button, then the "A" header.
        assertTrue(screen, screen.contains("13 contacts\n24h Farmácia\nWork 11 3030-2424\nCall\nA\nAna Souza"));
        assertTrue(screen, screen.contains("Not updated yet"));

        // Ana's photo, loaded after the row shows; the others get their letter.
        ImageView ana = (ImageView) list.getChildAt(4).findViewById(R.id.contactIcon);
        assertTrue(ana.getDrawable() instanceof BitmapDrawable);
        // The loaded photo is 96 px wide.
        assertEquals(96, ((BitmapDrawable) ana.getDrawable()).getBitmap().getWidth());
        ImageView letter = (ImageView) list.getChildAt(2).findViewById(R.id.contactIcon);
        assertTrue(letter.getDrawable() instanceof TextDrawable);
        // Drawn as on the screen: the circle's colour and the white letter across its centre row.
        Bitmap drawn = Bitmap.createBitmap(letter.getWidth(), letter.getHeight(), Bitmap.Config.ARGB_8888);
        letter.draw(new Canvas(drawn));
        int circle = ((TextDrawable) letter.getDrawable()).getPaint().getColor();
        // The sample is taken on the middle row, a quarter of the width in from the left plus 2
        // px, which lies inside the circle and clear of the letter: for a 48 px icon, this is
        // pixel (14, 24).
        assertEquals(circle, drawn.getPixel(2 + letter.getWidth() / 4, letter.getHeight() / 2));
        boolean white = false;
        // One pixel anywhere on the middle row that is exactly white is enough to show that the
        // letter was drawn.
        for (int x = 0; x < letter.getWidth(); x++) {
            white |= drawn.getPixel(x, letter.getHeight() / 2) == Color.WHITE;
        }
        assertTrue(white);
    }

    /**
     * Two fingers closing, away from the call buttons and the alphabet bar; the gesture is measured
     * at the last move before a finger lifts, here under half the list's width and height.
     */
    private void pinchClose() {
        // Pointer ids 0 and 1; each row of steps below holds x0, y0, x1, y1.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
        }
        // The fingers close from a gap of 160 by 300 to 140 by 260 and then to 120 by 150.
        float[][] steps = { { 20, 20, 180, 320 }, { 30, 40, 170, 300 }, { 40, 95, 160, 245 } };
        for (int step = 0; step < steps.length; step++) {
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                at[i] = new MotionEvent.PointerCoords();
                at[i].x = steps[step][2 * i];
                at[i].y = steps[step][2 * i + 1];
            }
            if (step == 0) {
                // ACTION_DOWN carries a pointer count of 1, so only the first finger's coordinates
                // are used.
                list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
                // The second finger goes down with pointer index 1 shifted into the action's index
                // bits.
                list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            } else {
                // The moves come at 50 and 100 ms, with both fingers.
                list.dispatchTouchEvent(MotionEvent.obtain(0, step * 50, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            if (step == steps.length - 1) {
                // The second finger lifts at 250 ms, after the last move, and the first finger
                // lifts at 260 ms.
                list.dispatchTouchEvent(MotionEvent.obtain(0, 250, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(0, 260, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
        AppHost.settle();
    }

    @Test
    public void aClosingPinchShowsTheHeadersAndATapGoesBack() {
        pinchClose();
        assertEquals(MainActivity.LIST_TYPE_HEADERS, MainActivity.getVisibleListType());
        assertTrue(adapter() instanceof HeadersOnlyAdapter);
        // One row for each of the 11 letter headers.
        assertEquals(11, adapter().getCount());

        // The tap on "M" (row 8 after the list's own header row) back to the contacts at M
        list.performItemClick(null, 8, 0);
        assertEquals(MainActivity.LIST_TYPE_CONTACTS, MainActivity.getVisibleListType());
        ContactsAdapter contacts = (ContactsAdapter) adapter();
        // The selection is the first row of the "M" section plus 1 for the list's header row.
        assertEquals(contacts.getPositionForSection(contacts.getSectionsList().indexOf("M")) + 1,
                list.getSelectedItemPosition());
    }

    @Test
    public void anUpdateStoresEachNumbersBuyerAndTheTagsFollow() {
        pull();

        // Only the buyers the reply named are fetched: TIM, Vivo and Oi. The 0800 number and the
        // numbers of area codes 41 and 85 have no carrier in the server's ranges.
        assertEquals(3, new BuyerController(activity).getAllBuyers().size());
        // Of the 14 numbers, the three without a carrier range are left without a buyer: 14 - 3 =
        // 11.
        assertEquals(11, numbersWithCarrier());

        String screen = AppHost.screenText(activity);
        assertTrue(screen, screen.contains("Ana Souza\nMobile 11 98765-4321\nTIM"));
        assertTrue(screen, screen.contains("Work 11 3030-2424\nVivo"));
        // "Last updated: " must start the screen text or start one of its lines.
        assertTrue(screen, screen.startsWith("Last updated: ") || screen.contains("\nLast updated: "));
    }

    @Test
    public void anUpdateWithoutNetworkOrWithAFailedReplySaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is kept so it can be put back, then cleared so the update finds no
        // network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pull();
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // The refresh indicator must stop even when the update never starts.
        assertFalse(list.isRefreshing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With AppHost stopped, the update's reply fails, and the status text stays at "Not
        // updated yet" because no update has succeeded.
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
        // Two matching contact rows plus one header row.
        assertEquals(2 + 1, adapter().getCount());

        search.setText("(11) 98700-1234");
        AppHost.settle();
        // A number that matches no contact empties the contact results, and the number goes to the
        // separate query results list instead.
        assertEquals(0, adapter().getCount());
        ListView results = (ListView) activity.findViewById(R.id.query_results);
        assertEquals(1, results.getAdapter().getCount());
        String screen = AppHost.screenText(activity);
        // The query row shows the number as digits only, followed by the carrier from the server.
        assertTrue(screen, screen.contains("11987001234\nTIM"));

        search.setText("");
        AppHost.settle();
        // An empty search puts the full contacts adapter back.
        assertTrue(adapter() instanceof ContactsAdapter);
    }

    @Test
    public void theMenuOpensSettingsAndTheClickReachesFlurry() {
        // Flurry events logged earlier are counted, so the click's event is the one at that index.
        int events = FlurryAgent.getLoggedEvents().size();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Main menu", FlurryAgent.getLoggedEvents().get(events));
    }

    @Test
    public void theAlphabetBarJumpsToALetter() {
        // The bar's letters: #ABCDEFGHIJKLMNOPQRSTUVWXYZ, "M" the 14th, spread over the list's
        // height less twice the bar's margin at each end.
        float margin = activity.getResources().getDimension(R.dimen.main_activity_scroll_bar_padding_top_bottom);
        // The 14th letter has index 13, and 13.5 is the middle of its band. For a height of 800
        // and a margin of 10: y = 20 + 13.5 × 760 / 27 = 400, which is always half the height. x
        // is 5 px inside the right edge, where the bar is.
        float y = 2 * margin + 13.5f * (list.getHeight() - 4 * margin) / 27;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, list.getWidth() - 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
        AppHost.settle();
        // After the jump, the first child shown carries the "M" header.
        assertEquals("M", ((TextView) list.getChildAt(0).findViewById(R.id.header)).getText().toString());
    }

    @Test
    public void theUpdateAlarmUpdatesTheCarriers() throws Exception {
        // An update alarm is scheduled, and its PendingIntent is sent at once instead of waiting
        // for the alarm time.
        SchedulerManager.scheduleExecution(activity, 1, Config.UPDATE_ALARM, true);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        AppHost.settle();
        // The alarm's update fetches the same three buyers as a pull.
        assertEquals(3, new BuyerController(activity).getAllBuyers().size());
    }

    @Test
    public void aSearchWithARepeatedNameAndNumberGivesTheItemOfTheRowShown() {
        // A second contact with the same name and number as an existing one.
        ContactsFiller.addContact(activity.getContentResolver(), "Ana Souza", "11 98765-4321", 2);
        AppHost.settle();
        ((EditText) activity.findViewById(R.id.search_text)).setText("ou");
        AppHost.settle();
        // Ana Souza twice with one number, shown once, then Zélia Moura
        assertEquals(2 + 1, adapter().getCount());
        assertEquals("Zélia Moura", ((Cursor) adapter().getItem(2)).getString(2));
    }

    @Test
    public void aQueryResultWithAFormattedNumberIsShown() {
        // With a null cursor, the adapter holds only the results added to it.
        QueryResultsAdapter results = new QueryResultsAdapter(activity, null);
        results.addResult("+55 11 98700-1234", new Buyer(1L, "TIM", Arrays.asList("72402"), ""));
        View row = results.getView(0, null, list);
        // The number is shown as it was given, formatting included.
        assertEquals("+55 11 98700-1234", ((TextView) row.findViewById(R.id.contactName)).getText().toString());
    }

    @Test
    public void theContactsAdapterStartsWithoutACursor() {
        // An adapter without a cursor has no rows.
        assertEquals(0, new ContactsAdapter(activity, null, false, null).getCount());
    }

    /** A drag with a few moves, in the list's coordinates. */
    private void drag(float x, float fromY, float toY) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 4; i++) {
            // The four moves land at a quarter, a half, three quarters and the whole of the way:
            // from 100 to 500, they are at 200, 300, 400 and 500.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 100 * i, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 4, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, x, toY, 0));
        AppHost.settle();
    }

    @Test
    public void aDragStartingOnAContactsPhotoPullsOrScrollsTheList() {
        View photo = list.getChildAt(2).findViewById(R.id.contactIcon);
        int[] at = new int[2];
        int[] from = new int[2];
        photo.getLocationInWindow(at);
        list.getLocationInWindow(from);
        // The difference between the two window locations turns the photo's centre into the list's
        // coordinates, which is what the list's touch events use.
        float x = at[0] - from[0] + photo.getWidth() / 2f;
        float y = at[1] - from[1] + photo.getHeight() / 2f;
        // A drag down from the photo still pulls to refresh, which is shown by the three buyers
        // stored after it.
        drag(x, y, y + 400);
        assertEquals(3, new BuyerController(activity).getAllBuyers().size());

        // A drag up from the same point scrolls the list instead.
        drag(x, y, 0);
        assertTrue(list.getFirstVisiblePosition() > 0);
    }

    /** The refresh spinner's animation loops running now. */
    private static long spinners() {
        // Counts live threads that have a frame of CircleRotateView on their stack; the prefix
        // match also counts its nested classes.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(CircleRotateView.class.getName()))).count();
    }

    private static long spinnersAfterAWhile(long expected) throws InterruptedException {
        // Waits 50 ms, then polls every 10 ms, at most 100 times, until the count matches. The
        // count is returned even without a match, so the assert shows the count that was actually
        // found.
        Thread.sleep(50);
        for (int i = 0; i < 100 && spinners() != expected; i++) {
            Thread.sleep(10);
        }
        return spinners();
    }

    @Test
    public void theRefreshSpinnerRunsOneLoopThatEndsWithTheRefresh() throws Exception {
        // Spinner threads already running before the test are the baseline.
        long before = spinners();
        list.setRefreshing();
        list.onRefreshComplete();
        // Ending the refresh at once leaves no loop running.
        assertEquals(before, spinnersAfterAWhile(before));

        list.setRefreshing();
        assertEquals(before + 1, spinnersAfterAWhile(before + 1));
        // Ended and begun again within one step of the loop
        list.onRefreshComplete();
        list.setRefreshing();
        assertEquals(before + 1, spinnersAfterAWhile(before + 1));
        list.onRefreshComplete();
        // Ending the refresh stops the one loop.
        assertEquals(before, spinnersAfterAWhile(before));
    }

    @Test
    public void theIndexerFilesAnEmptyNameUnderTheSymbolLetter() {
        MatrixCursor names = new MatrixCursor(new String[] { "name" });
        names.addRow(new Object[] { "" });
        names.addRow(new Object[] { "Ana" });
        names.addRow(new Object[] { "Bruno" });
        ExtAlphabetIndexer indexer = new ExtAlphabetIndexer(names, 0, "#AB");
        // The empty name at row 0 is filed under "#", the first section.
        assertEquals(0, indexer.getPositionForSection(0));
        assertEquals(1, indexer.getPositionForSection(1));
        assertEquals(2, indexer.getPositionForSection(2));
    }

    /** The id in the given column of the phone row of this number. */
    private long idOf(String column, String number) {
        // Exact match on the number as it is stored, formatting included. The number must exist:
        // with no row, moveToFirst fails and getLong throws.
        Cursor phone = activity.getContentResolver().query(Phone.CONTENT_URI, new String[] { column },
                Phone.NUMBER + " = ?", new String[] { number }, null);
        phone.moveToFirst();
        long id = phone.getLong(0);
        phone.close();
        return id;
    }

    private long numbersWithCarrier() {
        // Counts the stored numbers that have a buyer id.
        return new ContactsController(activity).getAllContacts().stream()
                .filter(c -> c.getBuyerId() != null).count();
    }

    @Test
    public void sortedByFamilyNameEachLetterHasOneHeader() {
        Settings.System.putInt(activity.getContentResolver(), "android.contacts.SORT_ORDER", 2);
        // The change is notified on the contacts URI so the activity reloads the list with the new
        // sort setting.
        activity.getContentResolver().notifyChange(Contacts.CONTENT_URI, null);
        AppHost.settle();
        ContactsAdapter contacts = (ContactsAdapter) adapter();
        // Alves, Farmácia, Lima, Mendes and Moura, Oliveira, Ribeiro, Santos to Souza
        assertEquals(14 + 7, contacts.getCount());
        assertEquals(6, contacts.getContactsPerHeader().get("S").intValue());
    }

    @Test
    public void photoLoadsOfRowsScrolledAwayAreCancelled() {
        // The photo URI of the contact that owns this number.
        String photo = ContentUris.withAppendedId(Contacts.CONTENT_URI, idOf(Phone.CONTACT_ID, "11 98765-4321")) + "/photo";
        DelayedAsyncLoadImage loader = new DelayedAsyncLoadImage(activity);
        loader.setParent(list);
        ViewHolder[] rows = new ViewHolder[6];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ViewHolder();
            // Six rows at positions 0 to 5, each with its own photo badge, all loading the same
            // photo.
            rows[i].position = i;
            rows[i].contactIcon = new CustomQuickContactBadge(activity);
            loader.load(photo, -100 - i, rows[i], i);
        }
        // The list is at rows 20 to 30 before the loads start.
        MainActivity.setListFirstPosition(20);
        MainActivity.setListLastPosition(30);
        // With rows 20 to 30 in view, the loads for rows 0 to 5 are dropped, so after settling
        // none of them has a bitmap.
        loader.removeUnnecessaryLoads();
        AppHost.settle();
        for (ViewHolder row : rows) {
            assertFalse(row.contactIcon.getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void anUpdateOfOneNumberStoresThatNumberOnly() {
        // The update action with a phone_id updates only that number.
        activity.startService(new Intent(activity, CarrierIdentifierService.class)
                .setAction(CarrierIdentifierService.UPDATE_ACTION).putExtra("phone_id", idOf(Phone._ID, "11 98765-4321")));
        AppHost.settle();
        List<Contact> stored = new ContactsController(activity).getAllContacts();
        // Only one number is stored, and its buyer is read back by the stored id.
        assertEquals(1, stored.size());
        assertEquals("TIM", new BuyerController(activity).getBuyerByBuyerId(stored.get(0).getBuyerId()).getName());
    }

    @Test
    public void afterAContactIsDeletedAFailedUpdateKeepsTheOtherCarriers() {
        pull();
        assertEquals(11, numbersWithCarrier());
        // The first Maria Silva's number has phone id 9; the next ones, from 11, sort before it as text.
        activity.getContentResolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                idOf(Phone.RAW_CONTACT_ID, "11 99123-4567")), null, null);
        // Stopping AppHost makes the next update fail, which shows that the deleted number's
        // carrier is removed while the other 10 are kept.
        AppHost.stop();
        pull();
        assertEquals(10, numbersWithCarrier());
    }

    @Test
    public void anUpdateLeavesNoWorkerThreadOfTheCarrierServiceBehind() throws Exception {
        pull();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("IntentService[CarrierIdentifierService]")) {
                // Each worker thread with that name gets up to 5 s to end before it is checked.
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
