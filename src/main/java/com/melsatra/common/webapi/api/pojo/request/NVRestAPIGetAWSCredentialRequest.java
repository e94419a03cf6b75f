/*
 * JSON body that asks for a storage credential of a given type, bucket and event type.
 */
package com.melsatra.common.webapi.api.pojo.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NVRestAPIGetAWSCredentialRequest {

    /**
     * Written by name, so the JSON "type" is "t10".
     */
    public enum NVGetAWSCredentialType {
        t10,
    }

    @JsonProperty("type")
    public NVGetAWSCredentialType type;

    @JsonProperty("bucket")
    public String bucket;

    @JsonProperty("eventType")
    public int eventType;

    public NVRestAPIGetAWSCredentialRequest() {
    }

    public NVRestAPIGetAWSCredentialRequest(NVGetAWSCredentialType type, String bucket, int eventType) {
        this.type = type;
        this.bucket = bucket;
        this.eventType = eventType;
    }
}
