/*
 * JSON body that deletes one bank card, found by its number.
 */
package com.melsatra.common.webapi.api.pojo.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NVRestAPIDeleteBankCardRequest {

    @JsonProperty("cardNumber")
    public String cardNumber;

    public NVRestAPIDeleteBankCardRequest() {
    }

    public NVRestAPIDeleteBankCardRequest(String cardNumber) {
        this.cardNumber = cardNumber;
    }
}
