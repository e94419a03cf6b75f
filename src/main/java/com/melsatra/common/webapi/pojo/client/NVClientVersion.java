/*
 * Newest client version offered by the server: its code, name, release note and how urgent the
 * update is.
 */
package com.melsatra.common.webapi.pojo.client;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVClientVersion {

    /**
     * Sent as an ordinal, so LOW is 0, MEDIUM is 1 and HIGH is 2.
     */
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT)
    public enum UPDATE_LEVEL {
        LOW,
        MEDIUM,
        HIGH,
    }

    @JsonProperty("level")
    public UPDATE_LEVEL level;

    /**
     * The JSON key "code" maps to the field vcode.
     */
    @JsonProperty("code")
    public int vcode;

    @JsonProperty("version")
    public String version;

    @JsonProperty("note")
    public String note;
}
