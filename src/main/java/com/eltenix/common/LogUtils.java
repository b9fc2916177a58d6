/*
 * Thin static wrappers over android.util.Log, one per level, that pass the tag and message through
 * unchanged.
 */
package com.eltenix.common;

import android.util.Log;

public class LogUtils {

    public static void LOGD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LOGI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void LOGW(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void LOGE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
