/*
 * Describes one API request that reports an NFC key together with a screen id. requestApi builds a
 * JSON body from those two fields and sends it through NetCore.callApi with a fixed service, path
 * and method name. It returns the raw response text without parsing it.
 */
package app.device3;

import android.util.Log;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.ResponseParser;
import com.dorsazo.net.NetCore;

import org.json.JSONException;
import org.json.JSONObject;

public class SendNfcKeyApi extends ApiRequest {


    private final String triggerNfcKey;
    private final long screenId;

    public SendNfcKeyApi(String nfcKey, long screenId) {
        super("send_commercials_trigger");
        this.triggerNfcKey = nfcKey;
        this.screenId = screenId;
    }

    @Override
    public String requestApi(NetCore netCore) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trigger_nfc_key", triggerNfcKey);
            jsonObject.put("screen_id", screenId);
        } catch (JSONException e) {
            // A put failure is only printed; the request is still sent with whatever fields were
            // added before it.
            e.printStackTrace();
        }
        Log.d("ApiSendNfcKey", "[ApiSendNfcKey][requestApi] jsonObject:" + jsonObject.toString());
        // The parser returns the body string as-is, so callers get the server's JSON text
        // unchanged; failures are left to NetCore's default error handler.
        return (String) netCore.callApi("GC", "/geo/api_digital_signage/json", "send_commercials_trigger", jsonObject.toString(),
                new ResponseParser<String>() {
                    @Override
                    public String parse(String jsonStr) {
                        return jsonStr;
                    }
                }, NetCore.getDefaultErrorHandler());
    }
}
