package com.melsatra.common.webapi.api.pojo.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class NVRestAPIDeleteDeviceEventsRequest {

    /** empty: every event of the date */
    @JsonProperty("eventIDs")
    public List<Long> eventIDs;

    /** the day, as the ms of its 12:00 UTC (any time zone shows the same date), 0 = any date */
    @JsonProperty("date")
    public long date;

    public NVRestAPIDeleteDeviceEventsRequest() {
    }

    public NVRestAPIDeleteDeviceEventsRequest(List<Long> eventIDs) {
        this.eventIDs = eventIDs;
    }
}
