/*
 * Holds when a device raises alarms: a mode plus an optional period string.
 */
package com.melsatra.common.webapi.pojo.device.function;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVDeviceFunctionSettingAlarmTime {

    /**
     * NUMBER_INT makes Jackson write each mode as its ordinal, so ALL_DAY is 0, DAY_TIME 1 and
     * CUSTMISE 2; reordering the constants changes the JSON.
     */
    @JsonFormat(shape = JsonFormat.Shape.NUMBER_INT)
    public enum ALARM_TIME_MODE {
        ALL_DAY,
        DAY_TIME,
        CUSTMISE,
    }

    @JsonProperty("mode")
    public ALARM_TIME_MODE mode;

    /** "HH:mm-HH:mm", null = "00:00-24:00" */
    @JsonProperty("period")
    public String period;
}
