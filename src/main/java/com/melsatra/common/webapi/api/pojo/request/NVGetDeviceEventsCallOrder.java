/*
 * Sort direction of an events query, which Jackson writes by constant name.
 */
package com.melsatra.common.webapi.api.pojo.request;

public enum NVGetDeviceEventsCallOrder {
    asc,
    desc,
}
