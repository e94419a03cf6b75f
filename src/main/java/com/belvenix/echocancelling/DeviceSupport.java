/*
 * Holds this device's echo-cancelling parameters, a playback-to-recording delay in milliseconds
 * and a playback volume ratio, in two slots: one measured locally and one fetched from the cloud.
 * StoredParams turns both slots into one JSON object with optional "local" and "remote" entries,
 * and reads it back. getModel gives the manufacturer-plus-model string that the cloud keys the
 * parameters by.
 */
package com.belvenix.echocancelling;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本机的回音消除参数: 本地测得的和从云端取得的
 */
public class DeviceSupport {

    /** 播放到录音的延迟(毫秒)和播放音量比例 */
    public static class Param {
        public int delay;
        public float playbackRatio;

        public Param(int delay, float playbackRatio) {
            this.delay = delay;
            this.playbackRatio = playbackRatio;
        }

        static Param fromJson(JSONObject jo) {
            // A missing "delay" reads as 0 and a missing "playbackRatio" as 1, so a partial entry
            // still yields a Param.
            return jo == null ? null : new Param(jo.optInt("delay"), (float) jo.optDouble("playbackRatio", 1));
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("delay", delay).put("playbackRatio", playbackRatio);
        }
    }

    public static class StoredParams {
        public Param remoteParam;
        public Param localParam;

        /** null 或解析不了时返回 null */
        public static StoredParams fromJson(String json) {
            if (json == null || json.isEmpty())
                return null;
            try {
                JSONObject jo = new JSONObject(json);
                StoredParams sp = new StoredParams();
                sp.localParam = Param.fromJson(jo.optJSONObject("local"));
                sp.remoteParam = Param.fromJson(jo.optJSONObject("remote"));
                // An object with neither entry is treated like unparsable input, so callers get
                // null for "{}" as well as for bad JSON.
                return sp.localParam == null && sp.remoteParam == null ? null : sp;
            } catch (JSONException e) {
                return null;
            }
        }

        public String toJson() {
            try {
                JSONObject jo = new JSONObject();
                // Absent slots are left out rather than written as null, so fromJson reads them
                // back as null.
                if (localParam != null)
                    jo.put("local", localParam.toJson());
                if (remoteParam != null)
                    jo.put("remote", remoteParam.toJson());
                return jo.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** 云端按机型保存参数 */
    public static String getModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
