/*
 * Shows a settings row whose toggle reflects the stored confirmation-popup flag. It is turned off
 * whenever the master flag is off. onCreateView finds the button and sets its state, and
 * onBindView later attaches the listener that saves changes, so the button field must be filled by
 * then. Unlike the other toggle rows, changing this one does not notify dependent preferences.
 */
package com.lge.smartcall.activities;

import android.content.Context;
import android.content.res.Resources;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.lge.smartcall.Config;
import com.lge.smartcall.R;
import com.lge.smartcall.utils.Utils;

public class CustomToggleButtonConfirmationPopUp extends Preference {

	private ToggleButton button;

    public CustomToggleButtonConfirmationPopUp(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomToggleButtonConfirmationPopUp(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToggleButtonConfirmationPopUp(Context context) {
        super(context);
    }

    /**
     * Subtracts the three margins and the checkbox width from the screen width. For example, a
     * 1080 px screen with margins of 16, 16 and 16 and a 100 px checkbox gives 932. The left
     * margin resource is read twice, once for the button and once for the layout.
     */
    @SuppressWarnings("unused")
	private int getAvailableWidth(int checkboxWidth) {
        final Resources res = getContext().getResources();

        final int btnMarginLeft = res.getDimensionPixelSize(R.dimen.settings_activity_preference_item_margin_left);
        final int btnMarginRight = res.getDimensionPixelSize(R.dimen.settings_activity_preference_item_margin_right);
        final int layoutMarginLeft = res.getDimensionPixelSize(R.dimen.settings_activity_preference_item_margin_left);

        final int totalWidth = Utils.getScreenWidth(getContext());

        return totalWidth - (btnMarginLeft + btnMarginRight + layoutMarginLeft + checkboxWidth);
    }
    
    @SuppressWarnings("unused")
	private String getTitleString() {
        return getContext().getResources().getString(R.string.confirmation_popup_title);
    }

    @SuppressWarnings("unused")
	private String getSummaryString() {
    	return getContext().getResources().getString(R.string.confirmation_popup_summary);
    }
    
    @Override
    protected View onCreateView(ViewGroup parent) {
    	final View layout = super.onCreateView(parent);
    	
    	final boolean isEnabled;
    	
    	// The popup flag counts only while the master flag is on. If the master read with default
    	// true returns false, the second read also yields false, so the toggle shows off.
    	if(getSharedPreferences().getBoolean(Config.SMARTCALL_ENABLED, true)) {
    		isEnabled = getSharedPreferences().getBoolean("is_confirmation_popup_enabled", true);
    	} else {
    		isEnabled = getSharedPreferences().getBoolean(Config.SMARTCALL_ENABLED, false);
    	}
    	
    	button = (ToggleButton) layout.findViewById(R.id.toggleButtonConfirmationPopUp);
    	
		// The listener is not attached yet, so this restore does not persist anything.
		button.setChecked(isEnabled);

		return layout;
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes the new value under the key this preference was declared with, then plays
				// the click sound.
				persistBoolean(isChecked);
				button.playSoundEffect(SoundEffectConstants.CLICK);
			}
		});
    }
}
