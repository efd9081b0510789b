// Stand-in for the Android Support Library's v4 CursorAdapter: the platform
// android.widget.CursorAdapter under the support package name.
package android.support.v4.widget;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorAdapter extends android.widget.CursorAdapter {

    @SuppressWarnings("deprecation")
    public CursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
    }
}
