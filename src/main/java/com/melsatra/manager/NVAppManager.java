package com.melsatra.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.melsatra.application.NVApp;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import org.json.JSONObject;

/** 应用状态: 登录/游客模式(保存在 preferences), pad 或 phone, 当前设备和门铃, 键值存储 */
public class NVAppManager {
    public static final int KEY_MODE_USER = 1;
    public static final int KEY_MODE_LOOK = 2;
    private static final String PREFS = "nv_app_manager";
    private static NVAppManager instance;

    private boolean pad;
    private boolean padMode;
    private boolean showAds;
    private NVDeviceNode currentDeviceNode;
    private boolean currentIsMyDevice;
    private Object currentDoorBell;
    private final JSONObject kvdb = new JSONObject();

    public static synchronized NVAppManager getInstance() {
        if (instance == null) {
            instance = new NVAppManager();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        // a fragment's activity may already be gone when its callback asks
        return (context != null ? context : NVApp.app).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setAppMode(int mode, Context context) {
        prefs(context).edit().putInt("app_mode", mode).commit();
    }

    public boolean isLoginMode(Context context) {
        return prefs(context).getInt("app_mode", KEY_MODE_LOOK) == KEY_MODE_USER;
    }

    /** true the first time the app is used without an account */
    public boolean isFirstLook(Context context) {
        boolean first = prefs(context).getBoolean("first_look", true);
        if (first) {
            prefs(context).edit().putBoolean("first_look", false).commit();
        }
        return first;
    }

    /** a large screen is a pad */
    public boolean isPadOrPhone(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        pad = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        return pad;
    }

    /** forces the pad layout on a small screen too (false: the screen decides) */
    public void setPadMode(boolean pad) {
        padMode = pad;
    }

    public boolean isPad() {
        return pad || padMode;
    }

    public void setShowAds(boolean showAds) {
        this.showAds = showAds;
    }

    public NVDeviceNode getCurrentDeviceNode() {
        return currentDeviceNode;
    }

    public boolean isCurrentMyDevice() {
        return currentIsMyDevice;
    }

    public void setCurrentDeviceNode(NVDeviceNode node, boolean isMyDevice) {
        currentDeviceNode = node;
        currentIsMyDevice = isMyDevice;
    }

    public Object getCurrentDoorBell() {
        return currentDoorBell;
    }

    /** the door bell being called and its device; (null, null) ends the call */
    public void setCurrentDoorBellNode(NVDeviceNode node, Object bell) {
        currentDoorBell = bell;
        if (node != null) {
            setCurrentDeviceNode(node, true);
        }
    }

    public JSONObject getsKVDB() {
        return kvdb;
    }
}
