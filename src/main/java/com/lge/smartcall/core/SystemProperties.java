/*
 * Reads Android system properties by reflection on android.os.SystemProperties.get(key, default),
 * and compares the product brand and manufacturer with a fixed string.
 */
package com.lge.smartcall.core;

import java.lang.reflect.Method;

public class SystemProperties {

    public static String getProperty(String key, String defaultValue) {
        String returnValue = null;
        try {
            Class onjectClass = Class.forName("android.os.SystemProperties");
            Method getSystemProperty = onjectClass.getMethod("get",
                    new Class[] { String.class, String.class });
            // The class object is passed as receiver for the static method. Any failure returns
            // defaultValue, except IllegalArgumentException, which propagates.
            returnValue = (String) getSystemProperty.invoke(onjectClass,
                    key, defaultValue);
        }
        catch (IllegalArgumentException iAE) {
            throw iAE;
        }
        catch (Exception e) {
            returnValue = defaultValue;
        }
        return returnValue;
    }

    public static boolean isLgeModel() {
        boolean returnValue = false;
        // Missing properties read as "" and never match.
        if ("LGE".equalsIgnoreCase(getProperty("ro.product.brand", ""))
                || "LGE".equalsIgnoreCase(getProperty(
                        "ro.product.manufacturer", ""))) {
            returnValue = true;
        }
        return returnValue;
    }
}
