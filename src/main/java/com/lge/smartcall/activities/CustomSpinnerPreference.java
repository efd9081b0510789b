package com.lge.smartcall.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import com.lge.smartcall.R;
import com.lge.smartcall.adapters.ListPreferenceSpinnerDialogAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Carrier codes setting: the dialog has one row per carrier (the entries) with a spinner of the
 * carrier selection codes (ListPreferenceSpinnerDialogAdapter). Save stores the chosen codes and
 * keeps the spinner positions for the next opening; reset puts every carrier back on its default
 * code and leaves the dialog open.
 */
public class CustomSpinnerPreference extends ListPreference {

    private ListPreferenceSpinnerDialogAdapter mAdapter;
    private List<Integer> mSpinnersPositions = new ArrayList<Integer>();

    public CustomSpinnerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinnerPreference(Context context) {
        super(context);
    }

    /**
     * The code names per carrier; every carrier may use every code.
     */
    public String[][] getCscNames() {
        // Every carrier row gets the same code list, both for the names and for the ids.
        return perEntry(getContext().getResources().getStringArray(R.array.csp_codes_name));
    }

    public String[][] getCscNumbers() {
        return perEntry(getContext().getResources().getStringArray(R.array.csp_codes_id));
    }

    /**
     * One row per entry, and every row points at the same codes array, so a change to one row's
     * array shows in every row.
     */
    private String[][] perEntry(String[] codes) {
        String[][] result = new String[getEntries().length][];
        for (int i = 0; i < result.length; i++) {
            result[i] = codes;
        }
        return result;
    }

    /**
     * Returns the live list, not a copy. It is empty until the first Save and again after a reset.
     */
    public List<Integer> getSpinnersSelectedItemsPositions() {
        return mSpinnersPositions;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        mAdapter = new ListPreferenceSpinnerDialogAdapter(getContext(), R.layout.option_list_spinner_item,
                getEntries(), this);
        builder.setAdapter(mAdapter, null);
        builder.setPositiveButton(R.string.csp_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mAdapter.saveCspValues();
                // Positions are taken after the values are saved, so the next opening shows what
                // was saved.
                mSpinnersPositions = mAdapter.getSpinnersPositions();
            }
        });
        // The listener is set in showDialog instead: a builder button always dismisses the dialog,
        // and reset must leave it open.
        builder.setNeutralButton(R.string.csp_reset, null);
    }

    @Override
    protected void showDialog(Bundle state) {
        // The dialog's buttons exist only once it is shown, so super.showDialog must run before
        // the neutral button is looked up.
        super.showDialog(state);
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saved positions are dropped so a later opening no longer restores the
                        // earlier choice.
                        mSpinnersPositions.clear();
                        mAdapter.resetCspValues();
                    }
                });
    }
}
