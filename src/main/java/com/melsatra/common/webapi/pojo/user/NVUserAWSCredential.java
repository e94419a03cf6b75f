package com.melsatra.common.webapi.pojo.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** temporary S3 credential; endpoint is the S3 service it is good for */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NVUserAWSCredential {

    @JsonProperty("keyID")
    public String keyID;

    @JsonProperty("keySecret")
    public String keySecret;

    @JsonProperty("token")
    public String token;

    /** ms */
    @JsonProperty("expires")
    public long expires;

    @JsonProperty("region")
    public String region;

    @JsonProperty("endpoint")
    public String endpoint;
}
