/*
 * Static helpers that read an asset stream into a string and parse it with org.json. Failure comes
 * back as null instead of an exception, so callers only need a null check.
 */
package com.dorsazo.nfc;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class JsonUtils {

    /**
     * Closes the stream and prints any exception rather than throwing it.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null for null or empty input, or when the text is not a valid JSON object; the
     * JSONException is swallowed.
     */
    static JSONObject parseJsonObject(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        JSONObject result = null;
        try {
            result = new JSONObject(content);
        } catch (JSONException e) {

        }
        return result;
    }


    /**
     * Same contract for arrays; text holding a JSON object, not an array, also yields null.
     */
    static JSONArray parseJsonArray(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        JSONArray result = null;
        try {
            result = new JSONArray(content);
        } catch (JSONException e) {
        }
        return result;
    }


    /**
     * Reads in 8 KB chunks and appends each as a string. The finally block closes the stream even
     * when read throws, and the IOException then reaches the caller.
     */
    static String readStream(InputStream is) throws IOException {
        final int MAX_BUFFER_SIZE = 8 * 1024;
        byte[] buff = new byte[MAX_BUFFER_SIZE];
        try {
            StringBuilder sb = new StringBuilder();
            int chunk_size = -1;
            while ((chunk_size = is.read(buff)) != -1) {
                sb.append(new String(buff, 0, chunk_size));
            }
            return sb.toString();
        } finally {
            closeQuietly(is);
        }
    }
}
