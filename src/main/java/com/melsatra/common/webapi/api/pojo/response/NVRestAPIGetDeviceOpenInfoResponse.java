/*
 * Details of a device that can be looked up before it is bound: serial, firmware, and whether it
 * is already registered.
 */
package com.melsatra.common.webapi.api.pojo.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVRestAPIGetDeviceOpenInfoResponse {

    @JsonProperty("serialNumber")
    public String serialNumber;

    @JsonProperty("currentFirmware")
    public String currentFirmware;

    /** true when the device already belongs to a user */
    @JsonProperty("registered")
    public boolean registered;

    public NVRestAPIGetDeviceOpenInfoResponse() {
    }
}
