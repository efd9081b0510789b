/*
 * Shows the contact groups that ContactsJoiner suggests merging in an expandable list, and starts
 * JoinContactsTask for one group or for all of them. A reload flag is set by onCreate,
 * onCreateView and the contacts ContentObserver, and onResume reloads the list only when that flag
 * is set. A contactschanged broadcast reloads the list at once, re-arms the row button callback
 * and dismisses the progress dialog. Progress dialogs are shown and dismissed only through the
 * Handler built in onCreate: message 1 shows one and message 0 dismisses it. The join-condition
 * dialog edits an in-memory list of chosen option strings, saves it to SharedPreferences and
 * broadcasts contactschanged.
 */
package com.lge.smartcall.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.adapters.JoinConditionAdapter;
import com.lge.smartcall.adapters.JoinExpandableListAdapter;
import com.lge.smartcall.beans.JoinContactGroup;
import com.lge.smartcall.core.ContactsJoiner;
import com.lge.smartcall.utils.JoinContactsTask;
import com.lge.smartcall.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the JoinSuggestion fragment class. Here reside methods that handle
 * UI updates for the list of contacts suggested for joining.
 */
public class JoinSuggestion extends Fragment {

    private ExpandableListView                    mListView         = null;
    private JoinExpandableListAdapter             mAdapter          = null;
    private View                                  mContactsView;
    /* no contacts information */
    private View                                  mNoContactsInfoView;
    private TextView                              mHeaderText;
    /**
     * Last result of getJoinSuggestions; it also decides the join_all menu visibility and the
     * header count.
     */
    private List<JoinContactGroup>                mJoinSuggestions;
    private MyContentObserver                     mContentObserver;

    /**
     * Reload flag: set by onCreate, onCreateView, the content observer and the broadcast receiver;
     * cleared by loadData and onResume.
     */
    private boolean                               mUpdatedContacts;
    private ContactsJoiner                        mContactsJoiner   = null;

    private ProgressDialog                        mProgress         = null;
    /**
     * Created in onCreate, so every progress dialog is created and dismissed through messages
     * handled on the thread that built this handler.
     */
    private Handler                               mHandler          = null;
    private JoinExpandableListAdapter.ButtonItemCallback mButtonItemCallback;

    /**
     * Option strings ticked in the join-condition dialog, kept without duplicates; replaced from
     * storage each time the dialog opens.
     */
    private List<String>                          mChosenPreferences = new ArrayList<String>();
    /**
     * Option texts from the join_condition_setting_value array; checkbox tags and the pos
     * arguments below are indices into it.
     */
    private CharSequence[]                        mOptionsList;
    private Dialog                                mDialogJoinConditionSetting;
    private JoinConditionAdapter                  mAdapterJoinCondition;

    /*receives the information when a contact is added/updated/deleted
     * and reloads the list
     */
    private BroadcastReceiver contactsChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lge.smartcall.contactschanged")) {
                mUpdatedContacts = true;
                // On a first load, loadData is what creates mAdapter, so it must run before the
                // callback is re-armed. It also clears the flag set just above, so onResume will
                // not reload again.
                loadData();
                mAdapter.setButtonItemCallback(mButtonItemCallback);
                // Message 0 closes any progress dialog still showing from a join started here.
                mHandler.sendEmptyMessage(0);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mUpdatedContacts = true;
        mContentObserver = new MyContentObserver();

        // Both registrations last from onCreate to onDestroy, not only while the view exists, so
        // changes made while the view is gone are still noticed.
        getActivity().registerReceiver(contactsChangedReceiver, new IntentFilter("com.lge.smartcall.contactschanged"));
        getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContentObserver);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what 0 dismisses the current dialog if it is showing; what 1 builds a fresh
                // non-cancelable dialog whose text comes from the bundle key used by
                // showProgressDialog; other codes are ignored.
                switch(msg.what){
                    case 0: {
                        if(mProgress !=null && mProgress.isShowing())
                            mProgress.dismiss();
                        break;
                    }
                    case 1:{
                        mProgress =  new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.ProgressDialogMergeContactsParameters));
                        mProgress.setCancelable(false);
                        mProgress.setCanceledOnTouchOutside(false);
                        mProgress.setMessage(msg.getData().getString("text_progress_dialog_merge_contacts"));
                        mProgress.show();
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
    public View onCreateView(LayoutInflater inflater, 
            ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.layout_contacts_list, container, false);
        mContactsView  = view.findViewById(R.id.contactsView);
        mHeaderText = (TextView) view.findViewById(R.id.listHeader);
        mListView = (ExpandableListView) view.findViewById(R.id.listView);
        mNoContactsInfoView = view.findViewById(R.id.no_contacts_info);
        // Built for each new view with the activity; loadData reads the suggestions from it.
        mContactsJoiner = new ContactsJoiner(getActivity());
        // A new view's list has no adapter yet, so the next onResume loads it.
        mUpdatedContacts = true;


        // Starts a join of the clicked group alone, then removes the callback from the adapter, so
        // row buttons do nothing until the contactschanged receiver sets the callback again.
        mButtonItemCallback = new JoinExpandableListAdapter.ButtonItemCallback(){
            @Override
            public void onButtonItemButtonClicked(JoinContactGroup joinContact) {
                showProgressDialog(getActivity().getResources().getString(R.string.message_merging_contacts));
                JoinContactsTask joinContactTask = new JoinContactsTask(getActivity());
                JoinContactGroup[] joinContactList = {joinContact};
                joinContactTask.execute(joinContactList);
                mAdapter.setButtonItemCallback(null);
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
        // Example: the observer fires while the fragment is paused, so the list is reloaded once
        // here on return and not again on later resumes.
        if (mUpdatedContacts) {
            loadData();
            mUpdatedContacts = false;
        }
    }

    /**
     * Cancels all of the listeners
     */
    @Override
    public void onDestroy() {
        // Undoes both registrations made in onCreate.
        getActivity().unregisterReceiver(contactsChangedReceiver);
        getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
        super.onDestroy();
    }

    /**
     * Inflates the menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.join, menu);
    }

    /**
     * Handles the "join_all" option menu visibility.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This only hides the item. invalidateOptionsMenu in loadData rebuilds the menu from
        // onCreateOptionsMenu, so the item shows again once suggestions exist.
        if(mJoinSuggestions == null || mJoinSuggestions.size() <= 0)
            menu.findItem(R.id.join_all).setVisible(false);
    }

    /**
     * Handles the options menu item selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        switch(item.getItemId()){
            case R.id.join_condition: {
                // The list reloads only after Save in this dialog broadcasts contactschanged.
                createJoinConditionDialog();
                break;
            }
            case R.id.join_all: {
                // mJoinSuggestions is non-null here only because the item is hidden while the list
                // is null or empty.
                JoinContactGroup[] joinContactList = new JoinContactGroup[mJoinSuggestions.size()];
                // All groups go to one task, so a single progress dialog covers the whole batch.
                joinContactList = mJoinSuggestions.toArray(joinContactList);
                showProgressDialog(getActivity().getResources().getString(R.string.message_merging_contacts));
                JoinContactsTask joinContactsTask = new JoinContactsTask(getActivity());
                joinContactsTask.execute(joinContactList);
                break;
            }
            default:{
                flag = super.onOptionsItemSelected(item);
                break;
            }
        }
        return flag;
    }

    /**
     * Loads the contact list.
     */
    private void loadData() {
        // getJoinSuggestions must return a non-null list: loadHosts skips null, but the size check
        // below would not.
        mJoinSuggestions = mContactsJoiner.getJoinSuggestions();

        loadHosts(mJoinSuggestions);

        // A non-empty list is shown with a count header; an empty list swaps in the no-contacts
        // view.
        if (mJoinSuggestions.size() > 0) {
            mContactsView.setVisibility(View.VISIBLE);
            mNoContactsInfoView.setVisibility(View.GONE);
            setHeader();
        } else {
            mContactsView.setVisibility(View.GONE);
            mNoContactsInfoView.setVisibility(View.VISIBLE);
        }

        // expanding all groups
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            // Every group is expanded on each load, so a reload never leaves new groups collapsed.
            mListView.expandGroup(i);
        }

        /*
         * update options menu if there is data on the list or not
         * to set menu item visibility for join all contacts option
         */
        getActivity().invalidateOptionsMenu();
        mUpdatedContacts = false;
    }

    /**
     * Updates the header text.
     * 
     */
    private void setHeader(){
        // A size of exactly one uses the singular string and larger sizes use the plural; for
        // example, 4 gives "4 " followed by the plural text. Zero leaves the text unchanged, but
        // loadData calls this only for non-empty lists.
        if(mJoinSuggestions.size() == 1)
            mHeaderText.setText(mJoinSuggestions.size() + " "+ getActivity().getResources().getString(R.string.join_text_sugestion));
        else if(mJoinSuggestions.size() > 1)
            mHeaderText.setText(mJoinSuggestions.size() + " "+ getActivity().getResources().getString(R.string.join_text_sugestions));
    }

    /**
     * Disables the UI until the contacts save action finishes.
     */
    private void showProgressDialog(String textProgressBar){
        // Posted to the handler instead of building the dialog here; the text travels under the
        // same bundle key the handler reads.
        Message msg = Message.obtain();
        msg.what = 1;
        Bundle extras = new Bundle();
        extras.putString("text_progress_dialog_merge_contacts", textProgressBar);
        msg.setData(extras);
        mHandler.sendMessage(msg);
    }

    /**
     * Loads the hosts contacts list to the UI.
     * 
     * @param newParents :The data structure with contact groups to be shown in the List.
     */
    private void loadHosts(List<JoinContactGroup> newParents) {
        // A null list leaves the current adapter and its data untouched.
        if (newParents != null) {
            // The adapter is created once for each view; later loads only swap its data, which
            // keeps scroll and expansion state.
            if (mListView.getExpandableListAdapter() == null) {
                mAdapter = new JoinExpandableListAdapter(getActivity(), newParents);
                mAdapter.setButtonText(getActivity().getString(R.string.join_contact_button_text));
                mAdapter.setButtonItemCallback(mButtonItemCallback);
                mListView.setAdapter(mAdapter);
            } else {
                ((JoinExpandableListAdapter) mListView.getExpandableListAdapter()).updateList(newParents);
            }
        }
    }

    public void saveArrayConditions() {

        // Storage layout: join_condition_preferences_size holds the count, and
        // join_condition_preferences_0 to _(n-1) hold the entries in the order they were chosen.
        SharedPreferences prefs = getActivity().getSharedPreferences("join_condition_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String status = "";

        editor.putInt("join_condition_preferences_size", mChosenPreferences.size());
        // Each entry is stored as the matching option text; an entry matching neither option 0 nor
        // option 1 is stored as option 2, so mOptionsList must hold at least three entries.
        // Example: choices [option 1, option 0] write size 2, _0 = option 1 and _1 = option 0.
        for(int i=0;i<mChosenPreferences.size();i++){

            if(mChosenPreferences.get(i).equals(mOptionsList[0]))
                status = String.valueOf(mOptionsList[0]);
            else {
                if(mChosenPreferences.get(i).equals(mOptionsList[1]))
                    status = String.valueOf(mOptionsList[1]);
                else
                    status = String.valueOf(mOptionsList[2]);
            }

            editor.putString("join_condition_preferences_" + i, status);
        }

        // commit writes synchronously, so the stored conditions are in place before the save
        // handler broadcasts contactschanged.
        editor.commit();
    }

    /**
     * Adds option pos unless it is already chosen, keeping the list free of duplicates, then
     * pushes the list to the dialog adapter. Needs mOptionsList and mAdapterJoinCondition, which
     * createJoinConditionDialog sets.
     */
    public void setChosenPreference(int pos){
        if(!mChosenPreferences.contains(String.valueOf(mOptionsList[pos]))){
            mChosenPreferences.add(String.valueOf(mOptionsList[pos]));
            mAdapterJoinCondition.setConditionPreferences(mChosenPreferences);
         }
    }

    /**
     * Removes option pos if it is chosen and refreshes the dialog adapter; an unchosen pos does
     * nothing.
     */
    public void removeChosenPreference(int pos){
        if(mChosenPreferences.contains(String.valueOf(mOptionsList[pos]))){
            mChosenPreferences.remove(String.valueOf(mOptionsList[pos]));
            mAdapterJoinCondition.setConditionPreferences(mChosenPreferences);
        }
    }

    /**
     * Choices change only in memory until Save. Cancel just closes the dialog, and the next
     * opening reloads the stored list, so unsaved ticks are discarded.
     */
    public void createJoinConditionDialog() {
            View optionsDialogInfo = getActivity().getLayoutInflater().inflate(R.layout.join_condition_dialog, null);

            mOptionsList = getResources().getTextArray(R.array.join_condition_setting_value);

            ListView optionsListView = (ListView) optionsDialogInfo.findViewById(R.id.joinConditionSettingListView);
            mOptionsList = getResources().getTextArray(R.array.join_condition_setting_value);
            final TextView saveButton = (TextView) optionsDialogInfo.findViewById(R.id.joinConditionSettingButtonSave);
            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Saving comes before the broadcast, so the stored conditions are written
                    // before any reload that contactschanged triggers.
                    saveArrayConditions();

                    mDialogJoinConditionSetting.dismiss();
                    getActivity().sendBroadcast(new Intent("com.lge.smartcall.contactschanged"));
                }

            });

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each checkbox's tag is its Integer index in mOptionsList. Unticking the last
                    // choice disables Save, so an empty condition list cannot be saved from here;
                    // the next tick enables Save again.
                    if (((CheckBox) v).isChecked()) {
                        setChosenPreference((Integer) v.getTag());
                        if (!saveButton.isEnabled()) {
                            saveButton.setEnabled(true);
                        }
                    } else {
                        removeChosenPreference((Integer) v.getTag());
                        if (mChosenPreferences.size() == 0) {
                            saveButton.setEnabled(false);
                        }
                    }
                }

            };

            // Replaces the in-memory choices with the stored ones; the adapter receives this same
            // list object.
            mChosenPreferences =  Utils.loadConditionsArray(getActivity());
            mAdapterJoinCondition = new JoinConditionAdapter(
                    getActivity(),
                    R.layout.option_list_join_condition_item, mOptionsList,
                    onClickListener, mChosenPreferences);
            optionsListView.setAdapter(mAdapterJoinCondition);

            TextView cancelButton = (TextView) optionsDialogInfo.findViewById(R.id.joinConditionSettingButtonCancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mDialogJoinConditionSetting.dismiss();
                }

            });

            // The builder adds no title or buttons. The inflated layout is set after show() and
            // supplies its own Save and Cancel, and setCancelable(false) stops Back from closing
            // the dialog.
            mDialogJoinConditionSetting = new AlertDialog.Builder(getActivity()).create();
            mDialogJoinConditionSetting.show();
            mDialogJoinConditionSetting.setContentView(optionsDialogInfo);
            mDialogJoinConditionSetting.setCancelable(false);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Saves the in-memory choices, including any not yet saved, as a string array.
        savedState.putStringArray("chosen_preferences", mChosenPreferences.toArray(new String[mChosenPreferences.size()]));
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
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mUpdatedContacts = true;
        }
    }
}
