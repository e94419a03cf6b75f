/*
 * Local device function setting: the JSON key discovery fills discoveryOn, and any unknown keys
 * are ignored.
 */
package com.melsatra.common.webapi.pojo.device.function;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVDeviceFunctionSettingLocal {
    
    @JsonProperty("discovery")
    public boolean discoveryOn;
    
}
