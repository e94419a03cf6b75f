/*
 * JSON body that lists devices, either owned or shared, with a call version.
 */
package com.melsatra.common.webapi.api.pojo.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NVRestAPIGetDevicesRequest {

    public enum NVGetDevicesCallType {
        owned,
        shared,
    }

    public enum NVGetDevicesCallVersion {
        v1,
    }

    /**
     * The JSON key is "type", not the field name, and its value is "owned" or "shared".
     */
    @JsonProperty("type")
    public NVGetDevicesCallType callType;

    @JsonProperty("v")
    public NVGetDevicesCallVersion version;

    public NVRestAPIGetDevicesRequest() {
    }

    public NVRestAPIGetDevicesRequest(NVGetDevicesCallType callType, NVGetDevicesCallVersion version) {
        this.callType = callType;
        this.version = version;
    }
}
