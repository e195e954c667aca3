/*
 * Describes one call to the "get_partner_call_num_list" API for a given shop and screen.
 * requestApi serialises shop_id, screen_id and from_type into a JSON string and passes it to
 * NetCore.callApi with the default error handler. The response parser maps every response to null,
 * and requestApi itself returns null.
 */
package app.callnum3;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.ResponseParser;
import com.dorsazo.net.NetCore;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerCallNumListRequest extends ApiRequest {
    private String fromType;
    private final long shopId;
    private final long screenId;

    public PartnerCallNumListRequest(long shopId, long screenId, String fromType) {
        super("get_partner_call_num_list");
        this.shopId = shopId;
        this.screenId = screenId;
        this.fromType = fromType;
    }

    protected String requestApi(NetCore core) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("shop_id", this.shopId);
        params.put("screen_id", this.screenId);
        params.put("from_type", this.fromType);
        core.callApi("GC", "/dsadm/api/json", "get_partner_call_num_list", params.toString(), new ResponseParser<String>() {
            public String parse(String jsonResponse) {
                return null;
            }
        }, NetCore.getDefaultErrorHandler());
        return null;
    }
}
