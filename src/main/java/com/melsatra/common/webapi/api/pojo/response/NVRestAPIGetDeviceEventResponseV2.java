/*
 * Response for one device event: the event, the node of its device, where its picture lies, and an
 * S3 credential for fetching that picture. Unknown JSON fields are skipped, and the no-argument
 * constructor lets Jackson create it.
 */
package com.melsatra.common.webapi.api.pojo.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.user.NVUserAWSCredential;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVRestAPIGetDeviceEventResponseV2 {

    @JsonProperty("event")
    public NVDeviceEvent event;

    @JsonProperty("node")
    public NVDeviceNode node;

    /** "bucket:key" of the event picture */
    @JsonProperty("url")
    public String url;

    @JsonProperty("awsCredential")
    public NVUserAWSCredential awsCredential;

    public NVRestAPIGetDeviceEventResponseV2() {
    }
}
