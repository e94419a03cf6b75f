/*
 * JSON array that converts checked org.json exceptions to the unchecked JSONException and stores
 * nested objects and arrays from parsed text as the shaded types, so getJSONObject can return the
 * shaded JSONObject.
 */
package com.melsatra.clientj.shade.org.json;

import java.util.ArrayList;
import java.util.List;

/**
 * 共享(shaded) org.json 数组: 基于 Android 的 org.json, 方法抛出非受检的 JSONException
 */
public class JSONArray extends org.json.JSONArray {

    public JSONArray() {
    }

    public JSONArray(String json) {
        // The text is parsed by org.json first, and then each element goes through
        // JSONObject.shade before it is stored.
        super(toList(parse(json)));
    }

    private JSONArray(List<Object> values) {
        super(values);
    }

    static JSONArray copyOf(org.json.JSONArray a) {
        return new JSONArray(toList(a));
    }

    private static org.json.JSONArray parse(String json) {
        try {
            return new org.json.JSONArray(json);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    private static List<Object> toList(org.json.JSONArray a) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < a.length(); i++)
            list.add(JSONObject.shade(a.opt(i)));
        return list;
    }

    @Override
    public Object get(int index) {
        try {
            return super.get(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    @Override
    public JSONObject getJSONObject(int index) {
        Object v = get(index);
        if (v instanceof JSONObject)
            return (JSONObject) v;
        // A value stored as a plain org.json.JSONObject, for example one added through put, fails
        // this check and throws like any other non-object.
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject");
    }

    @Override
    public JSONObject optJSONObject(int index) {
        Object v = opt(index);
        // Returns null for a missing index and also for any value that is not a shaded JSONObject.
        return v instanceof JSONObject ? (JSONObject) v : null;
    }

    @Override
    public JSONArray put(Object value) {
        super.put(value);
        return this;
    }
}
