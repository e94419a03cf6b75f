package com.melsatra.common.webapi.pojo.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** one alarm (a group of events) of a device */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NVDeviceAlarms {

    /** digits yyyyMMddHHmmss */
    @JsonProperty("alarmID")
    public long alarmID;

    @JsonProperty("cameraID")
    public long cameraID;

    /** number of events of the alarm */
    @JsonProperty("count")
    public int count;
}
