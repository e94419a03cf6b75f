/*
 * JSON body of a paged events query for one device. It gives the order, a cursor start, a page
 * size and a call version.
 */
package com.melsatra.common.webapi.api.pojo.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NVRestAPIGetDeviceEventsRequest {

    public enum NVGetDeviceEventsCallVersion {
        v1,
    }

    @JsonProperty("deviceID")
    public long deviceID;

    @JsonProperty("order")
    public NVGetDeviceEventsCallOrder order;

    /** eventID cursor: only events past it in the order, 0 = from the start */
    @JsonProperty("from")
    public long from;

    /**
     * Page size. As a long it leaves any bound to the server.
     */
    @JsonProperty("limit")
    public long limit;

    /**
     * The JSON key is "v" and the value is the constant name, so it is sent as "v1".
     */
    @JsonProperty("v")
    public NVGetDeviceEventsCallVersion version;

    public NVRestAPIGetDeviceEventsRequest() {
    }

    public NVRestAPIGetDeviceEventsRequest(long deviceID, NVGetDeviceEventsCallOrder order, long from, long limit,
            NVGetDeviceEventsCallVersion version) {
        this.deviceID = deviceID;
        this.order = order;
        this.from = from;
        this.limit = limit;
        this.version = version;
    }
}
