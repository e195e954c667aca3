package com.dorsazo.callnum.tcslpos;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import ashy.earl.common.app.App;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.tcslpos.bean.TCSLCall;
import com.dorsazo.callnum.tcslpos.bean.TCSLPlayList;

import app.callhelper.CallHelper;
import udp.UdpClient;
import app.util.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCSLCallManager {
    private static TCSLCallManager instance;
    private final String tag = "TCSLCallManager";
    /**
     * The only observer; while it is null, notifyStatus and dispatchData drop their events.
     */
    private CallManagerListener stateListener;

    /**
     * Handles CallHelper results: each is a JSON array whose first element holds
     * hdlwaitcall.datas, an encrypted string that decryptData turns into the same push JSON the
     * socket sends.
     */
    private final CallHelper.CallListener dataListener = new CallHelper.CallListener() {
        @Override
        public void onResult(String result) {
            Logger.warn("getData", result);
            try {
                String decryptData = decryptData(new JSONArray(result).getJSONObject(0).getJSONObject("hdlwaitcall").getString("datas"));
                JSONObject data1 = new JSONObject(decryptData);
                String str = data1.optString("PushAction");
                int errorCode = data1.optInt("errorCode");
                // Any nonzero errorCode discards the whole push, keep-alives included.
                if (0 != errorCode) {
                    return;
                }

                // A keep-alive re-arms the watchdog; removing the pending MSG_KEEP_ALIVE first
                // means only the latest one counts, so the socket is dropped only after 12 s with
                // no Push_Keep.
                if (TextUtils.equals(str, "Push_Keep")) {
                    notifyStatus(5604, "星桥设备和天财商龙平板通信正常，定时通信检测结果正常");
                    handler.removeMessages(MSG_KEEP_ALIVE);
                    handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE, 12 * 1000);
                    Logger.warn("getData", "Push_keep");
                }
                // Push_Keep falls through to here, and a keep-alive without a data object stops at
                // this return.
                JSONObject dataJSONObject = data1.optJSONObject("data");
                if (null == dataJSONObject) {
                    return;
                }

                if (TextUtils.equals(str, "push_play")) {
                    // Play pushes are ignored until a wait-info push has filled callList, because
                    // the called number is stamped onto its entries.
                    if (!callList.isEmpty()) {
                        parsePlayList(dataJSONObject);
                        Logger.warn("getData", "push_play");
                    }
                    return;
                }

                if (!TextUtils.equals(str, "Push_Wait_Info")) return;
                parseWaitInfo(dataJSONObject);

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onError(int code, String error) {
            notifyStatus(code, error);
        }
    };

    /**
     * True if the name holds any ASCII letter; parsePlayList uses this to find the lettered part
     * of a called number.
     */
    private boolean hasLetters(String str) {
        Pattern pattern = Pattern.compile("[a-zA-Z]");
        return pattern.matcher(str).find();
    }

    /**
     * Latest waiting list; parseWaitInfo replaces it wholesale and parsePlayList edits its entries
     * in place.
     */
    private final List<TCSLCall> callList = new ArrayList<>();
    /**
     * Same push handling as dataListener, but for plain JSON text read from the WebSocket.
     */
    private final TcslWebSocketClient.ConnectionListener socketListener = new TcslWebSocketClient.ConnectionListener() {

        @Override
        public void onCmd(String data) {
            Logger.debug("TCSLCallManager", "TCSL ~ Socket Listener data：" + data);

            try {
                JSONObject data1 = new JSONObject(data);
                String str = data1.optString("PushAction");
                int errorCode = data1.optInt("errorCode");
                if (0 != errorCode) {
                    return;
                }

                if (TextUtils.equals(str, "Push_Keep")) {
                    notifyStatus(5604, "星桥设备和天财商龙平板通信正常，定时通信检测结果正常");
                    handler.removeMessages(MSG_KEEP_ALIVE);
                    handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE, 12 * 1000);
                }
                JSONObject dataJSONObject = data1.optJSONObject("data");
                if (null == dataJSONObject) {
                    return;
                }

                if (TextUtils.equals(str, "push_play")) {
                    if (!callList.isEmpty()) {
                        parsePlayList(dataJSONObject);
                    }
                    return;
                }

                if (!TextUtils.equals(str, "Push_Wait_Info")) return;
                parseWaitInfo(dataJSONObject);

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onStateChanged(int state, String detail) {
            Logger.debug("TCSLCallManager", "TCSL ~ Socket Listener state -> " + TcslWebSocketClient.stateName(state) + ", detail -> " + detail);
            notifyStatus(5602, "与天财商龙服务通信状态发生变化，通信状态：" + TcslWebSocketClient.stateName(state));
            // Reaching state 3 arms the watchdog, so the connection must see a Push_Keep within 12
            // s or MSG_KEEP_ALIVE closes it and restarts the search.
            if (state == 3) {
                handler.removeMessages(MSG_KEEP_ALIVE);
                handler.sendEmptyMessageDelayed(MSG_KEEP_ALIVE, 12 * 1000);
            }

        }
    };
    private final Gson gson = new Gson();
    private final int MSG_SEARCH = 17;
    private final int MSG_NOTIFY_WAIT = 18;
    private final int MSG_KEEP_ALIVE = 19;
    /**
     * Owns all timing: MSG_SEARCH re-posts itself every 5 s until removed, MSG_NOTIFY_WAIT pushes
     * callList to the listener, and MSG_KEEP_ALIVE closes the socket and schedules a new search.
     */
    private final Handler handler = new Handler(App.requireContext().getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEARCH:
                    udpClient.sendMessage("{\"shopId\":\"getPort\"}");
                    notifyStatus(5603, "星桥设备正在搜索[天财商龙平板]设备IP，如果长时间停留此步骤请检查是否在同一个路由器");
                    handler.sendEmptyMessageDelayed(MSG_SEARCH, 5000);
                    break;
                case MSG_NOTIFY_WAIT:
                    notifyUpdate(callList);
                    break;
                case MSG_KEEP_ALIVE:
                    socketClient.close();
                    // Removing before re-posting keeps a single search loop running instead of
                    // stacking several.
                    handler.removeMessages(MSG_SEARCH);
                    handler.sendEmptyMessageDelayed(MSG_SEARCH, 5000);
            }
        }
    };

    /**
     * Address of the current socket, written by UDP callbacks and read by the duplicate check;
     * while empty, the next reply with an address always opens a socket.
     */
    private volatile String serverIp = "";
    private volatile String serverPort = "";

    private final UdpClient.Listener udpListener = new UdpClient.Listener() {
        @Override
        public void onRestart() {
            // A restarted UDP client resumes searching after 2 s.
            handler.removeMessages(MSG_SEARCH);
            handler.sendEmptyMessageDelayed(MSG_SEARCH, 2000);
        }

        @Override
        public void onError(Exception e) {
            serverIp = "";
            serverPort = "";
            handler.removeMessages(MSG_SEARCH);
        }

        @Override
        public void onMessage(String data) {
            if (TextUtils.isEmpty(data)) return;
            Logger.error(tag, data);
            try {
                JSONObject json = new JSONObject(data);
                String action = json.optString("action");
                // A reply with a nonempty action calls stop(), which closes the socket, detaches
                // this listener and clears the stored address; the ip and port in the same reply
                // are still processed below.
                if (!TextUtils.isEmpty(action)) {
                    notifyStatus(5607, "星桥设备已建立连接，等待数据传输");
                    stop();
                }
                String ip = json.optString("ip");
                String port = json.optString("port");
                Logger.debug(tag, "receiveUdpMulticast ~ ip:" + ip + ", port:" + port);
                notifyStatus(5601, "星桥叫号屏已经收到天财商龙设备的服务IP:" + ip + ":" + port + "，正在和天财商龙设备建立服务通信");
                if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) return;
                // Only a repeat of the current address on a connected socket ends the search; a
                // new address leaves MSG_SEARCH running, so the query repeats until a later reply
                // finds the socket connected.
                if (TextUtils.equals(ip, serverIp) &&
                        TextUtils.equals(port, serverPort) &&
                        socketClient.isConnected()) {
                    handler.removeMessages(MSG_SEARCH);
                    return;
                }
                serverIp = ip;
                serverPort = port;
                openSocket(serverIp, serverPort);

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    };

    private final UdpClient udpClient = new UdpClient();
    private final TcslWebSocketClient socketClient = new TcslWebSocketClient();

    private TCSLCallManager() {
        udpClient.setPorts(9001, 9002);
    }

    /**
     * Decrypts a Base64 string with AES in ECB mode under a fixed key and returns the plaintext as
     * UTF-8 text.
     */
    public static String decryptData(String encryptedData) {
        try {
            // Create a Cipher object with the AES/ECB/PKCS5Padding algorithm
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            // Create a SecretKeySpec from the given key string
            SecretKeySpec secretKey = new SecretKeySpec("REPLACE_WITH_KEY".getBytes(StandardCharsets.UTF_8), "AES");

            // Initialize the cipher with the secret key
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            // Base64 decode the encrypted data
            byte[] decodedData = Base64.decode(encryptedData, Base64.NO_WRAP);

            // Decrypt the data
            byte[] decryptedBytes = cipher.doFinal(decodedData);

            // Convert the decrypted bytes to a string
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as bad Base64, a wrong key length or bad padding, is rethrown
            // unchecked, so the callers' JSONException handlers do not catch it.
            throw new RuntimeException("Decryption failed", e);
        }
    }

    /**
     * Returns the shared instance, creating it under the class lock on first use; the second null
     * check stops two racing callers from both constructing one.
     */
    public static TCSLCallManager getInstance() {
        if (null != instance) {
            return instance;
        }

        synchronized (TCSLCallManager.class) {
            if (null == instance) {
                instance = new TCSLCallManager();
            }
        }
        return instance;
    }

    private void dispatchData(JSONArray data) {
        if (null != stateListener) {
            stateListener.onNotify(data);
        }
    }

    private void notifyStatus(int code, String message) {
        if (null != stateListener) {
            stateListener.onStatus(code, message);
        }
    }

    public interface CallManagerListener {
        void onStatus(int state, String code);

        void onNotify(JSONArray data);
    }


    /**
     * Serializes the list with Gson and reparses the text into an org.json array for the listener;
     * a parse failure is only logged and nothing is dispatched.
     */
    private void notifyUpdate(List<TCSLCall> list) {
        String jsonData = gson.toJson(list);
        try {
            JSONArray jsonArray = new JSONArray(jsonData);
            dispatchData(jsonArray);
        } catch (JSONException e) {
            Log.e("TCSLCallManager", "onNotifyUpdate ~ error ", e);
        }
    }


    // 更新等位信息
    private void parseWaitInfo(JSONObject data) {
        // waitinfos is a JSON string nested inside data, which Gson parses into TCSLCall entries.
        String dataJsonStr = data.optString("waitinfos");
        List<TCSLCall> serverList = gson.fromJson(dataJsonStr, new TypeToken<List<TCSLCall>>() {
        }.getType());
        List<TCSLCall> tempList = new ArrayList<>();
        for (TCSLCall server : serverList) {
            // A comma-separated calling field such as "12,15" becomes value ["12","15"] and
            // calling is cleared; entries without it are kept unchanged.
            if (!TextUtils.isEmpty(server.calling)) {
                List<String> calling = Arrays.asList(server.calling.split("\\,"));
                server.value = calling;
                server.calling = "";
                tempList.add(server);
                continue;
            }
            tempList.add(server);
        }

        // 更新本地列表
        callList.clear();
        callList.addAll(tempList);

        notifyStatus(5604, "星桥设备和天财商龙平板通信正常，天财商龙平板已成功推送[等位数据]到星桥设备");
        // The listener hears of the new list 1 s later through MSG_NOTIFY_WAIT; each push posts
        // its own message, so several quick pushes give several updates.
        handler.sendEmptyMessageDelayed(MSG_NOTIFY_WAIT, 1000);
    }

    // 接收叫号
    private void parsePlayList(JSONObject data) {
        String dataJsonStr = data.optString("play_list");
        List<TCSLPlayList> playList = gson.fromJson(dataJsonStr, new TypeToken<List<TCSLPlayList>>() {
        }.getType());
        // An empty play list leaves callList untouched and sends nothing.
        if (playList.isEmpty()) return;
        StringBuilder callNum = new StringBuilder();
        String msgModel = "";
        // Builds the number from sound names with ".mp3" removed, skipping a leading warn.mp3 and
        // always the last entry, and allowing only one lettered name; e.g. warn, A, 0, 1, 2, x
        // gives "A012", while warn, A, 0, B, 1, x stops at B and gives "A0".
        for (int i = 0; i < playList.size(); i++) {
            TCSLPlayList sound = playList.get(i);
            // 去除开头结尾的无关叫号语音
            if ((i == 0 && sound.name.equals("warn.mp3"))
                    || i == playList.size() - 1) {
                continue;
            }
            String pn = sound.name.replace(".mp3", "");
            // 遇到第二段含字母的语音时停止
            if (hasLetters(pn)) {
                if (!TextUtils.isEmpty(msgModel)) {
                    break;
                }
                msgModel = pn;
            }
            callNum.append(pn);
        }
        // 叫号
        for (int i = 0; i < callList.size(); i++) {
            TCSLCall serverList = callList.get(i);
            serverList.calling = callNum.toString();
            callList.set(i, serverList);
        }

        notifyStatus(5604, "星桥设备和天财商龙平板通信正常，天财商龙平板已成功推送[叫号数据]到星桥设备,叫号号码：" + callNum);

        // Unlike parseWaitInfo, the update is sent at once rather than after 1 s.
        handler.sendEmptyMessage(MSG_NOTIFY_WAIT);
    }

    // 建立socket连接
    private void openSocket(String ip, String port) {
        String address = "ws://" + ip + ":" + port;
        // setup2 receives socketListener, so pushes and state changes for this address flow into
        // the handlers above.
        socketClient.setup2(address, socketListener);
    }

    public void setListener(CallManagerListener listener) {
        stateListener = listener;
    }

    /**
     * true clears the stored address and any pending search, then attaches the UDP listener and
     * starts the client; false hands dataListener to CallHelper and stops CallHelper, leaving the
     * UDP and socket side to stop().
     */
    public void setRunning(Boolean state) {
        if (state) {
            serverIp = "";
            serverPort = "";
            handler.removeMessages(MSG_SEARCH);
            udpClient.addListener(udpListener);
            udpClient.start();
        } else {
            CallHelper.getInstance().setListener(dataListener);
            CallHelper.getInstance().stop();
        }
    }

    /**
     * Tears down the network side, meaning the socket, the search loop and the UDP client;
     * clearing the address makes the next reply open a fresh socket.
     */
    public void stop() {
        socketClient.close();
        handler.removeMessages(MSG_SEARCH);
        udpClient.removeListener(udpListener);
        udpClient.stop();
        serverIp = "";
        serverPort = "";
    }
}
