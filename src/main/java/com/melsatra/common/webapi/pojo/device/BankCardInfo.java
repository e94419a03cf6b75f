/*
 * One bank card in a card list: its number and type.
 */
package com.melsatra.common.webapi.pojo.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BankCardInfo {

    @JsonProperty("cardNumber")
    public String cardNumber;

    @JsonProperty("cardType")
    public String cardType;
}
