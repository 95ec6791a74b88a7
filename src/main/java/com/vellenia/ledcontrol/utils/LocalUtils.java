/*
 * Reports whether the configuration's locale language is "zh", whatever the region or script.
 */
package com.vellenia.ledcontrol.utils;

import android.content.Context;

import java.util.Locale;

public class LocalUtils {
    public static boolean isZH(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        if (language.equals("zh")) {
            return true;
        } else
            return false;
    }
}
