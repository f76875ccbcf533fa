/*
 * Wraps one shared Gson instance to convert objects to JSON strings or JSONObjects and to parse
 * them back. toJSONObject goes through a string, so transient fields are left out, and parseObject
 * turns any parse error into null.
 */
package com.elvenor.advlib.__remote__.utils;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONPaser {
    private static final Gson GSON = new Gson();

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    public static JSONObject toJSONObject(Object object) throws JSONException {
        return new JSONObject(toJSONString(object));
    }

    /** JSON 有误时返回 null */
    public static <T> T parseObject(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }
}
