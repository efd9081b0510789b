// Stand-in for the Android Support Library's v4 FragmentActivity: a plain platform Activity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentActivity() {
    }
}
