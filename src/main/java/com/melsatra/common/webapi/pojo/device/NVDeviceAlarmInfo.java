package com.melsatra.common.webapi.pojo.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** the alarms of one device on one day, with the picture of the newest event */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NVDeviceAlarmInfo {

    @JsonProperty("cameraID")
    public long cameraID;

    /** the day, as the ms of its 12:00 UTC (any time zone shows the same date) */
    @JsonProperty("date")
    public long date;

    /** time of the newest event (ms) */
    @JsonProperty("time")
    public long time;

    /** NVDeviceEventType ordinal */
    @JsonProperty("type")
    public int type;

    @JsonProperty("bucket")
    public String bucket;

    @JsonProperty("keys")
    public String[] keys;

    /** number of alarms that day */
    @JsonProperty("count")
    public int count;
}
