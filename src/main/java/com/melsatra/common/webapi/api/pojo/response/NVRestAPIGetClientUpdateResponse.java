/*
 * Response carrying the client version the service reports for an update check. Unknown JSON
 * fields are skipped while reading.
 */
package com.melsatra.common.webapi.api.pojo.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melsatra.common.webapi.pojo.client.NVClientVersion;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVRestAPIGetClientUpdateResponse {

    @JsonProperty("clientVersion")
    public NVClientVersion clientVersion;

    public NVRestAPIGetClientUpdateResponse() {
    }
}
