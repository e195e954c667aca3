/*
 * Declares a two-way mapping between arbitrary objects and org.json JSONObject; types and error
 * handling are left to implementations.
 */
package app.json;

import org.json.JSONObject;

public interface JsonConverter {
    JSONObject toJson(Object data);

    Object fromJson(JSONObject json);
}
