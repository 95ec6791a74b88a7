/*
 * Concrete application that returns MainActivity as the login activity, a product id and no
 * relogin handler, then after the base setup stores itself in mApp and requests the current
 * location on a new thread so onCreate does not wait for it.
 */
package com.vellenia.ledcontrol;

import android.app.Activity;

import com.vellenia.context.BaseApplication;
import com.vellenia.net.NetInterface;
import com.vellenia.net.util.LocationUtil;

public class App extends BaseApplication {

    public static App mApp;

    @Override
    public void onCreate() {
        super.onCreate();
        mApp = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationUtil.getCurrLocation();
            }
        }).start();
    }
    public static App getApp() {
        if (mApp == null) {
            mApp = new App();
        }
        return mApp;
    }


    @Override
    protected Class<? extends Activity> getLoginActivity() {
        return MainActivity.class;
    }

    @Override
    protected String getProductId() {
        return "YOUR_PRODUCT_ID";
    }

    @Override
    protected NetInterface.IRelogin getRelogin() {
        return null;
    }
}
