/*
 * Manages push notifications over Google Cloud Messaging and JPush. It registers push tokens with
 * the backend, sets JPush tags built from device serial numbers, turns incoming push payloads into
 * notification text, and records doorbell ring state for the ring call screen. Static fields hold
 * the shared state: the last ring event and device, the JPush tag result and its completion flag,
 * and the owner and shared tag sets whose union is sent to JPush. Incoming messages go from a
 * Bundle or JSON string through analyseJsonObj into parseNewFormatPushData, which filters by user,
 * formats the time and either starts the ring screen or shows a plain notification. Registration
 * runs in RepeatRegistPushTask, which uploads the GCM token, sets JPush tags, waits for the tag
 * callback and offers a retry dialog on failure.
 */
package com.melsatra.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.belvenix.cache.NVCacheConstants;
import com.belvenix.net.packet.app.CT2A_ALLOC_TRANSFER_V2_REQPKT;
import com.melsatra.NetViewActivity;
import com.melsatra.activity.ring.RingCallActivity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.melsatra.application.NVApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserPNSInfoV3Request;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteUserPNSInfoRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceSNSEndpointResponse;
import com.melsatra.common.webapi.pojo.NVPushPlatform;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventType;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.util.NVObjectMapperFactory;
import com.melsatra.fragment.FriendCamFragment;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVBellManager;
import com.melsatra.manager.NVDeviceNodeManager;
import com.melsatra.utils.NotificationUtils;
import com.qkeeper.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NVPushManager {

    private static String                        TAG                = "push";

    /**
     * Read by uploadGCMPns and bindGooglePush, and both skip the GCM upload when it is null or
     * empty.
     */
    public static String                         gcmToken;

    /**
     * Event and device of the last ring message, written by saveRingMessage and read through
     * getRingEventId and getRingDeviceId.
     */
    static Long                                  eventId            = 0L;

    static Long                                  deviceId           = 0L;

    /**
     * Event id of the previous ring message, used by saveRingMessage to tell a new event from a
     * repeated delivery of the same one.
     */
    static Long                                  lasetEventId       = 0L;

    /**
     * True when the latest ring message was a new event; exposed through isCalled().
     */
    static boolean                               isCalled           = false;

    public static Set<Long>                      deviceIdSet        = new HashSet<Long>();

    /**
     * Code from the last JPush setTags callback. Only 0 counts as success in doInBackground, so
     * the initial 1 reads as failure until a callback arrives.
     */
    private static int                           jpushSetTagResult  = 1;

    /**
     * Volatile so the write in the JPush tag callback is seen by the polling loop in
     * doInBackground, which runs on a pool thread.
     */
    static volatile boolean                      setJpushTagComplete     = false;

    /**
     * When this is null, bindJpush sets the literal "jpush" before uploading.
     */
    public static String                         jpushToken;

    /**
     * Tags for owned devices and for shared devices, kept apart so that refreshing one category in
     * getDeviceTags keeps the other's tags in the union sent to JPush.
     */
    static Set<String>                           owerDeviceSet           = new HashSet<String>();

    static Set<String>                           shareDeviceSet          = new HashSet<String>();

    /**
     * Instance accessor for the static result, so any instance sees the same value.
     */
    public int getJpushSetTagResult(){
        return jpushSetTagResult;
    }

    public static Long getRingEventId() {
        return eventId;
    }

    /**
     * Compares ids by longValue rather than by Long reference. Example: the first call with event
     * 5 sets isCalled true, and a second call with 5 sets it false. Because lasetEventId starts at
     * 0, an event id of 0 on the very first call also yields false. The event and device are
     * stored in every case.
     */
    public static void saveRingMessage(Long newEventId, Long newDeviceId) {
        eventId = newEventId;
        deviceId = newDeviceId;
        if (lasetEventId.longValue() != newEventId.longValue()) {
            lasetEventId = newEventId;
            isCalled = true;
        } else {
            isCalled = false;
        }
    }

    /**
     * Used by the new payload format, which carries no event id, so it always marks a call and
     * leaves eventId and lasetEventId untouched.
     */
    public static void saveRingMessage(long recvDeviceId){
        deviceId = recvDeviceId;
        isCalled = true;
    }

    public static boolean isCalled() {
        return isCalled;
    }

    public static Long getRingDeviceId() {
        return deviceId;
    }

    public static void jpushOnPause(Context context) {
        JPushInterface.onPause(context);
    }

    public static void jpushOnResume(Context context) {
        JPushInterface.onResume(context);
    }

    /**
     * JPush is resumed whether or not Play services are usable, so JPush still works on devices
     * without them.
     */
    public static void startPush(Context activity) {
        // Check type of Google Play service.
        if (checkPlayServices(activity)) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(activity, RegistrationIntentService.class);
            activity.startService(intent);
        }
        JPushInterface.resumePush(activity);
    }

    /**
     * Any result other than SUCCESS returns false, recoverable or not. Only unrecoverable codes
     * are logged, and no resolution dialog is shown.
     */
    public static boolean checkPlayServices(Context activity) {
        boolean checkResult = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.i(TAG, "This device is not supported.");
            }
            checkResult = false;
        }
        return checkResult;
    }

    /**
     * A null list cancels every notification of the app, while an empty list cancels none.
     */
    public static void dissmissNotification(List<Integer> ids, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (ids == null) {
            notificationManager.cancelAll();
        } else {
            for (Integer id : ids) {
                notificationManager.cancel(id);
            }
        }
    }

    /**
     * The activity is started from the application context, which is not an Activity, so
     * FLAG_ACTIVITY_NEW_TASK is required.
     */
    public static void startAppActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), NetViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }

    /**
     * Clearing sentTokenToServer makes the next bindGooglePush start RegistrationIntentService
     * again instead of re-uploading the cached token. The PushUtils bind flag is reset and JPush
     * is resumed as well.
     */
    public static void needBindAgain(Activity activity) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        if (sharedPreferences != null) {
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        PushUtils.setBaiduBind(activity, false);
        JPushInterface.resumePush(activity);
    }

    /**
     * Does nothing when the bell JSON is null or empty, but the node JSON is parsed without that
     * check. The current doorbell node is set only after both reads succeed, so a parse error
     * leaves the previous one in place.
     */
    private static void saveBellInfo(String bellJsonObj, String nodeJsonObj) {

        if (bellJsonObj != null && !bellJsonObj.isEmpty()) {
            NVDeviceEvent.ParamDoorBellV2 bell = null;
            NVDeviceNode node = null;
            try {
                bell = NVObjectMapperFactory.getObjectMapper().readValue(bellJsonObj, NVDeviceEvent.ParamDoorBellV2.class);
                node = NVObjectMapperFactory.getObjectMapper().readValue(nodeJsonObj, NVDeviceNode.class);
                NVAppManager.getInstance().setCurrentDoorBellNode(node, bell);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Legacy flat Bundle format with the keys time, alert, collapse_key and, for doorbells, id,
     * deviceID, event and node. Returns "" for a null bundle. Otherwise it returns the generic
     * notice text, or the bell text for doorbell events.
     */
    public static String getNotificationMessage(Bundle dataObj, Context context) {
        String msg = "";
        Log.d(TAG, msg);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        if (dataObj != null) {
            String timeStr;
            // A numeric time is treated as epoch milliseconds and formatted in the device time
            // zone. Any other string, for example "abc", is shown as is.
            if (isValidLong(dataObj.getString("time"))) {
                Date date = new Date(Long.parseLong(dataObj.getString("time")));
                timeStr = sdf.format(date);
            } else {
                timeStr = dataObj.getString("time");

            }
            msg = String.format(context.getString(R.string.gcm_service_notice), dataObj.getString("alert"),
                    timeStr);
            // For doorbell events, ring state and bell info are stored before RingCallActivity is
            // started, and the generic message is then replaced by the bell string.
            if (dataObj.getString("collapse_key").equals(NVDeviceEventType.DOOR_BELL_V2.name())
                    || dataObj.getString("collapse_key").equals(NVDeviceEventType.DOOR_BELL.name())) {
                Log.w("bell", "collapse_key:" + dataObj.getString("collapse_key") + " EventId:" + dataObj.getString("id")
                        + " deviceID:" + dataObj.getString("deviceID"));
                saveRingMessage(Long.valueOf(Long.parseLong(dataObj.getString("id"))), Long.valueOf(Long.parseLong(dataObj.getString("deviceID"))));
                saveBellInfo(dataObj.getString("event"), dataObj.getString("node"));
                RingCallActivity.startRingCallActivity(context);
                msg = String.format(context.getString(R.string.str_bell), dataObj.getString("alert"),
                        timeStr);
            }
        }
        return msg;
    }

    /**
     * A Bundle that fails to convert yields null, which analyseJsonObj drops without doing
     * anything.
     */
    public static void getNotificationMessageV2(Bundle bundle, Context context) {
        analyseJsonObj(parseBundleToJsonObj(bundle), context);
    }

    /**
     * Values containing "{" are parsed as nested JSON objects and others are kept as strings.
     * Example: "{\"a\":1}" becomes an object, while "x{" throws, and any such JSONException
     * discards the whole result and returns null.
     */
    public static JSONObject parseBundleToJsonObj(Bundle bundle) {
        Set<String> keys = bundle.keySet();
        JSONObject jsonObject = new JSONObject();
        for (String key : keys) {
            String value = bundle.getString(key);
            try {
                if (value.contains("{")) {
                    JSONObject obj = new JSONObject(value);
                    jsonObject.put(key, obj);
                } else {
                    jsonObject.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                jsonObject = null;
                break;
            }
        }
        return jsonObject;
    }

    /**
     * Null and "" both make parseLong throw NumberFormatException and give false. "-5" gives true.
     */
    private static boolean isValidLong(String str) {
        boolean result = false;
        try {
            Long.parseLong(str);
            result = true;
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * Legacy JSON string format with collapse_key at the top level and the fields inside a nested
     * "data" object. Unlike the Bundle version, event and node are read only when "event" is
     * present. A missing key throws JSONException, which is caught, so the result is whatever msg
     * held by then: "" or the generic notice.
     */
    public static String getNotificationMessage(String jsonObjectMessage, Context context) {
        String msg = "";
        Log.d(TAG, msg);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        if (jsonObjectMessage != null) {
            try {
                JSONObject msgObj = new JSONObject(jsonObjectMessage);
                JSONObject dataObj = msgObj.getJSONObject("data");
                String timeStr;
                if (isValidLong(dataObj.getString("time"))) {
                    Date date = new Date(dataObj.getLong("time"));
                    timeStr = sdf.format(date);
                } else {
                    timeStr = dataObj.getString("time");

                }
                msg = String.format(context.getString(R.string.gcm_service_notice), dataObj.getString("alert"),
                        timeStr);
                if (msgObj.getString("collapse_key").equals(NVDeviceEventType.DOOR_BELL_V2.name())
                        || msgObj.getString("collapse_key").equals(NVDeviceEventType.DOOR_BELL.name())) {
                    Log.w("bell", "collapse_key:" + msgObj.getString("collapse_key") + " EventId:" + dataObj.getLong("id")
                            + " deviceID:" + dataObj.getLong("deviceID"));
                    saveRingMessage(Long.valueOf(dataObj.getLong("id")), Long.valueOf(dataObj.getLong("deviceID")));
                    if (dataObj.has("event")) {
                        saveBellInfo(dataObj.getString("event"), dataObj.getString("node"));
                    }
                    RingCallActivity.startRingCallActivity(context);
                    msg = String.format(context.getString(R.string.str_bell), dataObj.getString("alert"),
                            timeStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return msg;
    }

    /**
     * True when the device id appears in either the cloud node list or the shared node list.
     */
    public static boolean isMyMsg(long deviceIdInMsg) {
        List<NVDeviceNode> myDeviceList = NVDeviceNodeManager.getCloudNodeList();
        List<NVDeviceNode> sharedDeviceList = FriendCamFragment.getSharedNodeList();
        return NVDeviceNodeManager.hasNodeOfDeviceId(deviceIdInMsg, myDeviceList)
                || NVDeviceNodeManager.hasNodeOfDeviceId(deviceIdInMsg, sharedDeviceList);
    }

    /**
     * A null string is ignored, and malformed JSON is logged and the message dropped.
     */
    public static void getNotificationMessageV2(String jsonObjectMessage, Context context) {

        if (jsonObjectMessage != null) {
            try {
                JSONObject msgObj = new JSONObject(jsonObjectMessage);
                analyseJsonObj(msgObj, context);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entry point for both Bundle and string messages. A JSONException from a missing field stops
     * processing, so no notification is shown.
     */
    public static void analyseJsonObj(JSONObject msgObj, Context context) {
        if (msgObj == null) {
            return;
        }
        try {
            parseNewFormatPushData(msgObj, context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * userIDs is a dash-separated list compared against the current uid as whole entries. Example:
     * "12-34" matches uid 34 but not uid 3. A message without userIDs, or one that fails to read,
     * counts as ours.
     */
    public static boolean isMyMsg(JSONObject msgObj) {
        try {
            if (msgObj.has("userIDs")) {
                List<String> userIds = Arrays.asList(msgObj.getString("userIDs").split("-"));
                return userIds.contains(Long.toString(NetViewApp.getUid()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The numeric type is compared with NVDeviceEventType ordinals, so it depends on that enum's
     * declaration order. Doorbells show a notification that is not cleared and pass its id to
     * RingCallActivity. Other events show one with clearNotification true.
     */
    public static void parseNewFormatPushData(JSONObject msgObj, Context context) throws JSONException {
        if (!isMyMsg(msgObj)) {
            return;
        }
        // A missing "time" key throws here, before any notification is shown.
        String timeStr = getTimeString(msgObj);
        String content;
        int type = msgObj.getInt("type");
        if (type == NVDeviceEventType.DOOR_BELL_V2.ordinal() || type == NVDeviceEventType.DOOR_BELL.ordinal()) {

            saveBellInfoFromJson(msgObj);
            content = String.format(context.getString(R.string.str_bell),
                    msgObj.getString("deviceName"), timeStr);
            int id = showPushNotification(content, context, false);
            RingCallActivity.startRingCallActivity(context, msgObj.getString("deviceName"), timeStr, id);
        } else {
            content = String.format(context.getString(R.string.gcm_service_notice),
                    msgObj.getString("deviceName"),
                    timeStr);
            showPushNotification(content, context, true);
        }

    }

    /**
     * The device is looked up only in the shared node list. The bell may be null when the message
     * has no audio ticket. The image URL and owner id are stored per device id in NVBellManager.
     */
    public static void saveBellInfoFromJson(JSONObject msgObj) throws JSONException {
        NVDeviceEvent.ParamDoorBellV2 bell = createBellObj(msgObj);
        NVAppManager.getInstance().setCurrentDoorBellNode(NVDeviceNodeManager.getNVDevice
                (Long.valueOf(msgObj.getLong("deviceID")), FriendCamFragment.getSharedNodeList()), bell);
        // Uses the overload without an event id, so every new-format ring sets isCalled true.
        saveRingMessage(msgObj.getLong("deviceID"));
        NVBellManager.setCurrentImageUrl(msgObj.getLong("deviceID"), msgObj.getString("imageUrl"));
        NVBellManager.setCurrentImageUserId(msgObj.getLong("deviceID"), msgObj.getLong("ownerID"));
    }

    /**
     * Ticket fields may sit in a nested authInfo object or at the top level, and the nested one
     * wins when it has audioTicketUID. Returns null when neither has one. Otherwise the list holds
     * exactly two entries, audio then video, typed by TRANS_MODE ordinals.
     */
    public static NVDeviceEvent.ParamDoorBellV2 createBellObj(JSONObject jsonObj) throws JSONException {
        JSONObject authInfo;
        if (jsonObj.has("authInfo") && jsonObj.getJSONObject("authInfo").has("audioTicketUID")) {
            authInfo = jsonObj.getJSONObject("authInfo");
        } else if (jsonObj.has("audioTicketUID")) {
            authInfo = jsonObj;
        } else {
            return null;
        }


        NVDeviceEvent.ParamDoorBellV2 bell = new NVDeviceEvent.ParamDoorBellV2();
        bell.list = new ArrayList<NVDeviceEvent.ParamDoorBell>();
        bell.list.add(createParamDoorBellObj(authInfo, "audioTicketUID", CT2A_ALLOC_TRANSFER_V2_REQPKT.TRANS_MODE.AUDIO.ordinal()));
        bell.list.add(createParamDoorBellObj(authInfo, "videoTicketUID", CT2A_ALLOC_TRANSFER_V2_REQPKT.TRANS_MODE.VIDEO.ordinal()));
        bell.callType = 1;
        return bell;
    }

    /**
     * Fields are assigned in order and a JSONException stops at the first missing key. Example:
     * with no port, ticket and addr are set but type keeps its default. The object is returned
     * even when partly filled and is never null.
     */
    public static NVDeviceEvent.ParamDoorBell createParamDoorBellObj(JSONObject authInfo, String ticketStr, int type) {
        NVDeviceEvent.ParamDoorBell info = new NVDeviceEvent.ParamDoorBell();
        try {
            info.ticket = authInfo.getString(ticketStr);
            info.addr = authInfo.getString("addr");
            info.port = authInfo.getInt("port");
            info.type = type;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Throwing counterpart of the legacy string parser: it takes the already parsed message and
     * lets JSONException reach the caller.
     */
    public static String parseOldFormatPushData(JSONObject msgObj, Context context) throws JSONException {

        String content;
        JSONObject dataObj = msgObj.getJSONObject("data");
        String timeStr = getTimeString(dataObj);
        if (msgObj.getString("collapse_key").equals(NVDeviceEventType.DOOR_BELL_V2.name())
                || msgObj.getString("collapse_key").equals(NVDeviceEventType.DOOR_BELL.name())) {
            Log.w("bell", "collapse_key:" + msgObj.getString("collapse_key") + " EventId:" + dataObj.getLong("id")
                    + " deviceID:" + dataObj.getLong("deviceID"));
            saveRingMessage(Long.valueOf(dataObj.getLong("id")), Long.valueOf(dataObj.getLong("deviceID")));
            if (dataObj.has("event")) {
                saveBellInfo(dataObj.getString("event"), dataObj.getString("node"));
            }
            RingCallActivity.startRingCallActivity(context);
            content = String.format(context.getString(R.string.str_bell), dataObj.getString("alert"),
                    timeStr);
        } else {
            content = String.format(context.getString(R.string.gcm_service_notice),
                    dataObj.getString("alert"),
                    timeStr);
        }
        return content;
    }

    /**
     * Shared by both formats. A numeric time string is read as epoch milliseconds and formatted as
     * yyyy-MM-dd HH:mm:ss in the device zone. Any other value is returned unchanged.
     */
    public static String getTimeString(JSONObject dataObj) throws JSONException {
        String timeStr;
        if (isValidLong(dataObj.getString("time"))) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getDefault());
            Date date = new Date(dataObj.getLong("time"));
            timeStr = sdf.format(date);
        } else {
            timeStr = dataObj.getString("time");

        }
        return timeStr;
    }

    /**
     * Returns the notification id from NotificationUtils, which the doorbell path passes on to
     * RingCallActivity.
     */
    public static int showPushNotification(String message, Context context, boolean clearNotification) {
        return NotificationUtils.showNotification(message, context, clearNotification);
    }


    /**
     * times counts every attempt including this one. Example: 3 runs with repeatTimes 2, a failed
     * OK reruns with 2 (repeatTimes 1), then with 1 (repeatTimes 0). After that the dialog still
     * appears, but OK starts nothing, so there are three attempts in all.
     */
    public static void runRepeatRegisterPushTask(int times, List<NVDeviceNode> nodeList, boolean isMyDevice, Activity activity) {
        RepeatRegistPushTask repeatRegistPushTask = new RepeatRegistPushTask();
        repeatRegistPushTask.setNeccessaryData(nodeList, isMyDevice, activity);
        repeatRegistPushTask.executeOnExecutor(NVApp.getTaskThreadPool(), times);
    }

    /**
     * Registers both push channels in the background and reports success if either one succeeds.
     * setNeccessaryData must be called before execute, or the task works on null fields.
     */
    static class RepeatRegistPushTask extends AsyncTask<Integer, Void, Boolean> {


        /**
         * Remaining retries, computed in doInBackground and read by the dialog listener built in
         * onPostExecute.
         */
        int repeatTimes;
        List<NVDeviceNode> mNodeList;
        boolean mIsMyDevice;
        Activity mActivity;

        public void setNeccessaryData(List<NVDeviceNode> nodeList, boolean isMyDevice, Activity activity) {
            this.mIsMyDevice = isMyDevice;
            this.mNodeList = nodeList;
            this.mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Reset on the UI thread before the background work starts, so a true left by an
            // earlier tag call cannot end the wait at once.
            setJpushTagComplete = false;
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean registerPushSuccess = false;
            repeatTimes = params[0] - 1;
            // The GCM upload is a blocking network call done before the tags are set.
            boolean uploadGcmResult = uploadGCMPns(mActivity);
            setJpushTag(mNodeList, mIsMyDevice, mActivity);
            // Wait until the JPush tag callback has reported a result.
            while (!setJpushTagComplete){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Either channel is enough: a GCM upload that returned true, or a JPush tag result of
            // 0.
            if (uploadGcmResult || jpushSetTagResult == 0) {
                registerPushSuccess = true;
            }
            return registerPushSuccess;
        }

        @Override
        protected void onPostExecute(Boolean registerPushSuccess) {
            // A failure dialog is shown after each failed attempt, and tapping OK retries only
            // while repeatTimes is above 0.
            if (!registerPushSuccess) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (repeatTimes > 0) {
                            runRepeatRegisterPushTask(repeatTimes, mNodeList, mIsMyDevice, mActivity);
                        }
                    }
                };
                showRegisterPushFailDialog(mActivity, onClickListener);
            }
            super.onPostExecute(registerPushSuccess);
        }
    }


    private static void showRegisterPushFailDialog(Activity activity, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.regist_push_fail_dialog_content))
                .setPositiveButton(R.string.util_err_alert_button_ok_str, onClickListener).create().show();
    }


    /**
     * Without a non-empty token or a stored user credential, it returns false and makes no network
     * call.
     */
    private static boolean uploadGCMPns(Context context) {
        if (gcmToken != null
                && !gcmToken.isEmpty() && NVRestFactory.getKeyManager().loadUserCredential() != null) {
            return uploadUserPNSInfo(gcmToken, context, NVPushPlatform.GCM);
        }
        return false;
    }

    /**
     * isMyDevice chooses which tag category the list replaces; the other category is kept.
     */
    private static void setJpushTag(List<NVDeviceNode> nodeList, boolean isMyDevice, Activity context) {
        bindDeviceToJpush(nodeList, context, isMyDevice);
    }

    /**
     * Only runs in login mode. It rebinds GCM and JPush and restarts any guard service that is not
     * running.
     */
    public static void repeatPushBind(Context activity) {
        if (NVAppManager.getInstance().isLoginMode(activity)) {
            bindGooglePush(activity);
            bindJpush(activity);
            repeatGuardService(activity);
        }

    }

    /**
     * If the token has not been marked as sent, it starts the registration service. Otherwise it
     * re-uploads the cached token in the background. When neither applies, it does nothing.
     */
    public static void bindGooglePush(Context context) {
        // Check type of Google Play service.
        if (checkPlayServices(context)) {
            if (!PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean("sentTokenToServer", false)) {
                Intent intent = new Intent(context, RegistrationIntentService.class);
                context.startService(intent);
            } else if (gcmToken != null && !gcmToken.isEmpty()) {
                asyncUploadUserPNSInfo(gcmToken, context, NVPushPlatform.GCM);
            }
        }
    }

    /**
     * Initializes JPush when it is not bound. If push is stopped, it only resumes it, and the
     * token is uploaded only when push is already running.
     */
    public static void bindJpush(Context context) {
        if (!PushUtils.jpushIsBind(context.getApplicationContext())) {
            initJPush(context);
        }
        if (JPushInterface.isPushStopped(context)) {
            JPushInterface.resumePush(context);
        } else {
            if (jpushToken == null) {
                jpushToken = "jpush";
            }
            asyncUploadUserPNSInfo(jpushToken, context, NVPushPlatform.JPUSH);
        }
    }

    /**
     * Push is resumed first so the tag call is made with JPush running.
     */
    public static void bindDeviceToJpush(List<NVDeviceNode> list, Activity activity, boolean isMyDevice) {
        if (JPushInterface.isPushStopped(activity)) {
            JPushInterface.resumePush(activity);
        }
        setTags(activity, getDeviceTags(list, isMyDevice));
    }

    /**
     * A null list is treated as empty, which clears that category. Example: owner tags {A,B} and
     * shared {C}. A call with isMyDevice false and one device D gives shared {D} and returns
     * {A,B,D}.
     */
    private static Set<String> getDeviceTags(List<NVDeviceNode> list, boolean isMyDevice) {
        List<NVDeviceNode> deviceList;
        if (list == null) {
            deviceList = new ArrayList<NVDeviceNode>();
        } else {
            deviceList = list;
        }
        Set<String> deviceTagsSet = new HashSet<String>();
        if (isMyDevice) {
            owerDeviceSet.clear();
            owerDeviceSet.addAll(getTagsSetFromDeviceList(deviceList));
        } else {
            shareDeviceSet.clear();
            shareDeviceSet.addAll(getTagsSetFromDeviceList(deviceList));
        }
        deviceTagsSet.addAll(owerDeviceSet);
        deviceTagsSet.addAll(shareDeviceSet);
        return deviceTagsSet;
    }

    private static Set<String> getTagsSetFromDeviceList(List<NVDeviceNode> deviceList) {
        Set<String> tagsSet = new HashSet<String>();
        for (NVDeviceNode node : deviceList) {
            // Tags come from serial numbers through makeJPushV5Tag, and equal tags collapse in the
            // set.
            tagsSet.add(NVCacheConstants.makeJPushV5Tag(node.serialNumber));
        }
        return tagsSet;
    }

    /**
     * The full tag set is sent each time. The callback stores the result code before setting the
     * completion flag, so the polling loop sees the code once it sees the flag.
     */
    private static void setTags(Context context, Set<String> tagsToSet) {
        JPushInterface.setTags(context, tagsToSet, new TagAliasCallback() {
            @Override
            public void gotResult(int code, String alias, Set<String> tags) {
                jpushSetTagResult = code;
                Log.d(TAG, "jpush result:" + code);
                setJpushTagComplete = true;
            }
        });
    }

    /**
     * Sends an empty tag set and leaves the local owner and shared sets unchanged, so a later
     * getDeviceTags still includes their tags.
     */
    public static void cleanJpushTag(Context context) {
        setTags(context, new HashSet<String>());
    }

    /**
     * The V3, V4 and V5 deletes send the same request body. Each runs on the caller's thread and
     * throws NVAPIException on failure.
     */
    public static void sendDeleteUserPNSInfoRequestV3(Context activity) throws NVAPIException {
        NVRestFactory.getRestClient().deleteUserPNSInfoV3(createDeleteUserPNSInfoRequest(activity));
    }
    /**
     * Uses V5, the same version that uploadUserPNSInfo registers with through createUserPNSInfoV5.
     */
    public static void deleteCurrentVersionPNSInfo(Context activity) throws NVAPIException {
        sendDeleteUserPNSInfoRequestV5(activity);
    }
    public static void sendDeleteUserPNSInfoRequestV4(Context activity) throws NVAPIException {
        NVRestFactory.getRestClient().deleteUserPNSInfoV4(createDeleteUserPNSInfoRequest(activity));
    }

    public static void sendDeleteUserPNSInfoRequestV5(Context activity) throws NVAPIException {
        NVRestFactory.getRestClient().deleteUserPNSInfoV5(createDeleteUserPNSInfoRequest(activity));
    }

    /**
     * The request carries only this device's UDID.
     */
    public static NVRestAPIDeleteUserPNSInfoRequest createDeleteUserPNSInfoRequest(Context context) {
        NVRestAPIDeleteUserPNSInfoRequest request = new NVRestAPIDeleteUserPNSInfoRequest();
        request.udid = NVBusinessUtilA.getUDID(context);
        return request;
    }

    /**
     * Runs the V3 delete on a new thread, and any API failure is only logged.
     */
    public static void ayncSendDeleteUserPNSInfoRequestV3(final Context activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendDeleteUserPNSInfoRequestV3(activity);
                } catch (NVAPIException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Each guard service is looked up by its process name and started only when that process is
     * not running.
     */
    public static void repeatGuardService(Context context) {
        String process_Name1 = GuardPushService1.getName(context);
        boolean isRun1 = PushUtils.isProessRunning(context, process_Name1);
        if (!isRun1) {
            Intent i1 = new Intent(context, GuardPushService1.class);
            context.startService(i1);
        }

        String process_Name2 = GuardPushService2.getName(context);
        boolean isRun2 = PushUtils.isProessRunning(context, process_Name2);
        if (!isRun2) {
            Intent i1 = new Intent(context, GuardPushService2.class);
            context.startService(i1);
        }

    }

    public static void initJPush(Context context) {
        JPushInterface.setDebugMode(false);
        JPushInterface.init(context);
    }


    /**
     * A stored ARN is looked up and saved back only for BAIDU and GCM, so JPUSH requests carry a
     * null arn. Blocking network call. It returns false only on NVAPIException, and a response
     * without an arn still counts as success.
     */
    public static boolean uploadUserPNSInfo(String regID, Context context, NVPushPlatform platform) {
        String arn = null;
        if (platform.ordinal() == NVPushPlatform.BAIDU.ordinal()) {
            arn = PushUtils.getArn(NVPushPlatform.BAIDU.name(), context);
        } else if (platform.ordinal() == NVPushPlatform.GCM.ordinal()) {
            arn = PushUtils.getArn(NVPushPlatform.GCM.name(), context);
        }
        NVRestAPICreateUserPNSInfoV3Request request = new NVRestAPICreateUserPNSInfoV3Request();
        request.udid = NVBusinessUtilA.getUDID(context);
        request.locale = NVBusinessUtilA.getLocale(context);
        request.token = regID;
        request.platform = platform;
        request.arn = arn;
        boolean result = true;
        try {
            NVRestAPIGetDeviceSNSEndpointResponse res = NVRestFactory.getRestClient().createUserPNSInfoV5(request);
            if (res.arn != null) {
                if (platform.ordinal() == NVPushPlatform.BAIDU.ordinal()) {
                    PushUtils.saveArn(NVPushPlatform.BAIDU.name(), res.arn, context);
                } else if (platform.ordinal() == NVPushPlatform.GCM.ordinal()) {
                    PushUtils.saveArn(NVPushPlatform.GCM.name(), res.arn, context);
                }
            }
        } catch (NVAPIException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Push is stopped and then the JPush tags are cleared, which also sets the completion flag
     * through the tag callback.
     */
    public static void stopPush(Context context) {
        JPushInterface.stopPush(context);
        cleanJpushTag(context);
    }

    /**
     * Skipped without a stored user credential. The upload result is discarded.
     */
    public static void asyncUploadUserPNSInfo(final String token, final Context context, final NVPushPlatform platform) {
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (NVRestFactory.getKeyManager().loadUserCredential() != null) {
                            NVPushManager.uploadUserPNSInfo(token, context, platform);
                        }
                    }
                }

        ).start();
    }


}
