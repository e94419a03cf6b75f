/*
 * Response carrying a device's live state, which NVDeviceNode.mergeLiveInfo can fold into a node.
 * Unknown JSON fields are skipped.
 */
package com.melsatra.common.webapi.api.pojo.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melsatra.common.webapi.pojo.device.NVDeviceLiveinfo;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVRestAPIGetDeviceLiveinfoResponse {

    @JsonProperty("liveinfo")
    public NVDeviceLiveinfo liveinfo;

    public NVRestAPIGetDeviceLiveinfoResponse() {
    }
}
