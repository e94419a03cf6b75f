/*
 * One device event with its raw JSON param kept as a tree. getParamObj turns that tree into a
 * door-bell object only when the type ordinal marks a door-bell event. Reading it uses the shared
 * mapper from NVObjectMapperFactory.
 */
package com.melsatra.common.webapi.pojo.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.melsatra.common.webapi.pojo.util.NVObjectMapperFactory;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NVDeviceEvent {

    /**
     * Fields of one door-bell call: ticket, address, port and a mode ordinal.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ParamDoorBell {
        @JsonProperty("ticket")
        public String ticket;

        @JsonProperty("addr")
        public String addr;

        @JsonProperty("port")
        public int port;

        /** TRANS_MODE ordinal */
        @JsonProperty("type")
        public int type;
    }

    /** one ticket per TRANS_MODE in list; a ParamDoorBell itself, so it may go where a bell is cast */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ParamDoorBellV2 extends ParamDoorBell {
        /**
         * Extra tickets, held in the same shape as the base class.
         */
        @JsonProperty("list")
        public List<ParamDoorBell> list;

        @JsonProperty("callType")
        public int callType;
    }

    @JsonProperty("eventID")
    public long eventID;

    @JsonProperty("deviceID")
    public long deviceID;

    @JsonProperty("time")
    public long time;

    /** NVDeviceEventType ordinal */
    @JsonProperty("type")
    public int type;

    @JsonProperty("param")
    public JsonNode param;

    /** the door-bell parameter: ParamDoorBellV2 or ParamDoorBell by type, null for other events */
    @JsonIgnore
    public Object getParamObj() {
        // A missing param is Java null, while a JSON null is a NullNode, so both cases have to be
        // checked.
        if (param == null || param.isNull()) {
            return null;
        }
        Class<?> cls;
        // The type is matched against ordinals: DOOR_BELL_V2 is 4 and DOOR_BELL is 3. So type 3
        // reads as ParamDoorBell, and type 0 (MOTION) returns null. Reordering NVDeviceEventType
        // breaks this mapping.
        if (type == NVDeviceEventType.DOOR_BELL_V2.ordinal()) {
            cls = ParamDoorBellV2.class;
        } else if (type == NVDeviceEventType.DOOR_BELL.ordinal()) {
            cls = ParamDoorBell.class;
        } else {
            return null;
        }
        try {
            // Fields of the param that are not on the class are ignored, because both classes skip
            // unknown properties.
            return NVObjectMapperFactory.getObjectMapper().treeToValue(param, cls);
        } catch (Exception e) {
            // Any mapping error is printed and turned into null, so callers cannot tell a bad
            // param from a non-bell event.
            e.printStackTrace();
            return null;
        }
    }
}
