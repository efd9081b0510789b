// Stand-in for the Branch SDK's Branch: a single instance that does nothing.
package io.branch.referral;

import android.content.Context;

public class Branch {

    private static Branch sInstance;

    private Branch() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Branch();
        }
        return sInstance;
    }
}
