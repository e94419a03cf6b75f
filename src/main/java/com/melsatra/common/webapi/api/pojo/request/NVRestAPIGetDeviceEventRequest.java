/*
 * Request body naming one event of one device. Jackson writes the two ids as "deviceID" and
 * "eventID", and the no-argument constructor lets it build the object when reading.
 */
package com.melsatra.common.webapi.api.pojo.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NVRestAPIGetDeviceEventRequest {

    @JsonProperty("deviceID")
    public long deviceID;

    @JsonProperty("eventID")
    public long eventID;

    public NVRestAPIGetDeviceEventRequest() {
    }

    public NVRestAPIGetDeviceEventRequest(long deviceID, long eventID) {
        this.deviceID = deviceID;
        this.eventID = eventID;
    }
}
