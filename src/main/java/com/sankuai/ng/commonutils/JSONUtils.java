/*
 * Converts between org.json JSONObject and Map, and copies keys from one JSONObject into another.
 * Failures are printed and swallowed, so partial or null results are possible.
 */
package com.sankuai.ng.commonutils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtils {

    private JSONUtils() {

    }

    /**
     * Shallow copy: values are put exactly as get returns them, and keys already in addTo are
     * overwritten. If an exception is thrown midway, keys copied before it stay in addTo.
     */
    public static void copyJSONObject(final JSONObject addTo, final JSONObject addFrom) {
        if (addTo == null || addFrom == null) {
            return;
        }
        Iterator<String> keys = addFrom.keys();
        if (keys == null) {
            return;
        }
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = addFrom.get(key);
                addTo.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null json throws NullPointerException, which is not caught here. A JSONException leaves
     * the keys read so far in the map.
     */
    public static Map<String, Object> jsonObjectToMap(final JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        try {
            final Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    public static JSONObject mapToJSONObject(final Map<String, ?> map) {
        if (map == null) {
            return null;
        }
        JSONObject json = null;
        try {
            if (map instanceof HashMap) {
                // Changes the caller's map: the null key is removed only when the map is a
                // HashMap, which includes LinkedHashMap.
                map.remove(null);
            }
            json = new JSONObject(map);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns null when map is null or the conversion failed.
     */
    public static String mapToJSONString(final Map<String, ?> map) {
        JSONObject jsonObject = mapToJSONObject(map);
        return jsonObject != null ? jsonObject.toString() : null;
    }
}
