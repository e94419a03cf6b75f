/*
 * JSON body that renames a device. Both the new name and the device id are sent.
 */
package com.melsatra.common.webapi.api.pojo.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NVRestAPIUpdateDeviceRequest {

    @JsonProperty("deviceName")
    public String deviceName;

    @JsonProperty("deviceID")
    public long deviceID;

    public NVRestAPIUpdateDeviceRequest() {
    }

    public NVRestAPIUpdateDeviceRequest(String deviceName, long deviceID) {
        this.deviceName = deviceName;
        this.deviceID = deviceID;
    }
}
