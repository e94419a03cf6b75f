/*
 * Reply that holds one page of device events.
 */
package com.melsatra.common.webapi.api.pojo.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventV2;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVRestAPIGetDeviceEventsResponseV2 {

    /**
     * Starts as an empty list, so a reply without an "events" key leaves it empty instead of null.
     */
    @JsonProperty("events")
    public List<NVDeviceEventV2> events = new ArrayList<NVDeviceEventV2>();

    public NVRestAPIGetDeviceEventsResponseV2() {
    }
}
