/*
 * Supplies the rows of a CustomListPreference choice dialog, one row per entry, each with a label
 * and a radio button. The radio button is checked on the row whose entry value matches the key
 * given at construction. Tapping a row reports its position back to the preference through
 * setResult.
 */
package com.lge.smartcall.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.activities.CustomListPreference;

import java.util.Arrays;

public class ListPreferenceDialogAdapter extends ArrayAdapter<CharSequence> {
	private Context mContext;
	private CustomListPreference customListPreference;

	/**
	 * Position of the matching entry value; -1 when there is no match.
	 */
	private int index;

	public ListPreferenceDialogAdapter(Context context,
			int textViewResourceId, CharSequence[] objects,
			CustomListPreference customListPreference, String intervalKey) {
		super(context, textViewResourceId, objects);
		mContext = context;
		this.customListPreference = customListPreference;
		// index is -1 when intervalKey is not among the entry values, so no row is checked.
		index = Arrays.asList(this.customListPreference.getEntryValues())
				.indexOf(intervalKey);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CharSequence text = this.customListPreference.getEntries()[position];

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row and ignores convertView.
		View row = inflater.inflate(R.layout.option_list_item, parent, false);
		// The row id carries the position, so the shared click logic can read it back from the
		// tapped view.
		row.setId(position);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				customListPreference.setResult(view.getId());
			}
		});
		TextView intervalTextView = (TextView) row
				.findViewById(R.id.optionText);
		intervalTextView.setText(text);

		RadioButton intervalRadioButton = (RadioButton) row
				.findViewById(R.id.optionRadioButton);
		if (position == index) {
			intervalRadioButton.setChecked(true);
		}
		// Taps go to the row instead of the radio button, so only setResult reacts to them.
		intervalRadioButton.setClickable(false);

		return (row);
	}
}
