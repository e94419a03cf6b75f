/*
 * Push service of a token, sent as ordinal: BAIDU is 0, GCM is 1, JPUSH is 2.
 */
package com.melsatra.common.webapi.pojo;

import com.fasterxml.jackson.annotation.JsonFormat;

@JsonFormat(shape = JsonFormat.Shape.NUMBER_INT)
public enum NVPushPlatform {
    BAIDU,
    GCM,
    JPUSH,
}
