/*
 * Process-wide singleton that runs either a TCP ChannelServer or ChannelClient and finds the
 * server over UDP when no address is known. connect picks the role from the ServerAddress: kind
 * 100 makes a server, anything else a client, which either connects directly when secure or
 * broadcasts clientAsk repeatedly until a server reply names its IP and port. Handlers registered
 * beforehand are copied into the new channel, and channel and UDP events are fanned out to
 * registered Listener objects under a shared lock. close tears all of this down so connect can be
 * called again.
 */
package socket;

import app.message.BinaryRunner;
import app.message.CallFactory;
import app.message.PoolableObject;
import app.message.PooledPair;
import app.message.ReflectiveCall;
import app.util.Logger;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import ashy.earl.common.app.App;

import com.smart.oksocket.core.ChannelClient;
import com.smart.oksocket.core.ChannelServer;
import com.smart.oksocket.core.PacketCodec;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import app.network.NetworkUtils2;

import net.renvavik.ServerAddress;

import udpsocket.UdpManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {

    /**
     * Posted to the main task by handleUdpMulticast; unpacks the pooled pair as IP string and
     * boxed port and calls connectTo, so the client is set up from the main task rather than
     * inside the UDP callback.
     */
    private static final BinaryRunner connectServerAction = new BinaryRunner(SocketManager.class, "connectServer") {

        public Void invoke(SocketManager self, PooledPair arg) {
            self.connectTo((String) arg.first, ReflectiveCall.unboxInteger((Integer) arg.second));
            return null;
        }

        @Override
        public Object run(Object self, PoolableObject arg) {
            return invoke((SocketManager) self, (PooledPair) arg);
        }
    };


    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile SocketManager instance;
    /**
     * Packet codecs by message type; only those present when connect runs are copied into the new
     * server or client.
     */
    private final SparseArray<PacketCodec> handlers = new SparseArray<>();
    /**
     * Guards iteration over listeners in every notify and dispatch method.
     */
    private final Object lock = new Object();
    private final List<Listener> listeners = new ArrayList<>();
    private final ChannelServer.ChannelListener serverListener = new ChannelServer.ChannelListener() {
        @Override
        public boolean onMessage(ChannelServer.ClientInfo2 client2, int type, Object object) {
            return dispatchMessage(client2, type, object);
        }

        @Override
        public void onClientStateChanged(ChannelServer.ClientInfo2 client2) {
            // Client connection changes reach listeners through onReceive.
            notifyMessageReceived(client2);
        }

        @Override
        public void onServerStateChanged(boolean start) {
            // The UDP responder lives only while the TCP server is started; starting it also
            // broadcasts the server address once.
            if (start) {
                startServerUdp();
            } else {
                stopServerUdp();
            }
            notifyServerState(start);
        }
    };
    private final ChannelClient.ClientListener clientListener = new ChannelClient.ClientListener() {
        @Override
        public boolean onMessage(int type, Object custom) {
            return dispatchCallback(type, custom);
        }

        @Override
        public void onStateChanged() {
            int status = SocketManager.this.client.getState();
            // Only states 1 and 4 are logged; every state, including others, is still passed to
            // listeners.
            switch (status) {
                case 1: {
                    Log.e("OkSocket", "#### client status stop ####");
                    break;
                }
                case 4: {
                    Log.i("OkSocket", "###### client status connected #####");
                    break;
                }
            }
            SocketManager.this.notifyClientState(status);
        }
    };
    // for server
    private ChannelServer server;
    // for client
    private ChannelClient client;
    private ServerAddress config;
    /**
     * what code identifying the discovery retry in handler's queue.
     */
    private final int retryMessage = 0x110;
    private final long retryDelay = 5 * 1000;
    /**
     * Runs on the main looper; each retry message schedules the next before asking, giving a
     * clientAsk every 5 seconds until handleUdpMulticast or close removes it.
     */
    private final Handler handler = new Handler(App.requireContext().getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == retryMessage) {
                // client ask udp message every "retryDelay" util discover server ip.
                scheduleRetry(retryDelay);
                askServer();
            }
        }
    };
    /**
     * Address of the last server found over UDP; a repeated broadcast with the same pair is
     * ignored so the client is not set up again. close resets it.
     */
    private String udpServerIp = null;
    private int udpServerPort = 0;
    private UdpManager.UdpListener udpServerListener = null;
    private UdpManager.UdpListener udpClientListener = null;

    private SocketManager() {
    }

    private void notifyServerState(boolean start) {
        synchronized (lock) {
            for (Listener l : listeners) {
                l.onServerStateChanged2(start);
            }
        }
    }

    private void notifyClientState(int state) {
        synchronized (lock) {
            for (Listener l : listeners) {
                l.onClientStateChanged(state);
            }
        }
    }

    private void handleClientAsk(String text) {

        String msgType = null;
        try {
            msgType = new JSONObject(text).optString("type");
            // Only clientAsk messages get a reply; other types are ignored and malformed JSON is
            // only logged.
            if ("clientAsk".equals(msgType)) {
                sendServerBroadcast();
            }
        } catch (JSONException e) {
            Log.w("OkSocket", "handleClientAsk() ignore invalid data", e);
        }
    }

    private void sendServerBroadcast() {
        String localIp = NetworkUtils2.getLocalIp();
        // Without a local IP nothing is sent, and clients keep polling.
        if (TextUtils.isEmpty(localIp)) {
            Log.e("OkSocket", "serverSendUDP() localIp = " + localIp);
            return;
        }
        // get the text without whitespace.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"type\":\"server\",");
        sb.append("\"serverIp\":\"").append(localIp).append("\",");
        // The advertised port is config's weight, the same value connect passes to server.setPort;
        // weight 9000 yields {"type":"server","serverIp":"<ip>","serverPort":9000}.
        sb.append("\"serverPort\":").append(config.getWeight());
        sb.append("}");
        String text = sb.toString();
        UdpManager.getInstance().send(text);
    }

    private void startClientUdp() {
        // Stopping first removes any previous client listener so repeated starts never stack
        // listeners; a fresh listener is made each time.
        stopClientUdp();
        initializeUdpClientListener();
        UdpManager.getInstance().addListener(udpClientListener);
        UdpManager.getInstance().startClient(config);
    }

    private void startServerUdp() {
        stopServerUdp();
        initializeUdpServerListener();
        UdpManager.getInstance().addListener(udpServerListener);
        UdpManager.getInstance().startServer(config);
    }

    private void stopClientUdp() {
        // Both stop methods call stop on the single UdpManager instance, so stopping either role
        // stops the shared UdpManager.
        if (udpClientListener != null) {
            UdpManager.getInstance().removeListener(udpClientListener);
        }
        UdpManager.getInstance().stop();
        udpClientListener = null;
    }

    private void stopServerUdp() {
        if (udpServerListener != null) {
            UdpManager.getInstance().removeListener(udpServerListener);
        }
        UdpManager.getInstance().stop();
        udpServerListener = null;
    }

    private void handleUdpMulticast(String text) {
        String msgType = null;
        try {
            JSONObject jsonObject = new JSONObject(text);
            msgType = jsonObject.optString("type");
            if ("server".equals(msgType)) {
                // The retry is cancelled before ip and port are checked, so a server message
                // missing either ends polling without a connect.
                handler.removeMessages(retryMessage);
                String ip = jsonObject.optString("serverIp", "");
                int port = jsonObject.optInt("serverPort", 0);
                if (TextUtils.isEmpty(ip) || port == 0) {
                    return;
                }
                // Only a new IP or port triggers setup, posted through connectServerAction with
                // the pair boxed.
                if (!TextUtils.equals(udpServerIp, ip) || udpServerPort != port) {
                    Log.d("OkSocket", "initializeUdpClientListener -> receiveUdpMulticast() data = " + text);
                    udpServerIp = ip;
                    udpServerPort = port;
                    App.getMainTask().post(CallFactory.newBinaryTaskWithArgs(connectServerAction, this, udpServerIp, udpServerPort));
                }
            }
        } catch (JSONException e) {
            Log.w("OkSocket", "handleUdpMulticast() ignore invalid data", e);
        }
    }

    private void askServer() {
        UdpManager.getInstance().send("{\"type\":\"clientAsk\"}");
    }

    private void connectTo(String serverIp, int serverPort) {
        // Does nothing when no client exists, for example if close ran before the posted task.
        if (this.client != null) {
            this.client.setup(serverIp, serverPort);
        }
    }

    public static SocketManager getInstance() {
        // The unsynchronised check avoids locking once the instance exists.
        if (instance == null) {
            synchronized (SocketManager.class) {
                if (instance == null) {
                    instance = new SocketManager();
                }
            }
        }

        return instance;
    }

    private void scheduleRetry(long millis) {
        // Removing pending retries first keeps at most one retry queued.
        handler.removeMessages(retryMessage);
        handler.sendEmptyMessageDelayed(retryMessage, millis);
    }

    private void initializeUdpClientListener() {
        udpClientListener = new UdpManager.UdpListener() {
            @Override
            public void onMessage(String arg0) {
                handleUdpMulticast(arg0);
            }

            @Override
            public void onException2(Exception arg0) {
                Log.d("OkSocket", "initializeClientListener() exception = " + arg0.getMessage());
                SocketManager.this.notifyException(500, arg0.getMessage());
            }

            @Override
            public void onStarted2() {
                Log.d("OkSocket", "initializeUdpClientListener -> socketStarted()");
                // Delay 0 sends the first clientAsk right after the UDP client starts, then every
                // retryDelay.
                scheduleRetry(0);
            }
        };
    }

    private void initializeUdpServerListener() {
        udpServerListener = new UdpManager.UdpListener() {

            @Override
            public void onStarted2() {
                Log.d("OkSocket", "initializeUdpServerListener -> socketStarted()");
                // The server announces itself once on start and afterwards only in reply to
                // clientAsk.
                sendServerBroadcast();
            }

            @Override
            public void onException2(Exception arg0) {
                Log.d("OkSocket", "initializeServerListener() exception = " + arg0.getMessage());
                SocketManager.this.notifyException(500, arg0.getMessage());
            }

            @Override
            public void onMessage(String arg0) {
                Log.d("OkSocket", "initializeUdpServerListener -> receiveUdpMulticast() data = " + arg0);
                handleClientAsk(arg0);
            }
        };
    }

    private void notifyMessageReceived(ChannelServer.ClientInfo2 client) {
        synchronized (lock) {
            for (Listener l : this.listeners) {
                l.onReceive(client);
            }
        }
    }

    private void notifyException(int code, String desc) {
        synchronized (lock) {
            for (Listener l : this.listeners) {
                l.onError(code, desc);
            }
        }
    }

    // 派发消息
    private boolean dispatchMessage(ChannelServer.ClientInfo2 client, int type, Object object) {
        // Listeners are asked in registration order; the first to return true stops the loop and
        // later ones never see the message. Returns false when none consumes it or no listener
        // exists.
        synchronized (lock) {
            for (Listener l : this.listeners) {
                boolean ret = l.onDispatch(client, type, object);
                if (ret) {
                    return true;
                }
            }
            return false;
        }
    }

    // 派发自定义消息
    private boolean dispatchCallback(int type, Object custom) {
        // Same first-true-wins rule as dispatchMessage, for packets arriving at the client.
        synchronized (lock) {
            for (Listener l : this.listeners) {
                boolean ret = l.onCustomDispatch(type, custom);
                if (ret) {
                    return true;
                }
            }
            return false;
        }
    }

    public SocketManager registerHandler(int type, PacketCodec handler) {
        // A second codec for the same type throws IllegalAccessError; codecs must be registered
        // before connect to reach the channel.
        PacketCodec old = this.handlers.get(type);
        if (old != null) {
            throw new IllegalAccessError("type[" + type + "] already registed:" + old);
        } else {
            this.handlers.put(type, handler);
            return this;
        }
    }

    // 增加消息监听器
    public SocketManager addListener(Listener listener) {
        this.listeners.add(listener);
        return this;
    }

    // 关闭
    public void close() {
        synchronized (lock) {
            this.listeners.clear();
            this.handlers.clear();
        }
        this.listeners.clear();
        this.handlers.clear();

        // Both UDP roles are stopped and pending retries removed so no clientAsk fires after
        // close.
        stopServerUdp();
        stopClientUdp();
        handler.removeMessages(retryMessage);

        if (this.server != null) {
            ChannelServer server = this.server;
            // The listener is removed before stop, so shutdown state changes are not forwarded.
            server.removeListener(serverListener);
            server.stop();
            this.server = null;
        }

        if (this.client != null) {
            ChannelClient client = this.client;
            client.removeClientHandler(clientListener);
            client.teardown();
            this.client = null;
        }

        // Clearing the discovered address lets the next discovery connect even to the same server.
        this.udpServerIp = null;
        this.udpServerPort = 0;
    }

    // 客户端发送消息到服务端
    public void sendToServer(int type, Object obj) {
        // Does nothing unless this manager was connected as a client.
        if (client != null) {
            Logger.debug("OkSocket", "client send message to Server");
            client.sendMsgToServer(type, obj);
        }
    }

    // 服务端发送消息到客户端
    public void sendToClient(ChannelServer.ClientInfo2 client, int type, Object obj) {
        // Does nothing unless this manager was connected as a server.
        if (server != null) {
            Logger.debug("OkSocket", "server send message to client");
            this.server.sendToClient(client, type, obj);
        }
    }

    public void connect(ServerAddress address) {
        this.config = address;
        boolean secure = address.isSecure();
        // Kind 100 selects server mode in both branches, listening on the address weight; other
        // kinds make a client. Secure clients connect straight to the configured socket address,
        // while normal clients find the server over UDP.
        if (secure) {
            // create secure server or client
            int kind = address.getKind();
            if (kind == 100) {
                int port = address.getWeight();
                this.server = new ChannelServer(1L);
                this.server.addListener(serverListener);
                for (int index = 0; index < this.handlers.size(); index++) {
                    int type = this.handlers.keyAt(index);
                    PacketCodec h = this.handlers.get(type);
                    this.server.registerConverter(type, h);
                }
                this.server.setPort(port);
            } else {
                InetSocketAddress socket = address.getAddress();
                String ip = socket.getHostString();
                int port = socket.getPort();
                this.client = new ChannelClient(1L);
                this.client.addClientHandler(clientListener);
                for (int index = 0; index < this.handlers.size(); index++) {
                    int type = this.handlers.keyAt(index);
                    PacketCodec h = this.handlers.get(type);
                    this.client.registMsg(type, h);
                }
                this.client.setup(ip, port);
            }
        } else {
            // normal
            int weight = address.getWeight();
            if (address.getKind() == 100) {
                this.server = new ChannelServer(1L);
                this.server.addListener(serverListener);
                for (int index = 0; index < this.handlers.size(); index++) {
                    int type = this.handlers.keyAt(index);
                    PacketCodec h = this.handlers.get(type);
                    this.server.registerConverter(type, h);
                }
                this.server.setPort(weight);
            } else {
                // udp get ip and port
                this.client = new ChannelClient(1L);
                this.client.addClientHandler(clientListener);
                for (int index = 0; index < this.handlers.size(); index++) {
                    int type = this.handlers.keyAt(index);
                    PacketCodec h = this.handlers.get(type);
                    this.client.registMsg(type, h);
                }
                // No TCP setup here; connectTo runs once a server broadcast arrives.
                startClientUdp();
            }
        }
    }

    // 删除消息监听器
    public void removeListener(Listener l) {
        this.listeners.remove(l);
    }

    // 回调类
    public static abstract class Listener {
        /**
         * All callbacks default to no-ops so subclasses override only what they need.
         */
        public void onReceive(ChannelServer.ClientInfo2 client) {
        }

        public void onError(int code, String desc) {
        }

        /**
         * Returning true consumes the message and stops dispatch to later listeners.
         */
        public boolean onDispatch(ChannelServer.ClientInfo2 client, int type, Object object) {
            return false;
        }

        public boolean onCustomDispatch(int type, Object object) {
            return false;
        }

        public void onServerStateChanged2(boolean start) {
        }

        /**
         * Receives the raw ChannelClient state value, such as 1 or 4 seen in clientListener.
         */
        public void onClientStateChanged(int state) {
        }
    }

}
