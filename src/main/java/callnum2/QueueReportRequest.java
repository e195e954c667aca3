/*
 * Sends a signed multipart form POST to the queue report endpoint and returns the response body as
 * text. The form combines the QueueRequestParams fields with fixed "v" and "fmt" values.
 * requestApi runs the call synchronously and turns any non-200 status into a NetCoreException that
 * carries the body.
 */
package callnum2;

import app.util.Logger;

import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class QueueReportRequest extends ApiRequest {

    private QueueRequestParams params;

    public QueueReportRequest(QueueRequestParams params) {
        super("QiXinTian");
        this.params = params;
    }

    /**
     * The form part names req, appid, v, ts, sig and fmt are what the endpoint reads; ts is the
     * signer's timestamp as a decimal string.
     */
    private Request getRequest() {
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("req", this.params.getReq())
                .addFormDataPart("appid", this.params.getAppId())
                .addFormDataPart("v", "2.0")
                .addFormDataPart("ts", String.valueOf(this.params.getTimestamp()))
                .addFormDataPart("sig", this.params.getSig())
                .addFormDataPart("fmt", "JSON")
                .build();
        Request request = new Request.Builder()
                .url("https://api.acewill.net/queue/showqueuereport")
                .post(body)
                .build();
        return request;
    }

    @Override
    protected String requestApi(NetCore core) throws IOException {
        // The shared NetCore client is used with a 30 s setting instead of the client passed in as
        // core.
        Response response = NetCore.getInstance().getHttpClient(30000L).newCall(getRequest()).execute();
        ResponseBody responseBody = response.body();
        // A missing body becomes "", so a 200 with no body returns the empty string, which
        // handleCallNumResponse only logs.
        String responseStr = responseBody == null ? "" : responseBody.string();
        if (response.code() != 200) {
            throw new NetCoreException(5, response.code(), responseStr, null, responseStr);
        } else {
            Logger.debug("QiXinTianCallNum  ", "[Callnum]  onResponse : " + responseStr);
            return responseStr;
        }
    }
}
