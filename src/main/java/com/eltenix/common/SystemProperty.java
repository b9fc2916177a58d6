/*
 * Static pass-through to android.os.SystemProperties for reading strings and booleans with
 * defaults and for setting a value.
 */
package com.eltenix.common;

import android.os.SystemProperties;

public class SystemProperty {

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }

    public static void set(String key, String value) {
        SystemProperties.set(key, value);
    }
}
