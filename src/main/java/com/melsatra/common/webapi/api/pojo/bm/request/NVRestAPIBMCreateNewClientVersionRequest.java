/*
 * Request body for creating a new client version; Jackson maps each public field to the JSON key
 * of the same name, and a missing key leaves 0 or null.
 */
package com.melsatra.common.webapi.api.pojo.bm.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NVRestAPIBMCreateNewClientVersionRequest {

    @JsonProperty("code")
    public int code;
    
    @JsonProperty("level")
    public int level;
    
    @JsonProperty("version")
    public String version;
    
    @JsonProperty("locale")
    public String locale;
    
    @JsonProperty("note")
    public String note;
    
    @JsonProperty("ucid")
    public String ucid;
}
