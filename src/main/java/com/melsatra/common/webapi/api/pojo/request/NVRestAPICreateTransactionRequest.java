/*
 * JSON body that creates a transaction for one device. It names the card and token, an amount, the
 * usage and the service period.
 */
package com.melsatra.common.webapi.api.pojo.request;

import com.belvenix.transaction.SERVICE_PERIOD;
import com.belvenix.transaction.USAGE;
import com.fasterxml.jackson.annotation.JsonProperty;

public class NVRestAPICreateTransactionRequest {

    @JsonProperty("cardNumber")
    public String cardNumber;

    @JsonProperty("token")
    public String token;

    /**
     * A float amount keeps only about seven significant digits.
     */
    @JsonProperty("amount")
    public float amount;

    @JsonProperty("usage")
    public USAGE usage;

    @JsonProperty("period")
    public SERVICE_PERIOD period;

    @JsonProperty("deviceID")
    public long deviceID;
}
