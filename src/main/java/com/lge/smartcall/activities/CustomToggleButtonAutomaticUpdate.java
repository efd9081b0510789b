/*
 * Shows a settings row whose toggle reflects the stored automatic-update flag and disables the
 * preferences that depend on this one while it is off. onCreateView fills the button field and
 * sets its starting state. onBindView then attaches the listener to that same button, so
 * onCreateView must run first.
 */
package com.lge.smartcall.activities;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.lge.smartcall.Config;
import com.lge.smartcall.R;

public class CustomToggleButtonAutomaticUpdate extends Preference {

	private ToggleButton button;

    public CustomToggleButtonAutomaticUpdate(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomToggleButtonAutomaticUpdate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToggleButtonAutomaticUpdate(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
    	final View layout = super.onCreateView(parent);
    	
    	final boolean isEnabled;
    	
    	// When the master flag is off, this row shows off whatever its own flag holds. The else
    	// branch re-reads a flag already known to be false, so isEnabled comes out false.
    	if(getSharedPreferences().getBoolean(Config.SMARTCALL_ENABLED, true)) {
    		isEnabled = getSharedPreferences().getBoolean("automatic_update_enabled", true);
    	} else {
    		isEnabled = getSharedPreferences().getBoolean(Config.SMARTCALL_ENABLED, false);
    	}
    	
    	button = (ToggleButton) layout.findViewById(R.id.toggleButtonAutomaticUpdate);

		button.setChecked(isEnabled);
		
		// An argument of true disables dependent preferences, so an unchecked toggle turns them
		// off.
		notifyDependencyChange(!isEnabled);
    	
		return layout;
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saves under this preference's own key. The listener is attached only after the
				// setChecked call in onCreateView, so the starting state is not written back.
				persistBoolean(isChecked);
				notifyDependencyChange(!isChecked);
				button.playSoundEffect(SoundEffectConstants.CLICK);
			}
		});
    }
}
