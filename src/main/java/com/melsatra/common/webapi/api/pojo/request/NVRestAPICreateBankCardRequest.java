/*
 * JSON body that adds a bank card, made of number, token and type.
 */
package com.melsatra.common.webapi.api.pojo.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NVRestAPICreateBankCardRequest {

    @JsonProperty("cardNumber")
    public String cardNumber;

    @JsonProperty("token")
    public String token;

    @JsonProperty("cardType")
    public String cardType;

    /**
     * The empty constructor lets Jackson build the object when reading.
     */
    public NVRestAPICreateBankCardRequest() {
    }

    public NVRestAPICreateBankCardRequest(String cardNumber, String token, String cardType) {
        this.cardNumber = cardNumber;
        this.token = token;
        this.cardType = cardType;
    }
}
