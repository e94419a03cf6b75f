/*
 * Maps the JSON of a logged-in user's id, username and token; properties Jackson does not know are
 * skipped.
 */
package com.melsatra.common.webapi.pojo.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVUserCredential {

    @JsonProperty("userID")
    public long userID;

    @JsonProperty("username")
    public String username;

    @JsonProperty("token")
    public String token;
}
