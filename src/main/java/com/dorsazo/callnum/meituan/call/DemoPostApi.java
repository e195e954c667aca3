/*
 * Sends one fixed notification request through NetCore, with a JSON body of constant member, prize
 * and shop values; MeiTuanCallManager fires it after a fresh waiting order or on a broadcast.
 */
package com.dorsazo.callnum.meituan.call;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.ResponseParser;
import com.dorsazo.net.NetCore;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoPostApi extends ApiRequest {
    public DemoPostApi() {
        super("MeiTuanDemoApi_method");
    }

    @Override
    protected Boolean requestApi(NetCore netCore) throws JSONException {
        // The parser turns any reply into true and the error handler turns any failure into false,
        // while requestApi itself returns false whatever callApi yields.
        netCore.callApi("GC", "/dsadm/api/json",
                "notify_screens_interact", new JSONObject()
                .put("member_name", "幸运星").put("prize", "50").put("shop_id", "18402").toString(),
                new ResponseParser<Boolean>() {
                    @Override
                    public Boolean parse(String result) {
                        return true;
                    }
                }, e -> false);
        return false;
    }
}
