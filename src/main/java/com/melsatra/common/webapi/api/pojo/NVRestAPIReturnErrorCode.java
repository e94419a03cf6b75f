/*
 * Detailed reason attached to an API reply or an NVAPIException.
 */
package com.melsatra.common.webapi.api.pojo;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * Sent as ordinals, so NO_ERROR is 0 and UNKNOWN_ERROR is 1. Reordering or inserting constants
 * changes the codes on the wire.
 */
@JsonFormat(shape = JsonFormat.Shape.NUMBER_INT)
public enum NVRestAPIReturnErrorCode {
    NO_ERROR,
    UNKNOWN_ERROR,
    NETWORK_ERROR,
    PARAMETER_INVALID,
    CREDENTIAL_INVALID,
    TOKEN_INVALID,
    USER_NOT_EXIST,
    PERMISSION_DENIED,
    DEVICE_NOT_EXIST,
    DEVICE_ALREADY_REGISTERED,
    EVENT_NOT_EXIST,
    BANK_CARD_NOT_EXIST,
    NO_NEW_VERSION,
}
