package com.melsatra.common.webapi.pojo.device;

/** the ordinals are the "type" ints of events, alarms, time albums and pushes */
public enum NVDeviceEventType {
    MOTION,
    NEW_MOTION,
    TIME_ALBUM,
    DOOR_BELL,
    DOOR_BELL_V2,
}
