package com.lge.smartcall.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public abstract class PermissionUtil {

    /**
     * Check the result of permission after selection.
     * @param grantResults int[]
     * @return true if granted for all or false
     */
    public static boolean verifyPermissions(int[] grantResults) {

        for (int result : grantResults) {

            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * If android version is marshmallow or higher, check the single permission.
     * @param context Context
     * @param permission String
     * @return true if granted already or it was lower than marshmallow.
     */
    public static boolean hasSelfPermission(Context context, String permission) {
        if (isAndroidMarshmallowOrHigher() && context.checkSelfPermission(permission)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * If android version is marshmallow or higher, check the permissions.
     * @param context Context
     * @param permissions String[]
     * @return true if granted already or it was lower than marshmallow.
     */
    public static boolean hasSelfPermission(Context context, String[] permissions) {

        if (isAndroidMarshmallowOrHigher()) {
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * If android version is marshmallow or higher, check the permissions.
     * @param activity Activity
     * @param permissions String[]
     * @return true if granted already or it was lower than marshmallow.
     */
    public static boolean hasSelfPermission(Activity activity, String[] permissions) {

        if (isAndroidMarshmallowOrHigher()) {
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * If android version is marshmallow or higher, check the single permission.
     * @param activity Activity
     * @param permission String
     * @return true if granted already or it was lower than marshmallow.
     */
    public static boolean hasSelfPermission(Activity activity, String permission) {
        if (isAndroidMarshmallowOrHigher()
                && activity.checkSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }

        return true;
    }

    /**
     * check android version is marshmallow or higher.
     * @return true if it is marshmallow or higher.
     */
    public static boolean isAndroidMarshmallowOrHigher() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }
}
