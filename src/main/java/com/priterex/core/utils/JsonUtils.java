/*
 * Serializes a map to a JSON object string with org.json, for map payloads sent across the bridge.
 */
package com.priterex.core.utils;

import java.util.HashMap;

import org.json.JSONObject;

public class JsonUtils {
    public static String toJson(HashMap map){
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject.toString();
    }
}
