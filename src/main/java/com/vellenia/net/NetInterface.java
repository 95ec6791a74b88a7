/*
 * A static holder that init fills and other classes read, including LocationUtil, UseLogUtil and
 * SharedPreferencesUtil through getContext and getProductId. Until init runs, every getter returns
 * null.
 */
package com.vellenia.net;

import android.app.Activity;
import android.content.Context;

/**
 * 网络模块入口：保存应用 Context、产品 id、登录页和重新登录回调。应用没有服务器地址，
 * 日志和定位都只保存在手机上。
 */
public class NetInterface {

    private static Context sContext;
    private static String sProductId;
    private static Class<? extends Activity> sLoginActivity;
    private static IRelogin sRelogin;
    private static String sWxAppId;
    private static String sWxAppSecret;

    /**
     * 重新登录需要做的事情
     */
    public interface IRelogin {
    }

    public static void init(Context context, String productId, Class<? extends Activity> loginActivity, IRelogin relogin) {
        // The application context is preferred, so the static field does not hold on to an
        // Activity. The passed context is used only when it has none.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sProductId = productId;
        sLoginActivity = loginActivity;
        sRelogin = relogin;
    }

    public static void setWeChat(String wxAppId, String wxAppSecret) {
        sWxAppId = wxAppId;
        sWxAppSecret = wxAppSecret;
    }

    /**
     * Returns the activity class given to init, or null before init.
     */
    public static Class<? extends Activity> getLoginActityClazz() {
        return sLoginActivity;
    }

    public static Context getContext() {
        return sContext;
    }

    public static String getProductId() {
        return sProductId;
    }
}
