/*
 * Outcome class of a call, sent as its ordinal, with SUCCESS as 0, so the order must stay fixed.
 */
package com.melsatra.common.webapi.api.pojo;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.NUMBER_INT)
public enum NVRestAPIReturnResult {
    SUCCESS,
    CLIENT_ERROR,
    SERVER_ERROR,
    NETWORK_ERROR,
}
