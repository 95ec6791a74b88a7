/*
 * Converts dp to whole pixels, either by a given context's screen density or through ScreenUtils.
 */
package com.vellenia.ledcontrol.utils;

import android.content.Context;

/**
 * dp 与 px 换算
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dip2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 2.625 gives
        // 7.875 + 0.5, cast to 8.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(int dp) {
        return ScreenUtils.dp2px(dp);
    }
}
