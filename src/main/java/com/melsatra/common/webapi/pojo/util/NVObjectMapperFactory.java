/*
 * Hands out one shared Jackson ObjectMapper that ignores JSON properties the target class does not
 * declare, instead of failing on them.
 */
package com.melsatra.common.webapi.pojo.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class NVObjectMapperFactory {

    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper getObjectMapper() {
        return mapper;
    }
}
