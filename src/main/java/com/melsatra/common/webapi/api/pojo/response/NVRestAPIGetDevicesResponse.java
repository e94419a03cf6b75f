/*
 * Response listing devices. The list starts empty, so when the JSON has no "devices" field,
 * callers get an empty list rather than null.
 */
package com.melsatra.common.webapi.api.pojo.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVRestAPIGetDevicesResponse {

    @JsonProperty("devices")
    public List<NVDeviceNode> devices = new ArrayList<NVDeviceNode>();

    public NVRestAPIGetDevicesResponse() {
    }
}
