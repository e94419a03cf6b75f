/*
 * JSON body that removes the push registration of one udid.
 */
package com.melsatra.common.webapi.api.pojo.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NVRestAPIDeleteUserPNSInfoRequest {

    @JsonProperty("udid")
    public String udid;
}
