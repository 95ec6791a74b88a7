/*
 * Saves a string under a key in the private preferences file netConfig with apply, which writes
 * asynchronously; it reads its context from NetInterface, so init must come first.
 */
package com.vellenia.net.util;

import android.content.Context;

import com.vellenia.net.NetInterface;

/**
 * 网络模块的本地配置
 */
public class SharedPreferencesUtil {

    private static final String NAME = "netConfig";

    public static void putString(String key, String value) {
        NetInterface.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }
}
