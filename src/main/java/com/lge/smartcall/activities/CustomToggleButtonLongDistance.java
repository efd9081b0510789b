/*
 * Shows a settings row whose toggle reflects the stored long-distance flag and disables dependent
 * preferences while it is off. The view is created first, storing the button. The bind step then
 * hooks a listener to that stored button, which persists each change and re-notifies dependents.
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

public class CustomToggleButtonLongDistance extends Preference {

	private ToggleButton button;

    public CustomToggleButtonLongDistance(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomToggleButtonLongDistance(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToggleButtonLongDistance(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
    	final View layout = super.onCreateView(parent);
    	
    	final boolean isEnabled;
    	
    	// The master flag gates this row. With master off, isEnabled is false even if the
    	// long-distance flag is stored as true.
    	if(getSharedPreferences().getBoolean(Config.SMARTCALL_ENABLED, true)) {
    		isEnabled = getSharedPreferences().getBoolean(Config.LONG_DISTANCE_ENABLED, true);
    	} else {
    		isEnabled = getSharedPreferences().getBoolean(Config.SMARTCALL_ENABLED, false);
    	}
    	
    	button = (ToggleButton) layout.findViewById(R.id.toggleButtonLongDistance);

		button.setChecked(isEnabled);
		
		// Dependents follow the shown state from the moment the view is built, not only after a
		// click.
		notifyDependencyChange(!isEnabled);
    	
		return layout;
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The saved value and the dependency notice always agree, because both use the
				// same isChecked.
				persistBoolean(isChecked);
				notifyDependencyChange(!isChecked);
				button.playSoundEffect(SoundEffectConstants.CLICK);
			}
		});
    }
}
