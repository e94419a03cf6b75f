/*
 * JSON object over org.json whose getters and put throw the unchecked JSONException instead of the
 * checked one. Parsed text goes through org.json and then toMap, which runs every value through
 * shade, so nested objects and arrays become the shaded types. getJSONObject, getJSONArray and the
 * opt variants rely on that and accept only shaded instances. The put overloads return this type
 * so calls can be chained, as in NVCameraChannelInfo.writeToJSON.
 */
package com.melsatra.clientj.shade.org.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 共享(shaded) org.json: 基于 Android 的 org.json, 方法抛出非受检的 JSONException
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
    }

    public JSONObject(String json) {
        super(toMap(parse(json)));
    }

    /**
     * Turns a plain org.json object or array into the shaded type, recursing through toMap or
     * JSONArray.copyOf. Shaded instances, strings, numbers and other values come back unchanged.
     */
    static Object shade(Object v) {
        if (v instanceof org.json.JSONObject && !(v instanceof JSONObject))
            return new JSONObject(toMap((org.json.JSONObject) v));
        if (v instanceof org.json.JSONArray && !(v instanceof JSONArray))
            return JSONArray.copyOf((org.json.JSONArray) v);
        return v;
    }

    private JSONObject(Map<String, Object> map) {
        super(map);
    }

    private static org.json.JSONObject parse(String json) {
        try {
            return new org.json.JSONObject(json);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    private static Map<String, Object> toMap(org.json.JSONObject o) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            map.put(k, shade(o.opt(k)));
        }
        return map;
    }

    @Override
    public Object get(String name) {
        try {
            return super.get(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public int getInt(String name) {
        try {
            return super.getInt(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public long getLong(String name) {
        try {
            return super.getLong(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public boolean getBoolean(String name) {
        try {
            return super.getBoolean(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public String getString(String name) {
        try {
            return super.getString(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public JSONObject getJSONObject(String name) {
        Object v = get(name);
        if (v instanceof JSONObject)
            return (JSONObject) v;
        // Missing names already throw in get; this covers a present value of another type, such as
        // a string or a plain org.json.JSONObject, with a message like "JSONObject[cfg] is not a
        // JSONObject".
        throw new JSONException("JSONObject[" + name + "] is not a JSONObject");
    }

    @Override
    public JSONArray getJSONArray(String name) {
        Object v = get(name);
        if (v instanceof JSONArray)
            return (JSONArray) v;
        throw new JSONException("JSONObject[" + name + "] is not a JSONArray");
    }

    @Override
    public JSONObject optJSONObject(String name) {
        // Returns null when the name is missing or holds anything other than a shaded JSONObject.
        Object v = opt(name);
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    @Override
    public JSONArray optJSONArray(String name) {
        Object v = opt(name);
        return v instanceof JSONArray ? (JSONArray) v : null;
    }

    @Override
    public JSONObject put(String name, Object value) {
        try {
            super.put(name, value);
            return this;
        } catch (org.json.JSONException e) {
            // Anything the base put rejects comes out as the unchecked JSONException.
            throw new JSONException(e);
        }
    }

    @Override
    public JSONObject put(String name, int value) {
        // Boxed and routed through put(String, Object), so the primitive overloads share its
        // exception conversion and its return type.
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, double value) {
        return put(name, (Object) value);
    }
}
