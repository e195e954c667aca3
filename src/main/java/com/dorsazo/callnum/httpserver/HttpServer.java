/*
 * Runs an embedded AsyncHttpServer that accepts JSON POSTs on three paths (call-number data, menu
 * orders and the queue machine's called list). Each body is parsed with Gson or org.json, the
 * result is passed to every registered ServerListener, and the reply carries a status code plus
 * either an echo of the parsed data or error text. Listener callbacks run synchronously inside the
 * request handler, before the response is sent. onStart registers the routes and binds to the
 * constructor's port; onStop clears the running flag so onStart can run again.
 */
package com.dorsazo.callnum.httpserver;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.httpserver.bean.MenuOrderData;
import com.dorsazo.callnum.httpserver.bean.RequestData;
import com.dorsazo.callnum.httpserver.bean.TableCallData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

public class HttpServer {

    private final String TAG = "HttpServer";

    private final String URI_CALL = "callnumber";
    private final String URI_MENU = "allfood";

    //排队机数据接口地址
    private final String URI_HLL_QUEUEUP = "scs/queueup";

    private Gson gson = new Gson();
    private final AsyncHttpServer server =new AsyncHttpServer();
    private final AsyncServer mAsyncServer = new AsyncServer();
    /**
     * Makes a second onStart a no-op while running; only onStop resets it.
     */
    private boolean isRunningBool = false;
    /**
     * Adding the same listener twice makes it receive every event twice; removeListener drops one
     * occurrence.
     */
    private List<ServerListener> list = new ArrayList<>();
    /**
     * Port handed to listen in onStart.
     */
    private final int mPost;

    /**
     * @param port 启动端口
     */
    public HttpServer(int port) {
        mPost = port;
    }

    public void addListener(ServerListener listener) {
        list.add(listener);
    }

    public interface ServerListener{

        /**
         * 叫号机数据
         */
        void onRequestData(RequestData beans,String jsonStr);

        /**
         * 点餐机数据
         */
        void onMenuData(MenuOrderData rsp);


        /**
         * 排队机数据,已叫列表
         * @param calledData 已叫数据
         * @param callinging 正在呼叫的数据
         */
        void onHLLQueueCallList(List<TableCallData>calledData,JSONObject callinging);
    }

    /**
     * Notifies listeners in registration order with the parsed list and the possibly null calling
     * object.
     */
    public void onHLLQueueCallListListener(List<TableCallData>calledData,JSONObject callinging){
        for (ServerListener listener : list){
            listener.onHLLQueueCallList(calledData,callinging);
        }
    }

    public void onMenuListener(MenuOrderData rsp){
        for (ServerListener listener : list){
            listener.onMenuData(rsp);
        }
    }

    public void onNotifyListener(RequestData beans,String jsonStr){
        for (ServerListener listener : list){
            listener.onRequestData(beans,jsonStr);
        }
    }

    public void removeListener(ServerListener listener) {
        list.remove(listener);
    }

    public void onStart(){
        if (isRunningBool){
            return;
        }
        // Stops any earlier listening before the routes are registered and listen is called again.
        server.stop();
        isRunningBool = true;

        /**
         * 叫号机接口服务
         */
        server.post("/" + URI_CALL, (request, response) -> {
            // The handler expects the body to have been parsed as a JSONObjectBody, so clients
            // must send JSON.
            String json = ((JSONObjectBody)request.getBody()).get().toString();
            if (TextUtils.isEmpty(json)) {
                response.code(HttpURLConnection.HTTP_BAD_REQUEST).send("body is null!");
                return;
            }

            String body = null;
            RequestData beans = null;

            try {
                beans = gson.fromJson(json, RequestData.class);

                // The re-serialized bean becomes the reply. On a syntax error, body holds the
                // exception text, but beans stays null, so the check below answers 400 instead.
                body = gson.toJson(beans);

            } catch (JsonSyntaxException e) {
                Log.e(TAG, "server() gson.fromJson(json,MenuOrderData.class) -> " + e.toString());
                body = e.toString();
            }

            // The method field is required. For example, {"a":1} parses into a bean whose method
            // is null and gets a 400 without notifying listeners.
            if (beans == null || beans.getMethod() == null) {
                response.code(HttpURLConnection.HTTP_BAD_REQUEST).send("method is null! Method is a required parameter!");
                return;
            }

            // Listeners get both the bean and the raw request JSON, so they can read fields the
            // bean does not map.
            onNotifyListener(beans,json);
            response.code(HttpURLConnection.HTTP_OK).send(body);
        });

        /**
         * 点餐机接口服务
         */
        server.post("/" + URI_MENU, (request, response) -> {
            String json = ((JSONObjectBody)request.getBody()).get().toString();
            if (TextUtils.isEmpty(json)) {
                response.code(HttpURLConnection.HTTP_BAD_REQUEST).send("body is null!");
                return;
            }

            String body = null;

            try {
                MenuOrderData menuOrderData = gson.fromJson(json, MenuOrderData.class);
                // Listeners are told before the reply is sent. A JsonSyntaxException skips
                // notification and returns 400 with the exception text.
                onMenuListener(menuOrderData);

                body = gson.toJson(menuOrderData);

            } catch (JsonSyntaxException e) {
                Log.e(TAG, "server() gson.fromJson(json,MenuOrderData.class) -> " + e.toString());
                body = e.toString();
                response.code(HttpURLConnection.HTTP_BAD_REQUEST).send(body);
                return;
            }

            response.code(HttpURLConnection.HTTP_OK).send(body);
        });

        /**
         * 排队机接口服务
         */
        server.post("/" + URI_HLL_QUEUEUP, (request, response) -> {
            String json = ((JSONObjectBody)request.getBody()).get().toString();
            Log.d(TAG, "startServer() [URI_HLL_QUEUEUP] body = " + json);
            if (TextUtils.isEmpty(json)) {
                response.code(HttpURLConnection.HTTP_BAD_REQUEST).send("body is null!");
                return;
            }

            // The envelope always says code 200 and isSuccess true, even in 400 replies; only the
            // data field distinguishes success from the error text.
            JSONObject body = new JSONObject();
            try {
                body.put("code", 200);
                body.put("isSuccess",true);

                JSONObject rspBody = new JSONObject(json);
                JSONArray calldata = rspBody.optJSONArray("calldata");
                JSONObject calling = rspBody.optJSONObject("calling");

                // A missing or non-array calldata gives a 400. The calling object is optional and
                // reaches listeners as null when absent.
                if (calldata == null){
                    body.put("data","calldata is null!!!");
                    response.code(HttpURLConnection.HTTP_BAD_REQUEST).send(body.toString());
                    return;
                }

                // The TypeToken keeps the generic List element type, so Gson builds TableCallData
                // objects rather than maps.
                List<TableCallData> rstData = gson.fromJson(calldata.toString(), new TypeToken<List<TableCallData>>(){}.getType());
                onHLLQueueCallListListener(rstData,calling);

                // Echoes the parsed list back as a JSON string inside data.
                body.put("data",gson.toJson(rstData));

            } catch (JSONException e) {
                Log.e(TAG, "server() gson.fromJson(json,TableCallData.class) -> " + e.getMessage());
                try {
                    body.put("data",e.getMessage());
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                response.code(HttpURLConnection.HTTP_BAD_REQUEST).send(body.toString());
                return;
            }

            response.code(HttpURLConnection.HTTP_OK).send(body.toString());
        });

        // Binds on the constructor's port using this instance's own AsyncServer.
        server.listen(mAsyncServer,mPost);
    }

    public void onStop(){
        // Clearing the flag lets a later onStart register routes and listen again.
        isRunningBool = false;
        server.stop();
    }
}
