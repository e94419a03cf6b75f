/*
 * Reply that lists the user's bank cards.
 */
package com.melsatra.common.webapi.api.pojo.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melsatra.common.webapi.pojo.device.BankCardInfo;

import java.util.List;

/**
 * Unknown reply fields are skipped, so the server may add fields without breaking the client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NVRestAPIGetBankCardsResponse {

    @JsonProperty("cards")
    public List<BankCardInfo> cards;

    public NVRestAPIGetBankCardsResponse() {
    }
}
