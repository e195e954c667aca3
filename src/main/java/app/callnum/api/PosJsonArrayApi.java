/*
 * GETs url with no token and parses the whole reply as a JSON array. It uses fetch rather than
 * call, because the file is a bare array with no code field. Text that is not an array throws
 * JSONException.
 */
package app.callnum.api;

import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import org.json.JSONArray;
import org.json.JSONException;

/** GETs a JSON array file (the POS menu at its OSS URL). */
public class PosJsonArrayApi extends PosGatewayApi {
    public PosJsonArrayApi(String url) {
        super("PosJsonArrayApi_Api", url);
    }

    @Override
    protected JSONArray requestApi(NetCore netCore) throws NetCoreException, JSONException {
        return new JSONArray(fetch(null, null));
    }
}
