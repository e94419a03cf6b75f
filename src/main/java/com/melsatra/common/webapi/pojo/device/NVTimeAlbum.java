package com.melsatra.common.webapi.pojo.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVTimeAlbum {

    @JsonProperty("deviceID")
    public long deviceID;

    @JsonProperty("time")
    public long time;

    /** the day, as the ms of its 12:00 UTC (any time zone shows the same date) */
    @JsonProperty("date")
    public long date;

    /** NVDeviceEventType ordinal */
    @JsonProperty("type")
    public int type;

    @JsonProperty("bucket")
    public String bucket;

    @JsonProperty("keys")
    public String[] keys;
}
