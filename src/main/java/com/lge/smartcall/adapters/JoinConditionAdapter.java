/*
 * Builds one checkbox row per join condition and ticks those whose label appears in the saved
 * preference list. Each checkbox carries its position as a tag and reports clicks to the listener
 * given to the constructor.
 */
package com.lge.smartcall.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lge.smartcall.R;

import java.util.List;

public class JoinConditionAdapter extends ArrayAdapter<CharSequence> {

    private Context mContext;
    private View.OnClickListener mOnClickListener;
    private List<String> mConditionPreferences;

    public JoinConditionAdapter(Context context, int textViewResourceId,
                          CharSequence[] objects, View.OnClickListener onClickListener, List<String> conditionPreferences) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mOnClickListener = onClickListener;
        mConditionPreferences = conditionPreferences;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Labels are read from the join_condition_setting_value array by position, not from the
        // objects given to the constructor.
        final CharSequence[] optionsList = mContext.getResources().getTextArray(R.array.join_condition_setting_value);
        final CharSequence text = optionsList[position];
        boolean checked = false;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View row = inflater.inflate(R.layout.option_list_join_condition_item, parent, false);

        for(String conditionPreference : mConditionPreferences){
            if(conditionPreference.equals(String.valueOf(text))){
                checked = true;
            }
        }

        final CheckBox conditionCheckBox = (CheckBox) row.findViewById(R.id.checkbox);

        // The tag lets the shared listener tell which option was clicked.
        conditionCheckBox.setTag(position);
        conditionCheckBox.setOnClickListener(mOnClickListener);

        if(checked == true){
            // performClick both toggles the box and calls mOnClickListener, so the listener also
            // runs for every preselected row each time that row is built.
            conditionCheckBox.performClick();
        }

        final TextView intervalTextView = (TextView) row.findViewById(R.id.optionText);
        intervalTextView.setText(text);

        return row;
    }


    /**
     * Rows built after this call use the new list; rows already shown keep their state.
     */
    public void setConditionPreferences(List<String> conditionPreferences){
        mConditionPreferences = conditionPreferences;
    }
}
