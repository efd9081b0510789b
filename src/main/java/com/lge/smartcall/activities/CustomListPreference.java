package com.lge.smartcall.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.lge.smartcall.R;
import com.lge.smartcall.adapters.ListPreferenceDialogAdapter;

/**
 * A ListPreference whose dialog lists the entries as radio rows (ListPreferenceDialogAdapter);
 * tapping a row stores its value and closes the dialog.
 */
public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        super(context);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The current value goes to the adapter so the selected row can be marked; the null
        // listener leaves taps to the rows.
        builder.setAdapter(new ListPreferenceDialogAdapter(getContext(), R.layout.option_list_item,
                getEntries(), this, getValue()), null);
        // No OK button, because a tap on a row already saves.
        builder.setPositiveButton(null, null);
    }

    /**
     * Called with the position of the tapped row.
     */
    public void setResult(int index) {
        String value = getEntryValues()[index].toString();
        // A change listener returning false leaves the value as it was, but the dialog still
        // closes.
        if (callChangeListener(value)) {
            setValue(value);
        }
        getDialog().dismiss();
    }
}
