/*
 * Shows the master on/off toggle. Its stored flag decides the starting state of the other toggle
 * rows, and it disables dependent preferences while off. Clicks are persisted, but when a shutdown
 * is in progress the toggle is forced back off.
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
import com.lge.smartcall.controllers.DiscontinuityController;

public class CustomToggleButtonPreference extends Preference {

	private ToggleButton button;

    public CustomToggleButtonPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomToggleButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToggleButtonPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
    	final View layout = super.onCreateView(parent);
    	
    	// Defaults to on when the flag has never been stored.
    	final boolean isEnabled = getSharedPreferences().getBoolean(Config.SMARTCALL_ENABLED, true);
    	
    	button = (ToggleButton) layout.findViewById(R.id.toggleButtonSmartCall);

		button.setChecked(isEnabled);
		
		notifyDependencyChange(!isEnabled);
    	
		return layout;
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				persistBoolean(isChecked);
				notifyDependencyChange(!isChecked);
				button.playSoundEffect(SoundEffectConstants.CLICK);
				
				// setChecked(false) runs this listener again, so a switch-on during shutdown first
				// saves true, then saves false and disables dependents. When the button is already
				// off, the call fires nothing.
				if(DiscontinuityController.isShutdownInProgress(buttonView.getContext())) {
					button.setChecked(false);
				}
			}
		});
    }
}
