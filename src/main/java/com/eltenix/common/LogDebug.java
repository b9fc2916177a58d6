/*
 * Four debug switches, each backed by one persist.eltenix.debug.* boolean system property that
 * counts as false when unset. Nothing is cached, so a change shows on the next call.
 */
package com.eltenix.common;

/**
 * Debug switches, read from system properties on every call so they can be turned on at run time.
 */
public class LogDebug {

    public static boolean IS_DEBUG_READ() {
        return SystemProperty.getBoolean("persist.eltenix.debug.read", false);
    }

    public static boolean IS_DEBUG_WRITE() {
        return SystemProperty.getBoolean("persist.eltenix.debug.write", false);
    }

    public static boolean IS_DEBUG_JAC_MSG() {
        return SystemProperty.getBoolean("persist.eltenix.debug.jacmsg", false);
    }

    public static boolean IS_DEBUG_PURE() {
        return SystemProperty.getBoolean("persist.eltenix.debug.pure", false);
    }
}
