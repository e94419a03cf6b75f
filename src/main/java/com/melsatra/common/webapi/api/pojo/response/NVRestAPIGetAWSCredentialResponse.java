/*
 * Response carrying the S3 credential the service hands out. JSON fields not declared here are
 * ignored when Jackson reads it.
 */
package com.melsatra.common.webapi.api.pojo.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melsatra.common.webapi.pojo.user.NVUserAWSCredential;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVRestAPIGetAWSCredentialResponse {

    @JsonProperty("awsCredential")
    public NVUserAWSCredential awsCredential;

    public NVRestAPIGetAWSCredentialResponse() {
    }
}
