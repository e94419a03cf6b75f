/*
 * JSON body that removes one device, found by its id.
 */
package com.melsatra.common.webapi.api.pojo.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NVRestAPIRemoveDeviceRequest {

    @JsonProperty("deviceID")
    public long deviceID;

    public NVRestAPIRemoveDeviceRequest() {
    }

    public NVRestAPIRemoveDeviceRequest(long deviceID) {
        this.deviceID = deviceID;
    }
}
