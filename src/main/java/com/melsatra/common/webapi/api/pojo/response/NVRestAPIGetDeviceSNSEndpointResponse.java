/*
 * Response carrying a single "arn" string from the service; any other JSON fields are ignored.
 */
package com.melsatra.common.webapi.api.pojo.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVRestAPIGetDeviceSNSEndpointResponse {

    @JsonProperty("arn")
    public String arn;

    public NVRestAPIGetDeviceSNSEndpointResponse() {
    }
}
