/*
 * Pulls the first object out of a JSON reply shaped like {"data":[{...},...]}, in two variants:
 * one built on org.json and one on kotlinx.serialization. Each final parse unwraps the envelope
 * and hands data[0] to the subclass hook, ignoring any later array elements.
 */
package com.dorsazo.net;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface JsonParser {
    Object parse(String json) throws JSONException;

    abstract class JsonObjectParser implements JsonParser {
        protected abstract Object parseObject(JSONObject jobj) throws JSONException;

        @Override
        public final Object parse(String text) throws JSONException {
            // optJSONArray gives null both when "data" is missing and when it is not an array, so
            // both cases report "No 'data' key!". Text that is not a JSON object fails earlier,
            // with a JSONException from the constructor.
            JSONArray array = new JSONObject(text).optJSONArray("data");
            if (array == null) {
                throw new IllegalArgumentException("No 'data' key!");
            }
            if (array.length() == 0) {
                throw new IllegalArgumentException("'data' array empty!");
            }
            JSONObject jobj = array.optJSONObject(0);
            if (jobj == null) {
                throw new IllegalArgumentException("'data[0]' not a json object!");
            }
            return parseObject(jobj);
        }
    }

    abstract class JsonElementParser implements JsonParser {
        protected abstract Object parseElement(JsonObject json);

        @Override
        public final Object parse(String text) {
            JsonObject array = null;
            // Malformed text fails inside parseToJsonElement, while valid JSON that is not an
            // object, such as [1,2], is rejected just below.
            JsonElement body = Json.Default.parseToJsonElement(text);
            if (body instanceof JsonObject) {
                array = (JsonObject) body;
            } else {
                throw new IllegalArgumentException("Not json obj.");
            }
            JsonArray data = null;
            JsonElement dataObject = array.get("data");
            // A missing key gives null, which fails instanceof, so absent and non-array "data"
            // take the same branch.
            if (dataObject instanceof JsonArray) {
                data = (JsonArray) dataObject;
            } else {
                throw new IllegalArgumentException("No 'data' key!");
            }
            if (data.isEmpty()) {
                throw new IllegalArgumentException("'data' array empty!");
            }
            JsonObject jobj = null;
            JsonElement jobjObj = data.get(0);
            if (jobjObj instanceof JsonObject) {
                jobj = (JsonObject) jobjObj;
            } else {
                throw new IllegalArgumentException("'data[0]' not a json object!");
            }
            return parseElement(jobj);
        }
    }
}
