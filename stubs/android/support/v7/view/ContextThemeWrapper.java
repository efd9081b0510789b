// Stand-in for the Android Support Library's v7 ContextThemeWrapper: the platform
// android.view.ContextThemeWrapper under the support package name.
package android.support.v7.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
