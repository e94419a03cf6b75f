/*
 * Application subclass that adds app-wide state on top of NVApp: a held background video fragment,
 * a list of background activities to finish together, and the latest Wi-Fi QR code key pair in a
 * static JSON object. Logout runs LogoutTask on NVApp's shared cached pool. That task removes push
 * info on the server unless the logout follows a password change, then wipes credentials, push
 * bindings and static UI state on the main thread. startAppActivity sets the app mode and opens
 * the phone or pad main screen.
 */
package com.melsatra.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.melsatra.NetViewActivity;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.activity.account.Guide02Activity;
import com.melsatra.activity.video.PadVideoActivity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.android.common.NVUtils;
import com.melsatra.android.media.player.fragment.CamPlayFragment;
import com.melsatra.application.NVApp;
import com.melsatra.application.NVAppConfig;
import com.melsatra.application.NVAppListener;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.fragment.FriendCamFragment;
import com.melsatra.fragment.MyCamFragment;
import com.melsatra.manager.NVAlarmManager;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVTimeAlbumManager;
import com.melsatra.push.NVPushManager;
import com.melsatra.push.PushUtils;
import com.qkeeper.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//NetViewApp 是用来初始化环境和获取用户信息的

public class NetViewApp extends NVApp {

    /**
     * Replaced on every makeQrcodeMessage call. The getters below read whichever object was built
     * last, and before the first call it is an empty object.
     */
    static JSONObject qrcodMsg = new JSONObject();
    CamPlayFragment video;
    /**
     * Activities registered here are finished together by closeAllBackGroundActivity and are held
     * until that call clears the list.
     */
    List<Activity> list = new LinkedList<Activity>();
    public static NetViewApp nvApp;
    public boolean isSyncPhoneTime = false;

    public boolean isSyncPhoneTime() {
        return isSyncPhoneTime;
    }

    public void setSyncPhoneTime(boolean isSync) {
        this.isSyncPhoneTime = isSync;
    }

    @Override
    public void onCreate() {
        // Must stay first: NVApp.onCreate sets the static app, loads the config and sets up the
        // REST and camera factories that the steps below and getInstanc rely on.
        super.onCreate();
        openCrashLog();
        NetViewApp.nvApp = this;

        // 初始化极光推送
        NVPushManager.initJPush(this);

        NVAppManager.getInstance().setPadMode(false);
    }

    public void setBackgroundVideo(CamPlayFragment video) {
        this.video = video;
    }

    public void closeBackgroundVideo() {
        video = null;
    }

    public CamPlayFragment getBackgroundVideo() {

        return video;
    }

    /**
     * Casts NVApp.app, which NVApp.onCreate assigns, so this is null until the application has
     * been created.
     */
    public static NetViewApp getInstanc(){
        return (NetViewApp) app;
    }

    public void addBackGroundActivity(Activity activity) {
        if (activity != null)
            list.add(activity);
    }

    public void closeAllBackGroundActivity() {
        // Activities already finishing are skipped. The list is cleared afterwards either way, so
        // a second call does nothing.
        for (Activity activity : list) {
            if (activity != null && !activity.isFinishing())
                activity.finish();
        }
        list.clear();
    }

    public void logoutAPP(Activity mainActivity, NVAppListener listener, boolean afterPasswordChange){
        // Runs on NVApp's cached pool rather than AsyncTask's default serial executor, so it does
        // not wait behind other queued tasks.
        new LogoutTask(mainActivity,listener,afterPasswordChange).executeOnExecutor(NetViewApp.getTaskThreadPool());
    }

    /**
     * onPreExecute shows a cancelable spinner, doInBackground makes the server call, and
     * onPostExecute chooses cleanup or failure. Cancelling the dialog cancels the task, and
     * AsyncTask then skips onPostExecute, so nothing is wiped and no listener is called.
     */
    public class LogoutTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog pd = null;
        Activity mainActivity;
        NVAppListener listener;
        boolean mAfterPasswrodChange;

        public LogoutTask(Activity mainActivity, NVAppListener listener, boolean afterPasswordChange) {
            this.mainActivity = mainActivity;
            this.listener = listener;
            mAfterPasswrodChange = afterPasswordChange;
        }

        @Override
        protected void onPreExecute() {
            // No dialog is shown for a finishing activity, but the rest of the task still runs.
            if (!mainActivity.isFinishing()) {
                if (pd != null && pd.isShowing()) {
                    pd.cancel();
                    pd = null;
                }
                pd = new ProgressDialog(mainActivity);

                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setMessage(mainActivity.getString(R.string.more_exiting_str));
                pd.setCancelable(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LogoutTask.this.cancel(true);
                    }
                });
                pd.setCanceledOnTouchOutside(false);
                pd.show();
            }
            super.onPreExecute();
        }

        /**
         * A non-null value marks a failed server call. onPostExecute then reports failure and
         * leaves local data in place.
         */
        NVAPIException nVAPIException;
        @Override
        protected Void doInBackground(Void... params) {
            // After a password change the server call is skipped, so nVAPIException stays null and
            // onPostExecute always takes the cleanup path.
            if (!mAfterPasswrodChange) {
                try {
                    NVPushManager.deleteCurrentVersionPNSInfo(mainActivity);
                } catch (NVAPIException e) {
                    nVAPIException = e;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!mainActivity.isFinishing() && pd != null && pd.isShowing()) {
                pd.cancel();
                pd = null;
            }

            // On failure nothing local is cleaned: the stored login stays and only onUILogoutFail
            // is called.
            if (nVAPIException != null) {
                if (listener != null) {
                    listener.onUILogoutFail();
                }
            } else {
                // cleanup stuff
                cleanLocalDate(mainActivity);
                // Runs after cleanLocalDate (in NVApp) has wiped the stored credentials and push
                // user, and clears the UI and manager state held in statics.
                cleanUIData(mainActivity);

                // 退登出刷新
                NVPushManager.cleanJpushTag(mainActivity);

                // 登出成功
                if (listener != null) {
                    listener.onUILogoutComplete();
                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Resets static state so the next session starts fresh. It finishes the live main screen if
     * one is open, clears the JPush and Baidu bind flags, empties the alarm and time album
     * managers, drops the static node managers and sets both Guide02Activity first-time flags back
     * to true.
     */
    private static void cleanUIData(Activity activity) {
        // 关闭直播页面
        if (NetViewActivity.nvActivity!=null &&!NetViewActivity.nvActivity.isFinishing())
            NetViewActivity.nvActivity.finish();

        PushUtils.setJpushBind(activity,false);
        PushUtils.setBaiduBind(activity,false);
        NVAlarmManager.getNVAlarmManager().cleanAll();
        NVTimeAlbumManager.getAlbumManager().cleanTimeAlbum();

        FriendCamFragment.deviceNodeManager=null;
        MyCamFragment.nodeManager=null;
        Guide02Activity.isFirestLocal=true;
        Guide02Activity.isFirstAccount=true;
    }


    /**
     * Shared start path for logged-in and guest use. Push is started only when hasUser is true,
     * NVApp.startAPP sets user or look mode, and the main screen is PadVideoActivity in pad mode
     * and NetViewActivity otherwise.
     */
    public static void startAppActivity(boolean hasUser, Activity activity) {
        MyCamFragment.needRefresh = true;
        if (hasUser)
            NVPushManager.startPush(activity);
        app.startAPP(hasUser, activity);
        Intent intent = null;
        if(NVAppManager.getInstance().isPad()){

            intent = new Intent(activity, PadVideoActivity.class);
        }else {
            intent = new Intent(activity, NetViewActivity.class);
        }
        // The new-device dialog flag is false when launched from AccountActivity and true from any
        // other activity.
        intent.putExtra("show_new_device_dialog", (activity instanceof AccountActivity) ? false : true);
        activity.startActivity(intent);
    }

    /**
     * Returns 0 when no credential is stored. The credential is loaded twice, once for the check
     * and once for the read.
     */
    public static Long getUid() {
        Long uid = 0L;
        if (NVRestFactory.getKeyManager().loadUserCredential() != null) {
            uid = NVRestFactory.getKeyManager().loadUserCredential().userID;
        }
        return uid;
    }

    /**
     * Returns an empty name when no credential is stored.
     */
    public static String getUserName() {
        String uName = "";
        if (NVRestFactory.getKeyManager().loadUserCredential() != null) {
            uName = NVRestFactory.getKeyManager().loadUserCredential().username;
        }
        return uName;
    }

    /**
     * Adds the sizes NVUtils.getFolderSize reports for the cache, MP4 video and media library
     * folders.
     */
    public static double getAppCacheSize() {
        double cacheSize = 0;
        cacheSize = NVUtils.getFolderSize(new File(NVAppConfig.APP_CACHE_PATH)) +
                NVUtils.getFolderSize(new File(NVAppConfig.VIDEO_MP4_PATH)) +
                NVUtils.getFolderSize(new File(NVAppConfig.MEDIALIB_PATH));
        return cacheSize;
    }

    // 生成机器可以扫描的策请求使用
    public static String makeQrcodeMessage(String ssid, String pass) throws JSONException {
        // Each call builds a new key pair. keyid is the first two characters of the MD5 of the
        // current time in milliseconds as text, and keysecret is the first four characters of the
        // MD5 of keyid. The pair is stored here for the getters, and its JSON text is appended
        // after the Wi-Fi config message.
        qrcodMsg = new JSONObject();
        String create_time =""+System.currentTimeMillis();
        String keyid = NVBusinessUtilA.getMD5(""+create_time).substring(0, 2);
        String keysecret = NVBusinessUtilA.getMD5(keyid).substring(0, 4);

        qrcodMsg.put("keyid", keyid);
        qrcodMsg.put("keysecret", keysecret);

        return NVBusinessUtilA.getWiFiConfigMessage(ssid,pass) + qrcodMsg.toString();
    }

    public static String getQRCodeKeyID() throws JSONException {
        // Returns a fixed placeholder when no QR code message has been built yet.
        return qrcodMsg.has("keyid") ? qrcodMsg.getString("keyid") : "no key";
    }

    public static String getQRCodeKeysecret() throws JSONException {
        return qrcodMsg.has("keysecret") ? qrcodMsg.getString("keysecret") : "no keysecret";
    }

    /**
     * Returns the shared object itself, so callers see, and can change, the live key pair.
     */
    public static JSONObject getQRCodeJSONObjectt() throws JSONException {
        return qrcodMsg;
    }

}
