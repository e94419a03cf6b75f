/*
 * Permission flags sent as integers: NUMBER_INT shape writes each constant as its ordinal, so
 * P_DEBUG is 0 and P_READ_TRANSACTION is 15.
 */
package com.melsatra.common.webapi.pojo.bm;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape=JsonFormat.Shape.NUMBER_INT)
public enum NVBMPermission {
    P_DEBUG,
    P_ROOT,
    P_BMACCOUNT_ADMIN,
    P_READ_MEMBER,
    P_WRITE_MEMBER,
    P_READ_DEVICE,
    P_WRITE_DEVICE,
    P_READ_DEVICE_2,
    P_WRITE_DEVICE_2,
    P_READ_DEVICE_3,
    P_WRITE_DEVICE_3,
    P_READ_APP_DISTRIBUTOR,
    P_WRITE_APP_DISTRIBUTOR,
    P_READ_CLIENT_VERSION,
    P_WRITE_CLIENT_VERSION,
    /**
     * Add new constants only after this one, because inserting one earlier would renumber every
     * later wire value.
     */
    P_READ_TRANSACTION,
}
