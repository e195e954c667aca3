/*
 * Compares org.json values by their serialized text. A null on either side yields false, so two
 * nulls are unequal.
 */
package app.util3;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonCompare {
    public static boolean equalsArray(JSONArray ja1, JSONArray ja2) {
        if (ja1 == null) {
            return false;
        }
        if (ja2 == null) {
            return false;
        }

        return ja1.toString().contentEquals(ja2.toString());
    }

    public static boolean equalsObject(JSONObject jo1, JSONObject jo2) {
        if (jo1 == null) {
            return false;
        }
        if (jo2 == null) {
            return false;
        }

        // Text comparison follows key order, so objects with the same entries inserted in a
        // different order can compare unequal.
        return jo1.toString().contentEquals(jo2.toString());
    }
}
