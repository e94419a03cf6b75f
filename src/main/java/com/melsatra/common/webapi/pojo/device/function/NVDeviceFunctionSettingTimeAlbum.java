/*
 * Holds a device's time-album interval as one mode.
 */
package com.melsatra.common.webapi.pojo.device.function;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVDeviceFunctionSettingTimeAlbum {

    /**
     * Serialized as the ordinal: OFF 0, TEN_MINS 1, THIRTY_MINS 2, ONE_HOUR 3; the order must stay
     * fixed.
     */
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT)
    public enum TIME_ALBUM_MODE {
        OFF,
        TEN_MINS,
        THIRTY_MINS,
        ONE_HOUR,
    }

    @JsonProperty("mode")
    public TIME_ALBUM_MODE mode;
}
