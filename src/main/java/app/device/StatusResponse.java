/*
 * A response that reads an integer status out of the first object of a JSON array string.
 */
package app.device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusResponse extends ResponseBase {

    private int status;

    private void setStatus(int code){
        status = code;
    }

    public int getStatus(){
        return  status;
    }

    /**
     * Expects text such as [{"status":1}], which gives status 1. Malformed JSON, an empty array,
     * or a missing or non-numeric status only prints the trace and keeps the previous status,
     * which starts at 0.
     */
    public void parseStatus(final String jsonData){

        try {
            JSONArray jsonArray = new JSONArray(jsonData);
            JSONObject jb = jsonArray.getJSONObject(0);
            int status = jb.getInt("status");
            setStatus(status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
