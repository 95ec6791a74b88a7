/*
 * Reads the context from NetInterface and returns at once before init or without a location
 * permission. Among the enabled providers it finds the newest last-known fix and saves its
 * latitude and longitude as strings for UseLogUtil. No new location request is made.
 */
package com.vellenia.net.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.vellenia.ledcontrol.utils.SharedPreferencesHelper;
import com.vellenia.net.NetInterface;

/**
 * 取最近一次已知位置，保存给使用日志用。没有定位权限时什么也不做。
 */
public class LocationUtil {

    public static void getCurrLocation() {
        Context context = NetInterface.getContext();
        if (context == null) {
            return;
        }
        // Either fine or coarse permission is enough. The method returns only when both are
        // missing.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // getProviders(true) lists enabled providers only, and each may still have no cached
            // fix and return null.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // The newest fix by getTime wins. When times are equal, the provider listed first
                // is kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            // With no fix at all, the previously saved coordinates are left as they are.
            if (best != null) {
                SharedPreferencesHelper.saveLatitude(context, String.valueOf(best.getLatitude()));
                SharedPreferencesHelper.saveLongitude(context, String.valueOf(best.getLongitude()));
            }
        } catch (Exception e) {
            // Failures such as a missing location service are logged and otherwise ignored.
            Log.e("LocationUtil", "getCurrLocation: " + e);
        }
    }
}
