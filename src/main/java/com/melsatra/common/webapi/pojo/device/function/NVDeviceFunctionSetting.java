/*
 * Groups a device's function settings (alarm hours, time album, local discovery, motion detection
 * and time zone) into one JSON object that Jackson maps by the property names given; unknown
 * properties are ignored. getDefault builds an instance in which none of the four nested settings
 * is null.
 */
package com.melsatra.common.webapi.pojo.device.function;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVDeviceFunctionSetting {

    @JsonProperty("alarmTime")
    public NVDeviceFunctionSettingAlarmTime alarmTimeSetting;

    @JsonProperty("timeAlbum")
    public NVDeviceFunctionSettingTimeAlbum timeAlbumSetting;

    @JsonProperty("local")
    public NVDeviceFunctionSettingLocal localSetting;

    @JsonProperty("motion")
    public NVDeviceFunctionSettingMotion motionSetting;

    /** the device's time zone, the hour offset com.melsatra.misc.TimeZone lists */
    @JsonProperty("timeZone")
    public int timeZone;

    /** alarms all day, a time album every thirty minutes, local discovery and motion detection on */
    public static NVDeviceFunctionSetting getDefault() {
        // Each nested object is created before its field is set; the alarm period stays null and
        // timeZone keeps 0.
        NVDeviceFunctionSetting s = new NVDeviceFunctionSetting();
        s.alarmTimeSetting = new NVDeviceFunctionSettingAlarmTime();
        s.alarmTimeSetting.mode = NVDeviceFunctionSettingAlarmTime.ALARM_TIME_MODE.ALL_DAY;
        s.timeAlbumSetting = new NVDeviceFunctionSettingTimeAlbum();
        s.timeAlbumSetting.mode = NVDeviceFunctionSettingTimeAlbum.TIME_ALBUM_MODE.THIRTY_MINS;
        s.localSetting = new NVDeviceFunctionSettingLocal();
        s.localSetting.discoveryOn = true;
        s.motionSetting = new NVDeviceFunctionSettingMotion();
        s.motionSetting.on = true;
        return s;
    }
}
