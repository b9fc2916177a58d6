/*
 * Everything lives in system properties and one static enable flag, so all instances and threads
 * share one state; the constructor keeps nothing. Disable stops writes only and getters still
 * read, so a setter called while disabled leaves the old value in place. Integer getters parse the
 * stored text and fall back to their default when it is missing or malformed.
 */
package com.eltenix.data;

import android.content.Context;

import com.eltenix.common.LogUtils;
import com.eltenix.common.SystemProperty;

/**
 * Settings and memories kept as persist.eltenix.* system properties, so they survive power loss.
 * While disabled (sleep, standby) the setters write nothing.
 */
public class DataStore {
    private static final String TAG = "DataStore";
    private static final String KEY_LAST_SOURCE = "persist.eltenix.lastsource";
    private static final String KEY_GPS_PATH = "persist.eltenix.gpspath";
    private static final String KEY_NAVI_DELAY = "persist.eltenix.navidelay";
    private static final String KEY_MCU_BACKCAR = "persist.eltenix.mcubackcar";
    private static final String KEY_STANDBY_DELAY = "persist.eltenix.standbydelay";
    private static final String KEY_RESET_DELAY = "persist.eltenix.resetdelay";
    private static final String KEY_REBOOT_DURATION = "persist.eltenix.rebootduration";
    private static final String KEY_MCU_VERSION = "persist.eltenix.mcuversion";
    private static final String GPS_NONE = "null";
    private static final int DEFAULT_NAVI_DELAY = 2000; // ms
    private static final boolean DEFAULT_MCU_BACKCAR = true;
    private static final int DEFAULT_STANDBY_DELAY = 60; // s
    private static final int DEFAULT_RESET_DELAY = 3; // s
    private static final int DEFAULT_REBOOT_DURATION = 5; // s
    /**
     * Volatile so that Enable and Disable called on one thread take effect at once in setters on
     * other threads.
     */
    private static volatile boolean mbEnable = true;

    public DataStore(Context context) {
    }

    public static void Enable() {
        mbEnable = true;
    }

    public static void Disable() {
        mbEnable = false;
    }

    private static void set(String key, String value) {
        if (!mbEnable) {
            LogUtils.LOGW(TAG, "disabled, not stored: " + key + "=" + value);
            return;
        }
        SystemProperty.set(key, value);
    }

    private static int getInt(String key, int def) {
        try {
            // The default is passed as text, so an unset key parses straight to it; a malformed
            // stored value is printed and the default returned.
            return Integer.parseInt(SystemProperty.get(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * "package/activity" of the last media source
     */
    public static void setLastSource(String source) {
        set(KEY_LAST_SOURCE, source);
    }

    public static String getLastSource() {
        String source = SystemProperty.get(KEY_LAST_SOURCE, "");
        // An unset property comes back empty and is then reported as null, so callers test for
        // null only.
        return source.isEmpty() ? null : source;
    }

    /**
     * "package/activity" of the visible navigation, "null" when none
     */
    public static void setGpsVisible(String path) {
        set(KEY_GPS_PATH, path);
    }

    public static String getGpsPath() {
        // When unset this returns the text "null", not a null reference, matching what
        // setGpsVisible stores when there is no navigation.
        return SystemProperty.get(KEY_GPS_PATH, GPS_NONE);
    }

    public static int getNaviDelay() {
        return getInt(KEY_NAVI_DELAY, DEFAULT_NAVI_DELAY);
    }

    public static boolean isMcuBackCar() {
        // Defaults to true when the property is unset.
        return SystemProperty.getBoolean(KEY_MCU_BACKCAR, DEFAULT_MCU_BACKCAR);
    }

    public static int getStandbyTimeDelay() {
        return getInt(KEY_STANDBY_DELAY, DEFAULT_STANDBY_DELAY);
    }

    public static int getResetTimeDelay() {
        return getInt(KEY_RESET_DELAY, DEFAULT_RESET_DELAY);
    }

    public static int getRebootDuration() {
        return getInt(KEY_REBOOT_DURATION, DEFAULT_REBOOT_DURATION);
    }

    /**
     * An instance method, though it writes the same shared property through the static set, so
     * Disable blocks it too.
     */
    public void setMcuVersion(String version) {
        set(KEY_MCU_VERSION, version);
    }
}
