/*
 * Builds the API request that asks the server for a shop screen's partner call-number list. It
 * sends the shop id, screen id and source type given to the constructor as a JSON body through
 * NetCore, using NetCore's default error handler.
 */
package app.zenremex;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.ResponseParser;
import com.dorsazo.net.NetCore;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerCallNumRequest extends ApiRequest {
    private final long shopId;
    private final long screenId;
    private String fromType;

    /**
     * The request name passed to super is the same as the method name that requestApi sends.
     */
    public PartnerCallNumRequest(long shopId, long screenId, String fromType) {
        super("get_partner_call_num_list");
        this.shopId = shopId;
        this.screenId = screenId;
        this.fromType = fromType;
    }

    @Override
    protected String requestApi(NetCore netCore) throws JSONException {
        netCore.callApi(
                "GC", "/dsadm/api/json",
                "get_partner_call_num_list",
                new JSONObject()
                        .put("shop_id", shopId)
                        .put("screen_id", screenId)
                        .put("from_type", fromType)
                        .toString(),
                new ResponseParser<String>() {
                    @Override
                    public String parse(String response) {
                        return null;
                    }
                },
                NetCore.getDefaultErrorHandler());

        return null;
    }
}
