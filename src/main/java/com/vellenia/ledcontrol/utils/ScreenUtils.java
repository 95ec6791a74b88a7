/*
 * Reports screen size and converts between dp, sp and pixels. All values come from the system
 * DisplayMetrics, captured once when the class loads.
 */
package com.vellenia.ledcontrol.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

/**
 * 屏幕相关的工具类
 */

public class ScreenUtils {

	private static DisplayMetrics displayMetrics =
			Resources.getSystem().getDisplayMetrics();

	/**
	 * 获得屏幕宽度
	 */
	public static int getScreenWidth() {
		return displayMetrics.widthPixels;
	}

	/**
	 * 获得屏幕高度
	 */
	public static int getScreenHeight() {
		return displayMetrics.heightPixels;
	}

	/**
	 * 获得屏幕密度 比列
	 */
	public static float getDensity() {
		return displayMetrics.density;
	}

	/**
	 * 根据像素值获取dp值
	 * 1.dp与px的换算关系：dp = px/density;
	 */
	public static int px2dp(int px) {
		// Rounds to the nearest dp; at density 3.0, 46 px gives 15.33, which rounds to 15.
		return Math.round(px / getDensity());
	}

	/**
	 * 根据dp值，获得像素值
	 * 1.dp与px的换算关系：dp = px/density;
	 */
	public static  int dp2px(int dp){
		Log.e("TAG", "===dp2px: " + displayMetrics.widthPixels + " display: " +displayMetrics.density );
		return dp2px((float)dp);
	}

	/**
	 * 将dp值转换为px值
	 */
	public static int dp2px(float dp){
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			dp, displayMetrics);
		// The cast truncates rather than rounds; 1.5 dp at density 1.5 is 2.25, which becomes 2
		// px.
		return (int) px;
	}
	/**
	 * 将sp值转换为px值
	 */
	public static int sp2px(float sp){
		// Uses the scaled density, so the user's font size setting changes the result.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
			sp, displayMetrics);
		return (int) px;
	}
}
