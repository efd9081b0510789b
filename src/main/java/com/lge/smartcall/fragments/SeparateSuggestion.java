/*
 * Shows the contact groups that ContactsSeparator suggests splitting in an expandable list, and
 * starts SeparateContactsTask for one group or for all of them. mSeparateTask lets only one task
 * run at a time. A reload flag set by onCreate, onCreateView and the contacts ContentObserver
 * makes onResume reload the list, while a contactschanged broadcast reloads it at once and
 * dismisses the progress dialog. Progress dialogs go through the Handler built in onCreate, with
 * message 1 showing and message 0 dismissing. The separate_all menu exists only while the list is
 * non-empty.
 */
package com.lge.smartcall.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.adapters.JoinExpandableListAdapter;
import com.lge.smartcall.beans.JoinContactGroup;
import com.lge.smartcall.core.ContactsSeparator;
import com.lge.smartcall.utils.SeparateContactsTask;

import java.util.List;

/**
 * This is the SeparateSuggestion fragment class. Here reside methods that handle
 * UI updates for the list of contacts suggested for separating.
 */
public class SeparateSuggestion extends Fragment {

    private ExpandableListView                   listView       = null;
    private JoinExpandableListAdapter            adapter;
    private View                                 contactsView;
    /* no contacts information */
    private View                                 noContactsInfoView;
    private TextView                             headerText;
    private List<JoinContactGroup>               separateSuggestions;
    private MyContentObserver                    contentObserver;

    private boolean                              updatedContacts;
    private ContactsSeparator                    contactsSeparator = null;

    private ProgressDialog                       progress          = null;
    private Handler                              handler           = null;
    private JoinExpandableListAdapter.ButtonItemCallback mButtonItemCallback;
    /**
     * Most recent separation task; a new task starts only when this is null or no longer running.
     */
    private SeparateContactsTask mSeparateTask;

    /*receives the information when a contact is added/updated/deleted
     * and reloads the list
     */
    private BroadcastReceiver contactsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( intent.getAction().equals( "com.lge.smartcall.contactschanged" ) ) {
                updatedContacts = true;
                // On a first load, loadData is what creates the adapter, so it must run before the
                // callback is set again; message 0 then closes any progress dialog.
                loadData();
                adapter.setButtonItemCallback(mButtonItemCallback);
                handler.sendEmptyMessage( 0 );
            }
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setHasOptionsMenu( true );
        updatedContacts = true;
        contentObserver = new MyContentObserver();

        // Both listeners stay registered from onCreate until onDestroy, not only while the view
        // exists.
        getActivity().registerReceiver( contactsChangedReceiver, new IntentFilter( "com.lge.smartcall.contactschanged" ) );
        getActivity().getContentResolver().registerContentObserver( ContactsContract.Contacts.CONTENT_URI, true, contentObserver );

        handler = new Handler() {
            @Override
            public void handleMessage( Message msg ) {
                super.handleMessage( msg );
                // what 0 dismisses the current dialog if it is showing; what 1 builds a new
                // non-cancelable dialog with the bundle text from showProgressDialog; other codes
                // are ignored.
                switch (msg.what) {
                    case 0: {
                        if ( progress != null && progress.isShowing() )
                            progress.dismiss();
                        break;
                    }
                    case 1: {
                        progress = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.ProgressDialogMergeContactsParameters));
                        progress.setCancelable(false);
                        progress.setCanceledOnTouchOutside(false);
                        progress.setMessage(msg.getData().getString("text_progress_dialog_merge_contacts"));
                        progress.show();
                        break;
                    }
                }
            }
        };

    }

    /**
     * Creates the list UI.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.layout_contacts_list, container, false );
        contactsView = view.findViewById( R.id.contactsView );
        headerText = (TextView) view.findViewById( R.id.listHeader );
        listView = (ExpandableListView) view.findViewById( R.id.listView );
        noContactsInfoView = view.findViewById(R.id.no_contacts_info);
        // Built from the base context for each new view; loadData reads the suggestions from it.
        contactsSeparator = new ContactsSeparator(getActivity().getBaseContext());
        // A new view's list has no adapter yet, so the next onResume loads it.
        updatedContacts = true;


        mButtonItemCallback = new JoinExpandableListAdapter.ButtonItemCallback(){
            @Override
            public void onButtonItemButtonClicked(JoinContactGroup joinContact) {
                // Clicks while a separation is running are ignored. The callback stays set, unlike
                // on the join list, because this guard already blocks overlapping tasks.
                if(mSeparateTask == null || !mSeparateTask.isRunning()){
                    showProgressDialog(getActivity().getResources().getString(R.string.separating_contacts));
                    mSeparateTask = new SeparateContactsTask(getActivity());
                    JoinContactGroup[] joinContactList = {joinContact};
                    mSeparateTask.execute(joinContactList);
                }
            }
        };
        return view;
    }

    /**
     * Reloads the contact list on resume if the contacts have changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Loads only when flagged, for example after the observer saw a change while the fragment
        // was paused.
        if ( updatedContacts ) {
            loadData();
            updatedContacts = false;
        }
    }

    /**
     * Cancels all of the listeners
     */
    @Override
    public void onDestroy() {
        // Pairs with the two registrations in onCreate.
        getActivity().unregisterReceiver( contactsChangedReceiver );
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        super.onDestroy();
    }

    /*
     * Inflates the menu ONLY when the suggestions list is NOT empty!
     */
    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        super.onCreateOptionsMenu( menu, inflater );
        // The menu is inflated only for a non-empty list. loadData's invalidateOptionsMenu
        // rebuilds it, so separate_all appears or vanishes as the list fills or empties.
        if ( separateSuggestions != null && separateSuggestions.size() > 0 )
            inflater.inflate( R.menu.separate, menu );
    }

    /**
     * Handles the options menu item selection.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean flag = true;
        switch (item.getItemId()) {
            case R.id.separate_all: {
            	// Same one-task guard as the row button; all groups go to one task as a single
            	// batch.
            	if(mSeparateTask == null || !mSeparateTask.isRunning()){

	                // separateSuggestions is non-empty here because the menu holding this item is
	                // inflated only then.
	                JoinContactGroup[] joinContactList = new JoinContactGroup[separateSuggestions.size()];
	                joinContactList = separateSuggestions.toArray( joinContactList );
	                showProgressDialog( getActivity().getResources().getString( R.string.separating_contacts ) );
	                mSeparateTask = new SeparateContactsTask( getActivity() );
	                mSeparateTask.execute( joinContactList );
            	}
                break;
            }
            default: {
                flag = super.onOptionsItemSelected( item );
                break;
            }
        }
        return flag;
    }

    /**
     * Loads the contact list.
     */
    private void loadData() {
        // getSeparateSuggestions must return a non-null list: loadHosts skips null, but size()
        // below would not.
        separateSuggestions = contactsSeparator.getSeparateSuggestions();

        loadHosts( separateSuggestions );

        if ( separateSuggestions.size() > 0 ) {
            contactsView.setVisibility( View.VISIBLE );
            noContactsInfoView.setVisibility(View.GONE);
            setHeader();
        }
        else {
            contactsView.setVisibility( View.GONE );
            noContactsInfoView.setVisibility(View.VISIBLE);
        }

        for ( int i = 0 ; i < adapter.getGroupCount(); i++ ) {
            // Every group is expanded on each load, so no group is left collapsed.
            listView.expandGroup(i);
        }

        /*
         * update options menu if there is data on the list or not
         * to set menu item visibility for separate all contacts option
         */
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Updates the header text.
     */
    private void setHeader() {
        // This is called only for a non-empty list, so the else branch means exactly one. For
        // example, 1 gives "1 " plus the singular text, and 3 gives "3 " plus the plural text.
        if ( separateSuggestions.size() > 1 )
            headerText.setText( separateSuggestions.size() + " " + getActivity().getResources().getString( R.string.separate_header_text_plural ) );
        else
            headerText.setText( separateSuggestions.size() + " " + getActivity().getResources().getString( R.string.separate_header_text ) );
    }

    /**
     * Disables the UI until the contacts save action finishes.
     */
    private void showProgressDialog( String textProgressBar ) {
        // Sent to the handler rather than shown here; the bundle key must match the one the
        // handler reads.
        Message msg = Message.obtain();
        msg.what = 1;
        Bundle extras = new Bundle();
        extras.putString( "text_progress_dialog_merge_contacts", textProgressBar );
        msg.setData( extras );
        handler.sendMessage( msg );
    }

    /**
     * Loads the hosts contacts list to the UI.
     *
     * @param newParents :The data structure with contact groups to be shown in the List.
     */
    private void loadHosts( List<JoinContactGroup> newParents ) {
        // A null list leaves the adapter and its data unchanged. The adapter created here hides
        // contact icons, unlike the one on the join list.
        if ( newParents != null ) {
            // The adapter is created once for each view; later loads only update its data.
            if ( listView.getExpandableListAdapter() == null ) {
                adapter = new JoinExpandableListAdapter( getActivity(), newParents );
                adapter.setButtonText( getActivity().getString( R.string.separate_contact_button_text ) );
                adapter.setShowContactIcon( false );
                adapter.setButtonItemCallback(mButtonItemCallback);
                listView.setAdapter( adapter );
            }
            else {
                ( (JoinExpandableListAdapter) listView.getExpandableListAdapter() ).updateList( newParents );
            }
        }
    }

    /**
     * Observes changes to the contacts and marks the list for reloading.
     */
    private class MyContentObserver extends ContentObserver {

        /**
         * With a null handler, onChange is not posted to a Handler. It only sets the flag and
         * leaves the reload to onResume.
         */
        public MyContentObserver() {
            super(null);
        }

        @Override
        public void onChange( boolean selfChange ) {
            super.onChange( selfChange );
            updatedContacts = true;
        }
    }
}
