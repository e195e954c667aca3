/*
 * Turns a queue-status JSON response into three table entries. parseTableCounts checks errmsg and
 * parses the nested res string. It sorts each table in tableList into small, middle ("inTable") or
 * big by its qtMin/qtMax range and keeps the prefixed current number. parseTableList then sets any
 * missing count to "0" and wraps each one as {type, state "", values:[number]}, always in the
 * order big, small, middle.
 */
package callnum.client;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TableListParser {

    public static JSONArray parseTableList(String data) {
        JSONObject tableCounts = parseTableCounts(data);
        if (tableCounts == null) {
            return null;
        }
        Log.d("QiXinTianCallNum" + "  ", "[QiXinTianCallNumberPlayListener] constructData: " + tableCounts.toString());
        String largeStr = tableCounts.optString("bigTable");
        String smallStr = tableCounts.optString("smallTable");
        String inStr = tableCounts.optString("inTable");

        // optString returns "" for an absent key, so a category with no matching table is shown as
        // "0".
        largeStr = TextUtils.isEmpty(largeStr) ? "0" : largeStr;
        smallStr = TextUtils.isEmpty(smallStr) ? "0" : smallStr;
        inStr = TextUtils.isEmpty(inStr) ? "0" : inStr;
        return new JSONArray()
                .put(buildTableEntry("big", "", largeStr))
                .put(buildTableEntry("small", "", smallStr))
                .put(buildTableEntry("middle", "", inStr));
    }

    private static JSONObject buildTableEntry(String type, String state, String value) {
        try {
            return new JSONObject()
                    .put("type", type)
                    .put("state", state)
                    .put("values", new JSONArray().put(value));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONObject parseTableCounts(String data) {
        Log.d("QiXinTianCallNum" + "  ", "parseData: " + data);

        JSONObject result = new JSONObject();
        // Ranges: qtMin ≤ 1 is small; qtMin ≥ 5 with qtMax ≤ 6 is middle; anything else is big.
        // Examples: 1–10 is small, 5–6 is middle, 2–4 is big.
        int smallMax = 1, largeMin = 5, inLargeMax = 6;
        try {
            // get message
            JSONObject json = new JSONObject(data);
            String errmsg = json.optString("errmsg");
            // A missing errmsg reads as "" and also fails this test; the empty object returned
            // makes all three counts "0" upstream.
            if (!errmsg.startsWith("OK")) {
                return result;
            }

            // get respond
            String res = json.optString("res");

            // res holds JSON as a string and is parsed on its own; if res is absent, parsing ""
            // throws JSONException, which the catch turns into the empty result.
            JSONObject resJson = new JSONObject(res);
            JSONArray tableList = resJson.optJSONArray("tableList");

            if (tableList == null) {
                // Without a tableList all three counts are 0; optString later reads these numbers
                // as "0".
                return new JSONObject("{\"bigTable\":0, \"inTable\":0, \"smallTable\":0}");
            }
            for (int i = 0; i < tableList.length(); i++) {
                JSONObject table = tableList.optJSONObject(i);
                // A non-numeric qtMin or qtMax throws NumberFormatException, which ends parsing
                // and returns the object as filled so far.
                int qtMin = Integer.parseInt(table.optString("qtMin"));
                int qtMax = Integer.parseInt(table.optString("qtMax"));
                String num = table.optString("qtNumPrefix") + table.optString("curNumber");
                // Several tables in the same category overwrite each other, so the last one in the
                // list wins.
                if (qtMin <= smallMax) {
                    result.put("smallTable", num);
                } else if (qtMax <= inLargeMax && qtMin >= largeMin){
                    result.put("inTable", num);
                } else{
                    result.put("bigTable", num);
                }
            }
            return result;

        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }
}
