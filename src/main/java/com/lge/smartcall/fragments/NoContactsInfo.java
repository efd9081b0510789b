package com.lge.smartcall.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.smartcall.R;

/**
 * Fragment that shows the message that there are no contacts to join or separate.
 *
 */
public class NoContactsInfo extends Fragment {
    
    /**
     * Creates the UI for this fragment.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // A static layout with no state or listeners.
        return inflater.inflate(R.layout.layout_no_contacts_info, container, false);
    }

}
