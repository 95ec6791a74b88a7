/*
 * Base application that, on creation, configures the network layer with values each subclass
 * supplies: product id, login activity class, relogin handler and optional WeChat credentials. It
 * also installs the crash handler and starts the local usage-log store. It counts activities that
 * have been created but not yet destroyed, and when that count falls to zero it submits a usage
 * log, unless the last destroyed activity is the network layer's login activity class. Subclasses
 * must implement the three abstract getters; the WeChat getters default to null.
 */
package com.vellenia.context;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.vellenia.net.NetInterface;
import com.vellenia.net.util.CrashHandler;
import com.vellenia.net.util.UseLogUtil;

public abstract class BaseApplication extends Application {
    /**
     * 当前存活的activity数量
     */
    private int activityCount = 0;

    /**
     * Shared static handler, replaced each time an instance is constructed; a no-argument Handler
     * binds to the looper of the constructing thread.
     */
    public static Handler handler;

    public BaseApplication() {
        handler = new Handler();
        Log.v("DESC", "需要实现一下三个方法：\n" +
                "getLoginActivity() 提供登录界面Class \n" +
                "getProductId() 提供crm后台的产品id \n" +
                "getRelogin() 重新登录需要做的事情 \n" +
                "需要在获取到定位权限后调用LocationUtil.getCurrLocation();否则第一次提交日志可能没有位置信息");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetInterface.init(this, getProductId(), getLoginActivity(), getRelogin());
        NetInterface.setWeChat(getWXAppId(),getWXAppSecret());
        // Registered in onCreate, before any activity exists, so activityCount starts from zero
        // and matches the live activities.
        initActivityLifecycleCallbacks();
        UseLogUtil.addUserLogLocalStore();
        CrashHandler.getInstance().init(getApplicationContext());
    }

    /**
     * 初始化activity生命周期监听
     */
    private void initActivityLifecycleCallbacks() {
        //提交日志
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityCount--;
                Log.d("BaseApplication", "onActivityDestroyed activityCount:" + activityCount);
                // Zero means no created activity remains. Example: two activities created and then
                // finished give 2, 1, 0, and only the final destroy reaches here. If that last one
                // is the login activity no log is sent, while with no login class set any last
                // destroy sends it.
                if (activityCount == 0) {
                    if(NetInterface.getLoginActityClazz()!=null) {
                        if(NetInterface.getLoginActityClazz()!=activity.getClass()) {
                            Log.w("BaseApplication", "onActivityDestroyed activityCount==0 且不是登录页面，提交日志");
                            UseLogUtil.addUseLog();
                        }
                    }else{
                        Log.w("BaseApplication", "onActivityDestroyed activityCount==0 没有登录页面，提交日志");
                        UseLogUtil.addUseLog();
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityCount++;
            }
        });
    }

    /**
     * 登录界面
     * @return
     */
    protected abstract Class<? extends Activity> getLoginActivity();

    /**
     * 提供crm后台的产品id
     * @return
     */
    protected abstract String getProductId();

    /**
     * 重新登录需要做的事情
     * @return
     */
    protected abstract NetInterface.IRelogin getRelogin();

    /**
     * 微信APPID，便于使用微信登录需要
     * @return
     */
    protected String getWXAppId() {
        // Null by default; subclasses override this and getWXAppSecret to pass WeChat credentials
        // to NetInterface.setWeChat in onCreate.
        return null;
    }

    /**
     * 微信AppSecret，便于使用微信登录需要
     * @return
     */
    protected String getWXAppSecret() {
        return null;
    }
}
