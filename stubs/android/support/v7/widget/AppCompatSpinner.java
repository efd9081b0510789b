// Stand-in for the Android Support Library's v7 AppCompatSpinner: a plain platform Spinner that
// layouts can inflate.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class AppCompatSpinner extends Spinner {

    public AppCompatSpinner(Context context) {
        super(context);
    }

    public AppCompatSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
