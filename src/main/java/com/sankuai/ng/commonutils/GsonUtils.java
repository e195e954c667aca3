/*
 * Wraps one shared Gson that writes nulls, leaves HTML characters unescaped and parses leniently.
 * It reads Map<String, Object> through a custom deserializer that returns whole numbers as Integer
 * or Long instead of Double. Every public method catches exceptions. Parsing methods return null,
 * and toJson returns "", so a null result cannot tell empty input, a null type and a parse failure
 * apart. getJsonValue is built on getJsonAsMap, which in turn is built on fromJson(String, Type).
 */
package com.sankuai.ng.commonutils;

import com.google.gson.internal.LinkedTreeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GsonUtils {

    /**
     * The adapter is registered only for the exact type Map<String, Object>. Other map or object
     * types still get Gson's default number handling.
     */
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .setLenient()
            .registerTypeAdapter(new TypeToken<Map<String, Object>>() {
            }.getType(), new MapDeserializerDoubleAsIntFix())
            .create();

    private GsonUtils() {

    }

    /**
     * Returns null for an empty string, a null type or any parse failure. T is not checked against
     * type.
     */
    public static <T> T fromJson(String json, Type type) {
        T obj = null;
        if (!StringUtils.isEmpty(json) && type != null) {
            try {
                obj = GSON.fromJson(json, type);
            } catch (Exception ex) {
                //异常捕获
            }
        }
        return obj;
    }

    /**
     * 返回 json 字符串中的所有使用到的字典
     *
     * @param json json字符串
     * @return json字符串的所有字典
     */
    public static Map<String, Object> getJsonAsMap(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }

        try {
            // This TypeToken matches the registered one, so nested values come back as the lists,
            // maps and numbers built by read.
            return fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Parses the whole string on every call and only looks at top-level keys. The (T) cast is
     * unchecked, so a wrong T fails with ClassCastException at the caller's assignment, outside
     * this try block.
     */
    public static <T> T getJsonValue(String json, String key) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }

        try {
            Map<String, Object> mapAll = getJsonAsMap(json);
            if (mapAll == null) {
                return null;
            }
            return (T) mapAll.get(key);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns "" on failure. A null src gives "null", because Gson serializes it as JSON null.
     */
    public static String toJson(Object src) {
        try {
            return GSON.toJson(src);
        } catch (Exception ex) {
            return "";
        }
    }

    public static JsonElement toJsonTree(Object src) {
        try {
            return GSON.toJsonTree(src);
        } catch (Exception ex) {
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        T obj = null;
        if (!StringUtils.isEmpty(json) && classOfT != null) {
            try {
                obj = GSON.fromJson(json, classOfT);
            } catch (Exception ex) {
                //异常捕获
            }
        }
        return obj;
    }

    /**
     * Overload resolution picks this method for a static JsonObject argument. It behaves the same
     * as the JsonElement version below.
     */
    public static <T> T fromJson(JsonObject json, Class<T> classOfT) {
        T obj = null;
        if (json != null && classOfT != null) {
            try {
                obj = GSON.fromJson(json, classOfT);
            } catch (Exception ex) {
                //异常捕获
            }
        }
        return obj;
    }

    public static <T> T fromJson(JsonElement json, Class<T> classOfT) {
        T obj = null;
        if (json != null && classOfT != null) {
            try {
                obj = GSON.fromJson(json, classOfT);
            } catch (Exception ex) {
                //异常捕获
            }
        }
        return obj;
    }

    /**
     * json 字符串转 Map的解析适配器，适配 int与double转换问题
     */
    private static class MapDeserializerDoubleAsIntFix implements JsonDeserializer {

        @SuppressWarnings("unchecked")
        @Override
        public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return (Map<String, Object>) read(json);
        }

        /**
         * Works recursively. Arrays become ArrayList, objects become LinkedTreeMap, which keeps
         * the key order of the input, and primitives become Boolean, String or a number. JSON
         * null, and anything else, falls through to null.
         */
        public Object read(JsonElement in) {
            if (in.isJsonArray()) {
                List<Object> list = new ArrayList<Object>();
                for (JsonElement anArr : in.getAsJsonArray()) {
                    list.add(read(anArr));
                }
                return list;
            } else if (in.isJsonObject()) {
                Map<String, Object> map = new LinkedTreeMap<>();
                for (Map.Entry<String, JsonElement> entry : in.getAsJsonObject().entrySet()) {
                    map.put(entry.getKey(), read(entry.getValue()));
                }
                return map;
            } else if (in.isJsonPrimitive()) {
                JsonPrimitive prim = in.getAsJsonPrimitive();
                if (prim.isBoolean()) {
                    return prim.getAsBoolean();
                } else if (prim.isString()) {
                    return prim.getAsString();
                } else if (prim.isNumber()) {
                    Number num = prim.getAsNumber();
                    // Reading 1.0 as 1 instead of 1.0
                    if (num.doubleValue() == num.intValue()) {
                        return num.intValue();
                    } else if (num.doubleValue() == num.longValue()) {
                        return num.longValue();
                    }
                    return num.doubleValue();
                }
            }
            return null;
        }
    }
}
