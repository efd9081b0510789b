/*
 * Shows the phone's contacts in one IndexableListView and swaps its adapter between the contacts,
 * the letter headers and the search results; sVisibleListType records which adapter is set.
 * Contacts load only after PermissionUtil accepts the requested permissions. From then on, a
 * ContentObserver reloads them on any change under the contacts URI. Typing runs search, and for
 * an unknown digits-only number search starts CarrierIdentifierService with a query. Pulling the
 * list starts the same service with an update. The service reports back through broadcasts, which
 * mRequestReceiver passes to onQueryState or onUpdateState.
 */
package com.lge.smartcall.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lge.smartcall.Config;
import com.lge.smartcall.Globals;
import com.lge.smartcall.R;
import com.lge.smartcall.adapters.BaseContactsAdapter;
import com.lge.smartcall.adapters.ContactsAdapter;
import com.lge.smartcall.adapters.HeadersOnlyAdapter;
import com.lge.smartcall.adapters.QueryResultsAdapter;
import com.lge.smartcall.adapters.SearchResultsAdapter;
import com.lge.smartcall.application.MainApplication;
import com.lge.smartcall.controllers.DiscontinuityController;
import com.lge.smartcall.core.Buyer;
import com.lge.smartcall.core.ContactsHandler;
import com.lge.smartcall.core.SmartCallDataCache;
import com.lge.smartcall.flurry.FlurryMessage;
import com.lge.smartcall.services.CarrierIdentifierService;
import com.lge.smartcall.utils.PermissionUtil;
import com.lge.smartcall.utils.RequestConstants;
import com.lge.smartcall.utils.Utils;
import com.lge.smartcall.widget.IndexableListView;
import com.lge.smartcall.widget.PullToRefreshListView;

/**
 * Main screen: the phone's contacts with their carriers under letter headers, the search (and the
 * server query for a number no contact has), the carrier update pulled from the list, and the
 * menu to Settings, the Store and merging contacts.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Requested as one group. If PermissionUtil.verifyPermissions rejects the grant results, the
     * screen shows a toast and finishes instead of loading contacts.
     */
    public static final String[] SMARTCALL_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.PROCESS_OUTGOING_CALLS
    };

    /**
     * Which list is showing: the contacts, the headers only, or search results.
     */
    public static final int LIST_TYPE_CONTACTS = 0;
    public static final int LIST_TYPE_HEADERS = 1;
    /**
     * Set by search for a non-empty filter. onQueryState drops every query answer unless this is
     * the visible type.
     */
    public static final int LIST_TYPE_SEARCH = 2;

    /**
     * Request code checked in onRequestPermissionsResult; results that carry any other code are
     * ignored.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    // Scroll state of the visible list, read by AlphabetScroller and DelayedAsyncLoadImage
    private static int sFirstPosition = 0;
    private static int sLastPosition = 0;
    /**
     * Written by onScrollStateChanged and by setScrollFling.
     */
    private static boolean sScrollFling = false;
    /**
     * Static, so every instance of the activity shares it. showContacts, search and collapseList
     * change it.
     */
    private static int sVisibleListType = LIST_TYPE_CONTACTS;

    private IndexableListView mListView;
    private ListView mQueryResultsView;
    private TextView mQueryStatus;
    private EditText mSearchText;
    private ContactsAdapter mContactsAdapter;
    private QueryResultsAdapter mQueryResultsAdapter;
    private SmartCallDataCache mDataCache;
    /**
     * Becomes true on the first load, when mContactsObserver is registered. It gates the search
     * box and the unregistration in onDestroy.
     */
    private boolean mContactsLoaded = false;

    /**
     * Registered in onCreate for only the update and query actions, so any action that is not the
     * update one is handled as a query state.
     */
    private final BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (RequestConstants.UPDATE_BROADCAST.equals(intent.getAction())) {
                onUpdateState(intent);
            } else {
                onQueryState(intent);
            }
        }
    };

    /**
     * The no-argument Handler binds to the thread that builds the activity, so onChange runs there
     * and can safely replace the list's adapter.
     */
    private final ContentObserver mContactsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Each change re-queries the contacts and re-applies the current search text.
            loadContacts();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MainApplication.getInstance().getAnalyticsTracker().trackScreenView(Globals.ANALYTICS_HOME);
        Utils.setStatusBarColor(getWindow());

        mDataCache = SmartCallDataCache.getInstance(this);
        mListView = (IndexableListView) findViewById(R.id.contacts_list);
        mQueryResultsView = (ListView) findViewById(R.id.query_results);
        mQueryStatus = (TextView) findViewById(R.id.query_status);
        mSearchText = (EditText) findViewById(R.id.search_text);

        // The query results list sits beside the contacts list and is made visible only for a
        // server answer.
        mQueryResultsAdapter = new QueryResultsAdapter(this, mDataCache);
        mQueryResultsView.setAdapter(mQueryResultsAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                sScrollFling = scrollState == SCROLL_STATE_FLING;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                sFirstPosition = firstVisibleItem;
                // Index of the last visible row. For example, 8 rows showing from row 10 give 10 +
                // 8 - 1 = 17.
                sLastPosition = firstVisibleItem + visibleItemCount - 1;
            }
        });
        // Pulling the list asks the service for a carrier update. onUpdateState stops the refresh
        // indicator when the REQUEST_END broadcast arrives.
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Intent update = new Intent(MainActivity.this, CarrierIdentifierService.class);
                update.setAction(CarrierIdentifierService.UPDATE_ACTION);
                startService(update);
            }
        });
        // In the headers-only list a tap on a letter goes back to the contacts at that letter.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps in the contacts or search lists do nothing here.
                if (sVisibleListType == LIST_TYPE_HEADERS) {
                    String header = (String) parent.getItemAtPosition(position);
                    // expandList must run first because it puts the contacts adapter back, and the
                    // position computed next refers to that adapter.
                    expandList();
                    int section = mContactsAdapter.getSectionsList().indexOf(header);
                    // The list's header views come before the adapter rows, so their count is
                    // added. For example, a section starting at adapter row 40 with one header
                    // view selects row 41.
                    mListView.setSelection(mContactsAdapter.getPositionForSection(section) + mListView.getHeaderViewsCount());
                }
            }
        });

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Before the first load there is no contacts adapter, so typing is ignored;
                // loadContacts later applies whatever text is in the box.
                if (mContactsLoaded) {
                    search(s.toString().trim());
                }
            }
        });

        // Registered here and unregistered only in onDestroy, so broadcasts still arrive while the
        // activity is paused or stopped.
        IntentFilter filter = new IntentFilter(RequestConstants.UPDATE_BROADCAST);
        filter.addAction(RequestConstants.QUERY_BROADCAST);
        registerReceiver(mRequestReceiver, filter);

        DiscontinuityController.checkDiscontinuityRoutine(this);
        DiscontinuityController discontinuityController = new DiscontinuityController(this);
        // The warning popup shows when the launching intent asks for the first one, or when the
        // controller says a warning may be shown.
        if (getIntent().getBooleanExtra(Config.SHOW_FIRST_DISCONTINUITY_POPUP, false)
                || discontinuityController.canShowWarningPopup()) {
            discontinuityController.createWarningPopup(getLayoutInflater().inflate(R.layout.warning_popup, null));
        }

        // The overlay prompt needs three conditions: the intent asks for it, the device runs
        // Marshmallow or later, and drawing over other apps is not yet allowed. The version check
        // comes before Settings.canDrawOverlays because that call exists only from API 23.
        if (getIntent().getBooleanExtra(Globals.REQUEST_BELT_PERMISSION, false)
                && PermissionUtil.isAndroidMarshmallowOrHigher() && !Settings.canDrawOverlays(this)) {
            showBeltPermissionPrompt();
        }

        // If every permission is already held, contacts load at once; otherwise loading waits for
        // onRequestPermissionsResult.
        if (PermissionUtil.hasSelfPermission(this, SMARTCALL_PERMISSIONS)) {
            loadContacts();
        } else {
            requestPermissions(SMARTCALL_PERMISSIONS, PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                loadContacts();
            } else {
                Toast.makeText(this, R.string.permissions_denied, Toast.LENGTH_LONG).show();
                // Without the permissions no contacts can be read, so the screen closes after the
                // toast.
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (MainApplication.LOGS_ENABLED) {
            FlurryAgent.onStartSession(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a call placed with the list's call button
        BaseContactsAdapter.CALL_STATE_IDLE = true;
        // The data cache is attached only between onResume and onPause.
        mDataCache.attach();
        // If an update is still running when the screen returns, the list shows as refreshing
        // again, because the start broadcast may have been missed.
        if (CarrierIdentifierService.isUpdating()) {
            mListView.setRefreshing();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDataCache.detach();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MainApplication.LOGS_ENABLED) {
            FlurryAgent.onEndSession(this);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is always registered in onCreate, but the observer is registered only on
        // the first load, hence the check on mContactsLoaded.
        unregisterReceiver(mRequestReceiver);
        if (mContactsLoaded) {
            getContentResolver().unregisterContentObserver(mContactsObserver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu tap is reported to Flurry with the item's title before the tap is handled.
        FlurryMessage message = new FlurryMessage();
        message.setMessageEvent("Main menu");
        message.setMessageKey("item");
        message.setMessageValue(String.valueOf(item.getTitle()));
        MainApplication.sendClickToFlurry(this, message);

        switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.menu_store:
                startActivity(new Intent(this, StoreActivity.class));
                return true;
            case R.id.menu_merge_contacts:
                startActivity(new Intent(this, MergeContactsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * (Re)reads the phone's contacts into the list, keeping a search that is under way.
     */
    private void loadContacts() {
        // Only the first load registers the observer. Later loads, including the ones the observer
        // itself triggers, skip this step.
        if (!mContactsLoaded) {
            mContactsLoaded = true;
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactsObserver);
        }
        Cursor cursor = ContactsHandler.runContactsSearch(this);
        // Each load builds a new adapter on a fresh cursor, and that adapter replaces the previous
        // one.
        mContactsAdapter = new ContactsAdapter(this, cursor, false, mDataCache);
        mContactsAdapter.setMainActivityReference(this);
        // Re-applying the box's text picks the adapter to show: the new contacts adapter when the
        // text is empty, otherwise a fresh search over the reloaded data.
        search(mSearchText.getText().toString().trim());
    }

    private void showContacts() {
        sVisibleListType = LIST_TYPE_CONTACTS;
        mListView.setAdapter(mContactsAdapter);
        mListView.setAlphabetScrollEnabled(true);
    }

    /**
     * An empty filter shows all contacts. A filter no contact matches that is a phone number is
     * asked of the server.
     */
    private void search(String filter) {
        // Any earlier server answer and status message are cleared first, so a new filter never
        // shows a result or message left from an old one.
        mQueryResultsAdapter.clear();
        mQueryResultsAdapter.notifyDataSetChanged();
        mQueryResultsView.setVisibility(View.GONE);
        mQueryStatus.setVisibility(View.GONE);

        if (filter.isEmpty()) {
            showContacts();
            return;
        }

        sVisibleListType = LIST_TYPE_SEARCH;
        // Letter scrolling is turned off because only the matches are listed, not the full
        // contacts.
        mListView.setAlphabetScrollEnabled(false);
        SearchResultsAdapter searchAdapter = new SearchResultsAdapter(this,
                ContactsHandler.runContactsSearch(this, filter), filter, mDataCache);
        mListView.setAdapter(searchAdapter);

        // Removes characters matching INVALID_CHARACTER_PATTERN. What remains is sent to the
        // server and compared again in onQueryState.
        String number = filter.replaceAll(SearchResultsAdapter.INVALID_CHARACTER_PATTERN, "");
        // The server is asked only when no contact matched and the stripped text is at least 8
        // characters, all digits. For example, "1234567" stays local, while "12345678" is queried.
        if (searchAdapter.getCount() == 0 && number.length() >= 8 && TextUtils.isDigitsOnly(number)) {
            MainApplication.getInstance().getAnalyticsTracker().trackScreenView(Globals.ANALYTICS_IDENTIFY_CARRIER);
            showQueryStatus(R.string.query_searching);
            Intent query = new Intent(this, CarrierIdentifierService.class);
            query.setAction(CarrierIdentifierService.QUERY_ACTION);
            query.putExtra(RequestConstants.REQUEST_PARAM_NUMBER, number);
            startService(query);
        }
    }

    private void showQueryStatus(int message) {
        mQueryStatus.setText(message);
        mQueryStatus.setVisibility(View.VISIBLE);
    }

    private void onQueryState(Intent intent) {
        // Only final states count, and only while search results are showing. A missing state
        // extra defaults to 0.
        if (intent.getIntExtra(RequestConstants.REQUEST_PARAM_STATE, 0) != RequestConstants.REQUEST_END
                || sVisibleListType != LIST_TYPE_SEARCH) {
            return;
        }
        switch (intent.getIntExtra(RequestConstants.REQUEST_PARAM_RESULT, 0)) {
            case RequestConstants.REQUEST_RESULT_OK:
                String number = intent.getStringExtra(RequestConstants.REQUEST_PARAM_NUMBER);
                // A late answer for a number no longer searched is dropped.
                if (!mSearchText.getText().toString().replaceAll(SearchResultsAdapter.INVALID_CHARACTER_PATTERN, "").equals(number)) {
                    return;
                }
                mQueryStatus.setVisibility(View.GONE);
                mQueryResultsAdapter.clear();
                // The list keeps just this one answer; any earlier result was cleared on the line
                // above.
                mQueryResultsAdapter.addResult(number, (Buyer) intent.getSerializableExtra(RequestConstants.REQUEST_PARAM_BUYER));
                mQueryResultsAdapter.notifyDataSetChanged();
                mQueryResultsView.setVisibility(View.VISIBLE);
                break;
            case RequestConstants.REQUEST_RESULT_NOTFOUND:
                showQueryStatus(R.string.query_not_found);
                break;
            case RequestConstants.REQUEST_RESULT_NO_NETWORK:
                showQueryStatus(R.string.no_network);
                break;
            // Any other result code shows the generic failure text.
            default:
                showQueryStatus(R.string.query_failed);
        }
    }

    private void onUpdateState(Intent intent) {
        switch (intent.getIntExtra(RequestConstants.REQUEST_PARAM_STATE, 0)) {
            case RequestConstants.REQUEST_START:
                // Any update start shows the refresh indicator, even one that did not come from a
                // pull on this list.
                mListView.setRefreshing();
                break;
            case RequestConstants.REQUEST_END:
                mListView.onRefreshComplete();
                int result = intent.getIntExtra(RequestConstants.REQUEST_PARAM_RESULT, 0);
                // Only no-network and failure are reported to the user; every other result ends
                // silently.
                if (result == RequestConstants.REQUEST_RESULT_NO_NETWORK) {
                    Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
                } else if (result == RequestConstants.REQUEST_RESULT_FAIL) {
                    Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void showBeltPermissionPrompt() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.enable_information_belt_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system overlay permission screen for this package; the outcome
                        // is not checked here.
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Pinch-close on the contacts: the list of letter headers with their counts.
     */
    public void collapseList() {
        // The alphabet scroller is turned off because the headers list is itself the index. Taps
        // on it come back through the item click listener set in onCreate.
        sVisibleListType = LIST_TYPE_HEADERS;
        mListView.setAlphabetScrollEnabled(false);
        // Built from the current contacts adapter, so contacts must already be loaded.
        HeadersOnlyAdapter headersAdapter = new HeadersOnlyAdapter(this, R.layout.header,
                mContactsAdapter.getExistingSectionNameList(), mContactsAdapter.getContactsPerHeader());
        headersAdapter.setMainActivityReference(this);
        mListView.setAdapter(headersAdapter);
    }

    /**
     * Back from the headers to the contacts.
     */
    public void expandList() {
        showContacts();
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Lets other classes learn which adapter the list is showing.
     */
    public static int getVisibleListType() {
        return sVisibleListType;
    }

    public static boolean isScrollFling() {
        return sScrollFling;
    }

    public static void setScrollFling(boolean scrollFling) {
        sScrollFling = scrollFling;
    }

    public static int getFirstPosition() {
        return sFirstPosition;
    }

    public static void setListFirstPosition(int position) {
        sFirstPosition = position;
    }

    public static int getLastPosition() {
        return sLastPosition;
    }

    public static void setListLastPosition(int position) {
        sLastPosition = position;
    }
}
