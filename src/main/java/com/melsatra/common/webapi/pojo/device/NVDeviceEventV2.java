/*
 * Event record of the V2 events reply. It gives the ids, the owning alarm, the time, the type
 * ordinal, and a bucket with its keys.
 */
package com.melsatra.common.webapi.pojo.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVDeviceEventV2 {

    @JsonProperty("eventID")
    public long eventID;

    @JsonProperty("deviceID")
    public long deviceID;

    /** the alarm the event belongs to (yyyyMMddHHmmss), 0 = none */
    @JsonProperty("alarmID")
    public long alarmID;

    @JsonProperty("time")
    public long time;

    /** NVDeviceEventType ordinal */
    @JsonProperty("type")
    public int type;

    @JsonProperty("bucket")
    public String bucket;

    /**
     * Null when the reply has no keys.
     */
    @JsonProperty("keys")
    public String[] keys;
}
