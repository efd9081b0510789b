/*
 * Supplies the rows of a CustomSpinnerPreference dialog, one row per entry, each with a label and
 * a Spinner of the codes in that entry's getCscNumbers row. A spinner's first selection comes from
 * the preference's saved positions or, failing that, from SharedPreferences. A spinner is recorded
 * in mCspSpinnerButton once it reports a selection. saveCspValues writes each recorded selection
 * to that entry's "current_" key, and resetCspValues copies the "default_" value over it.
 * mPreferences is assigned only in getView, so at least one row must be bound before save, reset
 * or getCspValue runs.
 */
package com.lge.smartcall.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lge.smartcall.R;
import com.lge.smartcall.activities.CustomSpinnerPreference;
import com.lge.smartcall.core.SIMReader;

import java.util.ArrayList;
import java.util.List;

public class ListPreferenceSpinnerDialogAdapter extends
		ArrayAdapter<CharSequence> {
	private Context mContext;
	private SharedPreferences mPreferences;

	private CustomSpinnerPreference mCustomSpinnerPreference;
	/**
	 * Indexed by entry position and sized for five entries; a slot stays null until that row's
	 * spinner reports a selection.
	 */
	private Spinner[] mCspSpinnerButton = new Spinner[5];

	public ListPreferenceSpinnerDialogAdapter(Context context,
			int textViewResourceId, CharSequence[] objects,
			CustomSpinnerPreference customSpinnerPreference) {
		super(context, textViewResourceId, objects);
		mContext = context;
		mCustomSpinnerPreference = customSpinnerPreference;
	}

	@Override
	public View getView(final int positionPreference, View convertView,
			ViewGroup parent) {
		CharSequence text = mCustomSpinnerPreference.getEntries()[positionPreference];
		// Assigned here rather than in the constructor; every preference helper below depends on
		// it.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		final int cspPosition = positionPreference;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View row = inflater.inflate(R.layout.option_list_spinner_item,
				parent, false);
		row.setId(positionPreference);

		TextView cspTextViewSpinnerButton = (TextView) row
				.findViewById(R.id.optionSpinnerText);
		cspTextViewSpinnerButton.setText(text);
		// To Set Themes to CSP List
		SIMReader.setSimThemeBackground(mContext, 2, cspTextViewSpinnerButton,
				text.toString());
		final Spinner spinnerButton = (Spinner) row
				.findViewById(R.id.optionSpinnerButton);

		// Drop-down rows show "name - number" for each CSP code
		final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
				mContext, android.R.layout.simple_spinner_item,
				android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The closed spinner shows the plain item text, which is the code itself.
				return super.getView(position, convertView, parent);
			}

			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				LayoutInflater dropDownInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dropDownView = dropDownInflater.inflate(
						android.R.layout.simple_spinner_item, null);
				TextView tvTitle = (TextView) dropDownView
						.findViewById(android.R.id.text1);
				// Indexed first by the outer entry row and then by the drop-down row, so each
				// names row must be at least as long as the matching numbers row.
				tvTitle.setText(mCustomSpinnerPreference.getCscNames()[positionPreference][position]
						+ " - "
						+ mCustomSpinnerPreference.getCscNumbers()[positionPreference][position]);
				dropDownView.setPadding(10, 10, 10, 10);
				return dropDownView;
			}
		};
		spinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerButton.setAdapter(spinnerAdapter);

		// Items are the codes for this entry, so the spinner's selected item is the code string
		// that saveCspValues stores.
		for (int i = 0; i < mCustomSpinnerPreference.getCscNumbers()[positionPreference].length; i++) {
			spinnerAdapter.add(mCustomSpinnerPreference.getCscNumbers()[positionPreference][i]);
		}

		// Saved positions, when present, take precedence and are indexed by this row's entry
		// position. Otherwise the stored code is located in the adapter; for example, if the
		// current code is the third item added, the selection is 2.
		if (mCustomSpinnerPreference.getSpinnersSelectedItemsPositions() != null && !mCustomSpinnerPreference.getSpinnersSelectedItemsPositions().isEmpty()) {
			spinnerButton.setSelection(mCustomSpinnerPreference.getSpinnersSelectedItemsPositions().get(cspPosition));
		} else {
			spinnerButton.setSelection(spinnerAdapter
					.getPosition(getCspValue(text.toString())));
		}

		spinnerButton
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						spinnerButton.setSelection(position);
						// Recording the spinner here is what lets saveCspValues and
						// getSpinnersPositions read this row later.
						mCspSpinnerButton[cspPosition] = spinnerButton;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		return (row);
	}

	/**
	 * Reads the recorded spinner for every entry, so each row must have reported a selection
	 * before this is called.
	 */
	public void saveCspValues() {
		for (int i = 0; i < mCustomSpinnerPreference.getEntries().length; i++) {
			saveCsps(mCustomSpinnerPreference.getEntries()[i].toString(), mCspSpinnerButton[i]
					.getSelectedItem().toString());
		}
	}
	/**
	 * Copies defaults into the current keys, then rebinds. If the preference holds a non-empty
	 * list of saved positions, rebound rows still take those positions, not the reset codes.
	 */
	public void resetCspValues() {
		for (int i = 0; i < mCustomSpinnerPreference.getEntries().length; i++) {
			resetCsps(mCustomSpinnerPreference.getEntries()[i].toString());
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns the current code, then the default code, then a literal fallback. An unrecognized
	 * name gives null, for which getPosition finds no item.
	 */
	private String getCspValue(String cspAreaName) {
		String selectedValue = null;
		if (cspAreaName.equals("Vivo")) {
			selectedValue = mPreferences.getString("current_vivo_csp_code",
					mPreferences.getString("default_vivo_csp_code", "15"));
		} else if (cspAreaName.equals("TIM")) {
			selectedValue = mPreferences.getString("current_tim_csp_code",
					mPreferences.getString("default_tim_csp_code", "41"));
		} else if (cspAreaName.equals("Nextel")) {
			selectedValue = mPreferences.getString("current_nextel_csp_code",
					mPreferences.getString("default_nextel_csp_code", "99"));
		} else if (cspAreaName.equals("Oi")) {
			selectedValue = mPreferences.getString("current_oi_csp_code",
					mPreferences.getString("default_oi_csp_code", "31"));
		} else if (cspAreaName.equals("Claro")) {
			selectedValue = mPreferences.getString("current_claro_csp_code",
					mPreferences.getString("default_claro_csp_code", "21"));
		}
		return selectedValue;
	}

	/**
	 * Names outside the five recognized ones are ignored; apply() commits asynchronously.
	 */
	private void saveCsps(String cspAreaName, String cspCode) {
		if (cspAreaName.equals("Vivo")) {
			mPreferences.edit()
					.putString("current_vivo_csp_code", cspCode)
					.apply();
		} else if (cspAreaName.equals("TIM")) {
			mPreferences.edit()
					.putString("current_tim_csp_code", cspCode)
					.apply();
		} else if (cspAreaName.equals("Nextel")) {
			mPreferences.edit()
					.putString("current_nextel_csp_code", cspCode)
					.apply();
		} else if (cspAreaName.equals("Oi")) {
			mPreferences.edit()
					.putString("current_oi_csp_code", cspCode)
					.apply();
		} else if (cspAreaName.equals("Claro")) {
			mPreferences.edit()
					.putString("current_claro_csp_code", cspCode)
					.apply();
		}
	}
	
	/**
	 * Same name matching as saveCsps, but the value written is the default key's value, or its
	 * literal fallback when the default is unset.
	 */
	private void resetCsps(String cspAreaName) {
		if (cspAreaName.equals("Vivo")) {
			mPreferences.edit()
					.putString("current_vivo_csp_code", mPreferences
							.getString("default_vivo_csp_code", "15"))
					.apply();
		} else if (cspAreaName.equals("TIM")) {
			mPreferences.edit()
					.putString("current_tim_csp_code", mPreferences
							.getString("default_tim_csp_code", "41"))
					.apply();
		} else if (cspAreaName.equals("Nextel")) {
			mPreferences.edit()
					.putString("current_nextel_csp_code", mPreferences
							.getString("default_nextel_csp_code", "99"))
					.apply();
		} else if (cspAreaName.equals("Oi")) {
			mPreferences.edit()
					.putString("current_oi_csp_code", mPreferences
							.getString("default_oi_csp_code", "31"))
					.apply();
		} else if (cspAreaName.equals("Claro")) {
			mPreferences.edit()
					.putString("current_claro_csp_code", mPreferences
							.getString("default_claro_csp_code", "21"))
					.apply();
		}
	}

	/**
	 * Skips unrecorded slots, so list positions line up with entries only when every earlier row
	 * has been recorded.
	 */
	public List<Integer> getSpinnersPositions() {
		List<Integer> list = new ArrayList<Integer>();

		for (Spinner spinner : mCspSpinnerButton) {
			if (spinner != null) {
				list.add(spinner.getSelectedItemPosition());
			}
		}

		return list;
	}
}
