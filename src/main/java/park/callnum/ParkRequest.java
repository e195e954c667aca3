/*
 * Performs one POST call to the parking service for a named operation and reduces the reply to a
 * compact JSONArray for ParkCallNum. The operation name is appended to the base URL, and the
 * already encrypted query is wrapped as the data field of a JSON body. The reply's data array is
 * then reshaped according to the operation. requestApi returns null when the service reports a
 * nonzero resCode, the body is missing, or data is empty.
 */
package park.callnum;

import app.util.Logger;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ParkRequest extends ApiRequest {
    /**
     * Operation name such as GetFreeSpaceNum or GetSpaceInfo; it chooses both the URL path and how
     * the reply is reshaped.
     */
    private String requestType;
    private String body;
    private final String baseUrl = "http://172.20.10.254:8099/api/find/";

    private String mockFloorJson = "{\"data\":[{\"parkId\":1,\"parkName\":\"示例机构\",\"floorId\":3,\"floorName\":\"B1\",\"areaId\":2,\"areaName\":\"负一 1区\",\"freeSpaceNum\":34,\"totalSpaceNum\":174},{\"parkId\":1,\"parkName\":\"示例机构\",\"floorId\":8,\"floorName\":\"B5\",\"areaId\":21,\"areaName\":\"负五 3区\",\"freeSpaceNum\":236,\"totalSpaceNum\":261},{\"parkId\":1,\"parkName\":\"示例机构\",\"floorId\":6,\"floorName\":\"B2\",\"areaId\":9,\"areaName\":\"负二 2区\",\"freeSpaceNum\":89,\"totalSpaceNum\":393},{\"parkId\":1,\"parkName\":\"示例机构\",\"floorId\":5,\"floorName\":\"B3\",\"areaId\":12,\"areaName\":\"负三 2区\",\"freeSpaceNum\":139,\"totalSpaceNum\":509},{\"parkId\":1,\"parkName\":\"示例机构\",\"floorId\":7,\"floorName\":\"B4\",\"areaId\":17,\"areaName\":\"负四 3区\",\"freeSpaceNum\":291,\"totalSpaceNum\":439}],\"resCode\":0,\"resMsg\":null}";
    private String mockSpaceJson = "{\"data\":[{\"parkId\":1,\"parkName\":\"示例机构\",\"spaceNo\":\"B4436\",\"status\":0},{\"parkId\":1,\"parkName\":\"示例机构\",\"spaceNo\":\"B4316\",\"status\":0},{\"parkId\":1,\"parkName\":\"示例机构\",\"spaceNo\":\"B4382\",\"status\":0},{\"parkId\":1,\"parkName\":\"示例机构\",\"spaceNo\":\"B4228\",\"status\":1},{\"parkId\":1,\"parkName\":\"示例机构\",\"spaceNo\":\"B4043\",\"status\":0},{\"parkId\":1,\"parkName\":\"示例机构\",\"spaceNo\":\"B4366\",\"status\":0},{\"parkId\":1,\"parkName\":\"示例机构\",\"spaceNo\":\"B4203\",\"status\":0},{\"parkId\":1,\"parkName\":\"示例机构\",\"spaceNo\":\"B4361\",\"status\":1},{\"parkId\":1,\"parkName\":\"示例机构\",\"spaceNo\":\"B4352\",\"status\":1},{\"parkId\":1,\"parkName\":\"示例机构\",\"spaceNo\":\"B4362\",\"status\":1},{\"parkId\":1,\"parkName\":\"示例机构\",\"spaceNo\":\"B4345\",\"status\":1}],\"resCode\":0,\"resMsg\":null}";

    public ParkRequest(String requestTypeIn, String bodyin ) {
        super("park_call");
        this.body = bodyin;
        this.requestType = requestTypeIn;
    }

    /**
     * The value goes in as-is, without JSON escaping, between quotes as the data field; for
     * example, abc gives {"data":"abc"}.
     */
    private String wrapBody(String value) {
          return "{\"data\":\"" + value +"\"}";
    }

    @Override
    protected JSONArray requestApi(NetCore core) throws IOException, JSONException {
        // Uses the shared client from CallNumManager for every request.
        OkHttpClient client = CallNumManager.getInstance().getHttpClient();

        RequestBody formBody = RequestBody.create(MediaType.parse("application/json"), wrapBody(body));
        String url = baseUrl + requestType;
        Request request = new Request.Builder()
                .url(url)
                .addHeader("user", "YOUR_API_USER")
                .addHeader("pwd", "YOUR_API_PASSWORD")
                .post(formBody)
                .build();

        Response response;
        try {
            response = client.newCall(request).execute();
        } catch(IOException e) {
            // Transport failures are rethrown in the form produced by NetCore.mapIoException.
            throw NetCore.mapIoException(e);
        }
        // Any status other than 200, including other 2xx codes, fails with a NetCoreException
        // carrying 4 and the HTTP status.
        if(response.code() != 200) throw new NetCoreException(
                4,
                response.code()
        );

        ResponseBody responseBody = response.body();
        if(responseBody == null) return null;

        String json = responseBody.string();
        Logger.debug("ParkRequestApi", "requestApi() json = " + json);

        JSONObject jsobj = new JSONObject(json);
        JSONArray list = null;
        // getInt throws JSONException when resCode is absent; any nonzero value yields null
        // instead of an error.
        int temp = jsobj.getInt("resCode");
        if (temp != 0) {
            return null;
        }
        // list stays null when data is missing or empty, so an empty reply also returns null.
        JSONArray data = jsobj.optJSONArray("data");
        if (data != null && data.length() > 0) {
            list = new JSONArray();
            // Summary entries keep floorName and rename freeSpaceNum and totalSpaceNum to freeNum
            // and totalNum; missing numbers become 0 through optInt.
            if ("GetFreeSpaceNum".equals(requestType)) {
                //区域信息
                for (int i = 0; i < data.length(); i++) {
                    String floorName = data.getJSONObject(i).optString("floorName");
                    int freeNum = data.getJSONObject(i).optInt("freeSpaceNum");
                    int totalSpaceNum = data.getJSONObject(i).optInt("totalSpaceNum");
                    JSONObject object = new JSONObject();
                    object.put("floorName", floorName);
                    object.put("freeNum", freeNum);
                    object.put("totalNum", totalSpaceNum);
                    list.put(object);
                }
            } else {
                //车位信息
                for (int i = 0; i < data.length(); i++) {
                    String spaceNo = data.getJSONObject(i).optString("spaceNo");
                    // Codes longer than four characters lose their first two characters, so B4436
                    // becomes 436; shorter codes are kept whole.
                    if (spaceNo != null && spaceNo.length()  > 4) {
                         spaceNo = spaceNo.substring(2);
                    }
                    // A missing status becomes 0 through optInt.
                    int status = data.getJSONObject(i).optInt("status");
                    JSONObject object = new JSONObject();
                    object.put("spaceNo", spaceNo);
                    object.put("status", status);
                    list.put(object);
                }
            }
        }
        return list;
    }
}
