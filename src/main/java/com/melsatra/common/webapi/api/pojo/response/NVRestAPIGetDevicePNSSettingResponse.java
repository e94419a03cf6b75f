/*
 * Has no fields, so with unknown properties ignored, any JSON object reply maps to an empty
 * instance.
 */
package com.melsatra.common.webapi.api.pojo.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVRestAPIGetDevicePNSSettingResponse {

    public NVRestAPIGetDevicePNSSettingResponse() {
    }
}
