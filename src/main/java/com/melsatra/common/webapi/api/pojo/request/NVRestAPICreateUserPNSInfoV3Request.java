/*
 * JSON body that registers a push token for a device udid, with locale, platform and arn.
 */
package com.melsatra.common.webapi.api.pojo.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melsatra.common.webapi.pojo.NVPushPlatform;

public class NVRestAPICreateUserPNSInfoV3Request {

    @JsonProperty("udid")
    public String udid;

    @JsonProperty("locale")
    public String locale;

    @JsonProperty("token")
    public String token;

    @JsonProperty("platform")
    public NVPushPlatform platform;

    @JsonProperty("arn")
    public String arn;
}
