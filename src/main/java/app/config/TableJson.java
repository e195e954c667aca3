/*
 * Two JsonConverter instances translate config objects to and from JSONObject using fixed key
 * names that differ from the Java field names. Each toJson casts its argument to the matching
 * config type and delegates to an encode helper. Each fromJson reads every key with optInt, so a
 * missing or non-numeric key yields 0 rather than an error.
 */
package app.config;

import app.json.JsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TableJson {
    /**
     * Maps the nine TableConfig counts: the ready fields go to "bigTable"/"inTable"/"smallTable",
     * the current fields to the "CTNumber" keys, and the wait fields to the "WaitTable" keys.
     */
    public static final JsonConverter tableConfigCodec = new JsonConverter() {
        @Override // app.json.JsonConverter
        public JSONObject toJson(Object obj) {
            return encodeTableConfig((TableConfig) obj);
        }

        @Override // app.json.JsonConverter
        public TableConfig fromJson(JSONObject json) {
            // Keys are passed in the same big/in/small, ready/current/wait order that
            // encodeTableConfig writes them, so a round trip should keep each value in its slot.
            return new TableConfig(json.optInt("bigTable"), json.optInt("inTable"), json.optInt("smallTable"), json.optInt("bigCTNumber"), json.optInt("inCTNumber"), json.optInt("smallCTNumber"), json.optInt("bigWaitTable"), json.optInt("inWaitTable"), json.optInt("smallWaitTable"));
        }

        public JSONObject encodeTableConfig(TableConfig tableConfig) {
            try {
                return new JSONObject().put("bigTable", tableConfig.bigReady).put("inTable", tableConfig.middleReady).put("smallTable", tableConfig.smallReady).put("bigCTNumber", tableConfig.bigCurrent).put("inCTNumber", tableConfig.middleCurrent).put("smallCTNumber", tableConfig.smallCurrent).put("bigWaitTable", tableConfig.bigWait).put("inWaitTable", tableConfig.middleWait).put("smallWaitTable", tableConfig.smallWait);
            } catch (JSONException e) {
                // Any JSONException from put is rethrown unchecked, so toJson callers need no
                // checked handling.
                throw new RuntimeException(e);
            }
        }
    };
    public static final JsonConverter waitCallCodec = new JsonConverter() {
        @Override // app.json.JsonConverter
        public JSONObject toJson(Object obj) {
            return encodeWaitCallConfig((WaitCallConfig) obj);
        }

        @Override // app.json.JsonConverter
        public WaitCallConfig fromJson(JSONObject json) {
            // An object without these keys decodes as waitTable 0 and callTable 0.
            return new WaitCallConfig(json.optInt("waitTable"), json.optInt("callTable"));
        }

        public JSONObject encodeWaitCallConfig(WaitCallConfig waitCallConfig) {
            try {
                return new JSONObject().put("waitTable", waitCallConfig.waitTable).put("callTable", waitCallConfig.callTable);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };
}
