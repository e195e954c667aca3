package app.callnum.api;

import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import org.json.JSONException;

/** The gateway's URL of the store's POS menu file ("data"). */
public class PosOssUrlApi extends PosGatewayApi {
    private final String groupId, brandId, storeId, channelCode, token;

    public PosOssUrlApi(String url, String groupId, String brandId, String storeId, String channelCode, String token) {
        super("PosOssUrlApi_Api", url);
        this.groupId = groupId;
        this.brandId = brandId;
        this.storeId = storeId;
        this.channelCode = channelCode;
        this.token = token;
    }

    @Override
    protected String requestApi(NetCore netCore) throws NetCoreException, JSONException {
        return call(ids(groupId, brandId, storeId, channelCode), token).optString("data");
    }
}
