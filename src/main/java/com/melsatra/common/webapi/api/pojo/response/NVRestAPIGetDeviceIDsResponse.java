/*
 * Response that carries a list of numeric device IDs; unknown JSON keys are ignored, so extra
 * server fields do not make reading fail.
 */
package com.melsatra.common.webapi.api.pojo.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVRestAPIGetDeviceIDsResponse {
    
    @JsonProperty("deviceIDs")
    public List<Long> deviceIDs;
    
    /**
     * The empty constructor lets Jackson create the object before filling deviceIDs.
     */
    public NVRestAPIGetDeviceIDsResponse() {
        
    }

    public NVRestAPIGetDeviceIDsResponse(List<Long> deviceIDs) {
        this.deviceIDs = deviceIDs;
    }
}
