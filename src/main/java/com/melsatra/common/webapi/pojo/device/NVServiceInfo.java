/*
 * Carries one device's trial and paid cloud-recording service state as JSON read by Jackson;
 * unknown properties are skipped, so extra fields from the service do not fail parsing.
 */
package com.melsatra.common.webapi.pojo.device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** cloud-recording plan of a device; the expires are days left */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NVServiceInfo {

    @JsonProperty("deviceID")
    public long deviceID;

    @JsonProperty("trialOn")
    public boolean trialOn;

    @JsonProperty("trialExpire")
    public long trialExpire;

    @JsonProperty("serviceOn")
    public boolean serviceOn;

    @JsonProperty("serviceExpire")
    public long serviceExpire;
}
