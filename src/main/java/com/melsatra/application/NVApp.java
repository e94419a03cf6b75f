/*
 * Abstract Application base that sets the static app reference and then, in order, loads the
 * config, sets up the REST factory with a client key manager and endpoint, and sets up the camera
 * control factory on that key manager. It also provides two static thread pools, the switch
 * between user and look mode, and the wipe of stored login data.
 */
package com.melsatra.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.camera.NVCameraControlFactory;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.user.NVUserCredential;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVClientKeyManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 程序的入口继承的父类,需要使用子类来实现
 * 初始化了配置、客户端KEY的管理类、REST服务地址
 * 还初始化了摄像头控制工厂,用于与摄像头进行交互指令
 */

public abstract class NVApp  extends Application {
    public static NVApp app;
    /**
     * Cached pool created at class load that adds a thread whenever no idle one is free.
     * NetViewApp uses it for logout.
     */
    private static ExecutorService asynctaskThreadPool = Executors.newCachedThreadPool();

    public static ExecutorService getTaskThreadPool() {
        return asynctaskThreadPool;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 配置一些公用功能等
        app = this;

        // 关闭SSL的SNI扩展
        System.setProperty("jsse.enableSNIExtension", "false");

        // initial
        // 这里进行配置文件的加载
        NVAppConfig.init(app);

        // 初始化客户端KEY的管理类
        NVRestFactory.init(new NVClientKeyManager(app), NVAppConfig.UCID, NVBusinessUtilA.getUDID(app));
        // 设置REST服务地址
        NVRestFactory.setRestEndpoint(NVAppConfig.SERVICE_ADRESS);
        // 初始化摄像头控制,用于摄像头的交互指令
        NVCameraControlFactory.init(NVRestFactory.getKeyManager());

        // 这里用来判断是什么设备
        NVAppManager.getInstance().isPadOrPhone(app);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, in attachBaseContext, makes secondary dex classes loadable
        // before onCreate runs.
        MultiDex.install(this);
    }

    public NVUserCredential getUserCredential(){
        return NVRestFactory.getKeyManager().loadUserCredential();
    }

    public void openCrashLog(){
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
    }



    private static Object lock = new Object();
    private static ExecutorService pool;

    /**
     * Builds a fixed pool of four threads on the first call, under the lock. Later calls return
     * the same pool.
     */
    public static ExecutorService getPool() {
        synchronized (lock) {
            if (pool == null) {
                pool = Executors.newFixedThreadPool(4);
            }
        }
        return pool;
    }

    /**
     * User mode also saves the push user, while look mode calls isFirstLook with the given
     * context.
     */
    public void startAPP(boolean isHasUser,Context context){
        if(isHasUser){
            NVAppManager.getInstance().setAppMode(NVAppManager.KEY_MODE_USER,context);
            NVBusinessUtilA.savePNSUser(this);
        }else{
            NVAppManager.getInstance().setAppMode(NVAppManager.KEY_MODE_LOOK,context);
            NVAppManager.getInstance().isFirstLook(context);
        }
    }

    /**
     * Wipes everything the key manager stores, the push user and the AWS client data. NetViewApp's
     * logout task calls it only after the server step succeeded or was skipped.
     */
    public void cleanLocalDate(Activity mainActivity) {
        NVRestFactory.getKeyManager().wipeAll();
        NVBusinessUtilA.cleanPNSUser(mainActivity);

        AmazonClientManager clientManager = new AmazonClientManager(NVBusinessUtilA.getAWSCredentialSP(mainActivity));
        clientManager.wipe();

    }

}
