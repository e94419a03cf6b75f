/*
 * Reply that wraps one device function setting.
 */
package com.melsatra.common.webapi.api.pojo.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melsatra.common.webapi.pojo.device.function.NVDeviceFunctionSetting;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVRestAPIGetDeviceFunctionSettingResponse {

    @JsonProperty("functionSetting")
    public NVDeviceFunctionSetting functionSetting;

    public NVRestAPIGetDeviceFunctionSettingResponse(NVDeviceFunctionSetting functionSetting) {
        this.functionSetting = functionSetting;
    }

    /**
     * Jackson uses this constructor, and the other one serves code that builds a reply directly.
     */
    public NVRestAPIGetDeviceFunctionSettingResponse() {
    }
}
