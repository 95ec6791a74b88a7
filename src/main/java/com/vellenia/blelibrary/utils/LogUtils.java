/*
 * Passes the tag and message straight to Android's debug log.
 */
package com.vellenia.blelibrary.utils;

import android.util.Log;

public class LogUtils {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
