/*
 * JSON body that asks for the live state of one device, found by its id.
 */
package com.melsatra.common.webapi.api.pojo.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NVRestAPIGetDeviceLiveinfoRequest {

    @JsonProperty("deviceID")
    public long deviceID;

    public NVRestAPIGetDeviceLiveinfoRequest() {
    }

    public NVRestAPIGetDeviceLiveinfoRequest(long deviceID) {
        this.deviceID = deviceID;
    }
}
