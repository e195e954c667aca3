/*
 * Runs a TCP channel server on a port: a ServerAccepter hands accepted sockets to onNewSocket,
 * which wraps each in a SocketWire and holds it as pending until it sends a hello (type 1) within
 * 3000 ms, after which it becomes a registered ClientInfo2 and gets a hello-ack (type 2). Wire
 * packets pass through the PacketConverter, and decoded messages go to onClientMessage, which
 * offers them to ChannelListener objects in order until one returns true. Server state follows
 * NetworkMonitor: with no network the accepter is torn down and the state is 4 (wait-network), and
 * every network change re-runs refreshServer. Call registerConverter before setPort, which starts
 * the server, and call stop to tear everything down, all on the loop the server was built on.
 */
package com.smart.oksocket.core;

import app.message.CallFactory;
import app.message.LibraryTaskBase;
import app.message.PoolableObject;
import app.message.PooledValue;
import app.message.UnaryRunner;

import app.util.Logger;
import app.util.NetworkMonitor;
import app.util.UniqueList;

import android.util.Log;

import ashy.earl.common.task.CancelableTask;
import ashy.earl.common.task.MessageLoop;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Channel Server 是方案的 server 某一个实现</p>
 * @see #setPort(int) 设置并开始
 * @see #stop() 停止并清理
 */
public class ChannelServer {

  /**
   * Shared timeout runner posted once per pending connection by onNewSocket; when it fires it
   * disconnects the wire and drops the host's pending entry. Registration cancels it through
   * PendingClient.cancelRetry, so it only fires for sockets that never sent a hello in time.
   */
  private static final UnaryRunner registTimeoutCallback = new UnaryRunner(ChannelServer.class, "didWaitRegistTimeout") {
    public Void onRegistTimeout(ChannelServer self, PooledValue arg) {
      final PendingClient value = (PendingClient) arg.value;
      self.closePending(value);
      return null;
    }

    @Override
    public Object run(Object self, PoolableObject arg) {
      return onRegistTimeout((ChannelServer) self, (PooledValue) arg);
    }
  };
  /**
   * Server id sent back to each client in the MsgHelloAck after registration.
   */
  private final long id;
  private final UniqueList listeners = new UniqueList();
  private final ServerAccepter accepter;
  private final NetworkMonitor networkMonitor;

  /**
   * Per-type codecs: types 1 and 2 are registered by the constructor, others through
   * registerConverter before setPort.
   */
  private final PacketConverter converter = new PacketConverter();
  private final MessageLoop taskLoop;
  /**
   * Registered clients in registration order, scanned by findClientByIp; entries are added and
   * removed together with clientsByKey.
   */
  private final List clients = new ArrayList();
  private final HashMap clientsByKey = new HashMap();
  /**
   * Unregistered connections keyed by host address only, so at most one pending connection per
   * host is held; a later socket from the same host replaces the map entry.
   */
  private final HashMap pendingByHost = new HashMap();

  /**
   * 0 means no port is set: registerConverter is allowed only then, and stop resets it to 0.
   */
  private int port;
  // 取值见 stateName(int)，1 为 stop
  private int state = 1;
  /**
   * 标识自己作为 Server 的状态，而非 ServerAccepter 的状态
   */
  private boolean serverStarted;

  /**
   * Accepter callbacks arrive on the server's loop; only the accepter's started state (3) moves
   * the server to started, and its other states are ignored here.
   */
  private final ServerAccepter.AccepterListener accepterListener = new ServerAccepter.AccepterListener() {
    @Override
    public void onSocket(Socket socket, final String ip, int port) {
      onNewSocket(socket);
    }

    @Override
    public void onStateChanged(int state) {
      // 3: accepter 已开始监听
      if (state == 3) {
        onAccepterStarted();
      }
    }
  };

  private void onAccepterStarted() {
    setServerState(3);
  }

  /**
   * Any connectivity change re-evaluates the server; refreshServer does nothing extra while
   * already starting or started.
   */
  private final NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
    @Override
    public void onNetworkChanged(boolean connected, String type, String subType) {
      refreshServer();
    }
  };
  /**
   * Bridges SocketWire events to the server: connect and error become client state changes,
   * onPacket fills in the missing data or attachment side through the converter, and onMessage
   * passes the decoded attachment on.
   */
  private final SocketWire.WireListener wireListener = new SocketWire.WireListener() {
    @Override
    public void onConnected(SocketWire wire) {

      ChannelServer.this.onClientConnected(wire);
    }

    @Override
    public void onError(SocketWire wire, int code, String msg) {
      ChannelServer.this.onClientDisconnected(wire, code, msg);
    }

    @Override
    public void onPacket(SocketWire wire, SocketWire.Packet packet) {
      converter.convert(packet);
    }

    @Override
    public void onMessage(SocketWire wire, SocketWire.Packet packet) {
      ChannelServer.this.onClientMessage(wire, packet.id, packet.attachment);
    }
  };

  /**
   * Looks up the client by the host:port key used at registration; a wire that has not registered
   * yet is not in clientsByKey and is ignored.
   */
  private void onClientConnected(SocketWire wire) {
    final String key = wire.getHost() + ":" + wire.getPort2();
    final ClientInfo2 info = (ClientInfo2) clientsByKey.get(key);
    if (info == null) {
      return;
    }
    setClientState(info, 2);
    if (Logger.isLoggable("channel", Log.DEBUG)) {
      Logger.debugFormat("channel", "%s~ client[%s] connected!", "ChannelServer", info.ip);
    }
  }

  /**
   * Removes the client from both collections before listeners hear of state 1, so lookups no
   * longer find it. An error on a pending wire finds no entry here; its pending entry stays until
   * the registration timeout closes it.
   */
  private void onClientDisconnected(SocketWire wire, int code, String msg) {
    final String key = wire.getHost() + ":" + wire.getPort2();
    final ClientInfo2 info = (ClientInfo2) clientsByKey.remove(key);
    if (info == null) {
      return;
    }
    clients.remove(info);
    setClientState(info, 1);
    if (Logger.isLoggable("channel", Log.DEBUG)) {
      Logger.debugFormat("channel", "%s~ client[%s] disconnected!", "ChannelServer", info.ip);
    }
  }

  /**
   * Disconnects an unregistered wire and forgets its host entry; reached from the registration
   * timeout.
   */
  private void closePending(PendingClient pending) {
    pending.wire.selfDisconnect();
    pendingByHost.remove(pending.key);
  }

  /**
   * Linear scan comparing ip with equals; returns the first registered client with that address,
   * or null. ip must be non-null.
   */
  private ClientInfo2 findClientByIp(String ip) {
    final List clients = this.clients;
    for (Object client1 : clients) {
      final ClientInfo2 client = (ClientInfo2) client1;
      if (ip.equals(client.ip)) {
        return client;
      }
    }
    return null;
  }

  /**
   * 接收新消息
   */

  private void onClientMessage(SocketWire from, int type, Object msg) {
    // A null msg can come from a packet whose type had no codec or whose decode threw in
    // PacketConverter; it is logged and dropped.
    if (msg == null) {
      Logger.warnFormat("channel", "%s~ newClientMsg[%s], null msg, type:%d", "ChannelServer", from.getHost(), type);
      return;
    }
    // NOTE: 可能是第一次消息，需要做为注册消息处理
    final String ip = from.getHost();
    final String uid = ip + ":" + from.getPort2();
    // Pending lookup is by host only, while the registered lookup below uses the full host:port
    // key.
    final PendingClient pending = (PendingClient) pendingByHost.get(ip);
    if (pending != null) {
      // 1: 注册消息
      if (type == 1) {
        // Type 1 is decoded by ChannelMessages.helloCodec, so the attachment is a MsgHello.
        final ChannelMessages.MsgHello hello = (ChannelMessages.MsgHello) msg;
        final ClientInfo2 client = new ClientInfo2();
        client.clientVersion = hello.clientVersion;
        client.ip = ip;
        client.pkg = hello.pkg;
        client.socketWire = pending.wire;
        // NOTE: 注册完成，从等待列表移到已注册的客户端
        clientsByKey.put(uid, client);
        clients.add(client);
        pendingByHost.remove(ip);
        // Cancel the 3000 ms timeout so it cannot disconnect the now-registered wire.
        pending.cancelRetry();
        // Listeners see the registed state before the ack is sent; sendToClient drops the ack
        // unless the server state is 3.
        setClientState(client, 3);
        if (Logger.isLoggable("channel", Log.DEBUG)) {
          Logger.debugFormat("channel", "%s~ client[%s] register with pkg:%s, version:%d",
            "ChannelServer", client.ip, client.pkg, client.clientVersion);
        }
        // 发送注册成功消息
        sendToClient(client, 2, new ChannelMessages.MsgHelloAck(id));
      } else {
        if (Logger.isLoggable("channel", Log.DEBUG)) {
          Logger.debugFormat("channel", "%s~ client[%s] not excepted msg before regist:%s", "ChannelServer", ip, msg);
        }
      }
      // A non-hello message from a pending host is dropped; the connection stays pending until a
      // hello or the timeout.
      return;
    }
    // Registered senders are found by host:port; unknown senders are ignored without a log.
    final ClientInfo2 client = (ClientInfo2) clientsByKey.get(uid);
    if (client == null) {
      return;
    }
    // Messages are dispatched only while the server is not stopped (state 1).
    if (state != 1) {
      final UniqueList listeners = this.listeners;
      for (Object listener : listeners) {
        final ChannelListener channelListener = (ChannelListener) listener;
        // The first listener returning true consumes the message, and later listeners never see
        // it.
        final boolean removed = channelListener.onMessage(client, type, msg);
        if (removed) {
          // NOTE: 监听者已处理该消息，不再继续分发
          listeners.reset();
          break;
        }
      }
    }
  }

  /**
   * accept 到每一个 client 的 socket，等待客户端发送注册消息，
   * 若在一定的时间内还没有收到，则该 socket 会被断开并丢弃。
   *
   * @see #registTimeoutCallback 超时后关闭连接
   */

  private void onNewSocket(final Socket socket) {
    if (Logger.isLoggable("channel", Log.DEBUG)) {
      Logger.debugFormat("channel", "%s~ new client socket:%s", "ChannelServer", socket);
    }
    // NOTE: 断开相同 ip 的已有客户端
    final InetAddress address = ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress();
    // Only registered clients are checked; an older pending socket from the same host is not
    // closed here, but its pendingByHost entry is overwritten below.
    final ClientInfo2 duplicatedClient = findClientByIp(address.getHostAddress());
    if (duplicatedClient != null) {
      duplicatedClient.socketWire.selfDisconnect();
    }
    // The wire reports through wireListener and splits incoming frames with
    // ChannelMessages.packetParser.
    final SocketWire wire = new SocketWire("channel", socket, wireListener, ChannelMessages.packetParser);
    final PendingClient pending = new PendingClient(wire);
    pendingByHost.put(pending.key, pending);
    // NOTE: 限定时间内必须收到注册消息，否则断开
    final CancelableTask task = CallFactory.newUnaryTask(registTimeoutCallback, this, pending).toTask();
    // Kept on the pending entry so registration or stop can cancel it.
    pending.retryTask = (LibraryTaskBase) task;
    // Runs on the server's loop after 3000 ms and calls closePending for this entry.
    taskLoop.postDelayed((LibraryTaskBase) task, 3000L);
  }

  /**
   * Repeated states are ignored; otherwise the state is stored and every listener is told, unless
   * the server is stopped.
   */
  private void setClientState(ClientInfo2 info, int state) {
    final int old = info.state;
    if (old == state) {
      return;
    }
    info.state = state;
    if (Logger.isLoggable("channel", Log.DEBUG)) {
      Logger.debugFormat("channel", "%s~ new client[%s - %d] state: %s", "ChannelServer", info.pkg, info.clientVersion, ClientInfo2.stateName(state));
    }
    if (this.state != 1) {
      for (Object listener : listeners) {
        final ChannelListener channelListener = (ChannelListener) listener;
        channelListener.onClientStateChanged(info);
      }
    }
  }

  /**
   * Logs every change but notifies listeners only when the started flag flips, that is entering or
   * leaving state 3: e.g. 2 -> 4 notifies nobody, while 3 -> 4 sends false.
   */
  private void setServerState(int state) {
    if (this.state == state) {
      return;
    }
    if (Logger.isLoggable("channel", Log.DEBUG)) {
      Logger.debugFormat("channel", "%s~ state changed: %s -> %s", "ChannelServer", stateName(this.state), stateName(state));
    }
    this.state = state;
    final boolean started = state == 3;
    if (started == serverStarted) {
      return;
    }
    serverStarted = started;
    for (Object listener : listeners) {
      final ChannelListener channelListener = (ChannelListener) listener;
      channelListener.onServerStateChanged(started);
    }
  }

  private static String stateName(int state) {
    switch (state) {
      case 3:
        return "started";
      case 2:
        return "starting";
      case 1:
        return "stop";
      case 4:
        return "wait-network";
    }
    return "unknow-" + state;
  }

  /**
   * Accepts ports 1024 to 65534. The range check runs only when the port changes, and a changed
   * port fully stops the server, closing every client, before it starts on the new one.
   */
  public void setPort(int port) {
    if (this.port == port) {
      return;
    }
    if (port < 1024) {
      throw new IllegalArgumentException("port < 1024!");
    }
    if (port >= 0xffff) {
      throw new IllegalArgumentException("port >= 65535!");
    }
    // stop resets port to 0, so it must run before the new port is stored.
    stop();

    this.port = port;
    // The listener is added again on every call; stop has just removed it.
    networkMonitor.addListener(networkListener);
    refreshServer();
  }

  /**
   * Without network it tears the accepter down and waits in state 4. With network it starts the
   * accepter unless the state is 2 or 3, so repeated network events do not set it up twice; from 1
   * or 4 it calls setup and moves to 2, and the accepter's later state-3 callback moves the server
   * to started.
   */
  private void refreshServer() {
    if (!networkMonitor.isConnected()) {
      if (Logger.isLoggable("channel", Log.DEBUG)) {
        Logger.debugFormat("channel", "%s~ setupServer hold on by no network", "ChannelServer");
      }
      // teardown returns at once if the accepter is already stopped.
      accepter.teardown();
      setServerState(4);
      return;
    }
    switch (state) {
      case 3:
      case 2:
        // NOTE: 已经启动，不用重复
        return;


    }
    accepter.setup(port, accepterListener);
    setServerState(2);
  }

  /**
   * Closes the accepter, stops watching the network, disconnects every pending and registered
   * wire, then clears port so registerConverter is allowed again.
   */
  public void stop() {
    accepter.teardown();
    networkMonitor.removeListener(networkListener);
    clients.clear();
    // State 1 is set before the wires are disconnected, so any client state change caused by the
    // disconnects below reaches no listener.
    setServerState(1);
    final HashMap pendingByHost = this.pendingByHost;
    for (Object o : pendingByHost.values()) {
      final PendingClient pending = (PendingClient) o;
      pending.wire.selfDisconnect();
      pending.cancelRetry();
    }
    pendingByHost.clear();
    final HashMap clientsByUid = this.clientsByKey;
    // Takes one client per pass: if the disconnect already removed it from the map (size changed)
    // nothing more is done, otherwise the iterator removes it, so every pass shrinks the map by
    // one.
    while (!clientsByUid.isEmpty()) {
      final int count = clientsByUid.size();
      final Iterator iterator = clientsByUid.values().iterator();
      final ClientInfo2 client = (ClientInfo2) iterator.next();
      client.socketWire.selfDisconnect();
      if (clientsByUid.size() == count) {
        iterator.remove();
      }
    }
    if (clientsByUid != null) {
      if (!clientsByUid.isEmpty()) {
        clientsByUid.clear();
      }
    }
    port = 0;
  }

  /**
   * onMessage 返回 true 表示该消息已处理，不再分发给其余监听者
   */
  public interface ChannelListener {

    /**
     * Called on the server loop for registered clients only; returning true stops dispatch to
     * later listeners.
     */
    boolean onMessage(ClientInfo2 from, int type, Object msg);

    /**
     * Called on every ClientInfo2 state change while the server is not stopped.
     */
    void onClientStateChanged(ClientInfo2 client);

    /**
     * @param connect 本 server 是否已开始监听
     */
    void onServerStateChanged(boolean connect);

  }

  /**
   * Must be built on the loop that will make all later calls: the accepter's owner loop and the
   * loop running the registration timeouts are both taken from the current loop here.
   */
  public ChannelServer(long id) {
    accepter = new ServerAccepter("channel", "ChannelServer");
    networkMonitor = NetworkMonitor.getInstance();
    taskLoop = MessageLoop.current();
    this.id = id;
    converter.register(1, ChannelMessages.helloCodec);
    converter.register(2, ChannelMessages.helloAckCodec);
  }

  /**
   * 需要在 setPort 之前调用
   */

  public void registerConverter(int type, PacketCodec converter) {
    // Throws once a port is set; PacketConverter.register also throws if the type already has a
    // codec, including types 1 and 2.
    if (port > 0) {
      throw new IllegalAccessError("Must access before setup!");
    }
    this.converter.register(type, converter);
  }

  public void addListener(ChannelListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ChannelListener listener) {
    listeners.remove(listener);
  }

  /**
   * Drops the message with a warning unless the server is in state 3 and the client has a wire;
   * the packet carries the type as its id and the object as its attachment.
   */
  public void sendToClient(ClientInfo2 client, int type, Object message) {
    if (state != 3) {
      if (Logger.isLoggable("channel", Log.WARN)) {
        Logger.warnFormat("channel", "%-15s~ can't send msg by state:%s", "ChannelServer", stateName(state));
      }
      return;
    }
    if (client.socketWire == null) {
      Logger.warnFormat("channel", "%s~ sendMsgToClient ignored by socket wire not ready! client:%s type:%d, msg:%s", "ChannelServer", client, type, message);
      return;
    }
    // 4: 消息包标记
    final SocketWire.Packet packet = SocketWire.Packet.obtainWithId((byte) 4, type);
    packet.setAttachment(message);
    client.socketWire.send(packet);
  }

  /**
   * Registered client record built when a hello arrives: ip comes from the socket, pkg and
   * clientVersion from the MsgHello, and socketWire from the pending connection.
   */
  public static class ClientInfo2 {
    // 取值见 stateName(int)，1 为 disconnected
    private int state = 1;
    private String ip;

    static String stateName(int state) {
      switch (state) {
        case 2:
          return "connected";
        case 1:
          return "disconnected";
        case 4:
          return "ready";
        case 3:
          return "registed";
      }
      return "unknow-" + state;
    }

    public String getIp() {
      return ip;
    }

    public int getState() {
      return state;
    }

    private int clientPort;
    long clientVersion;
    String pkg;

    SocketWire socketWire;

    @Override
    public String toString() {
      return "ClientInfo{" +
        "state=" + state +
        ", ip='" + ip + '\'' +
        "state=" + clientPort +
        ", clientVersion=" + clientVersion +
        ", pkg='" + pkg + '\'' +
        ", socketWire=" + socketWire +
        '}';
    }
  }

  /**
   * 已接入但尚未注册的客户端连接
   */

  private static class PendingClient {
    CancelableTask retryTask;
    final SocketWire wire;
    final String key;

    /**
     * Clears the task after cancelling, so a second call does nothing.
     */
    void cancelRetry() {
      if (retryTask != null) {
        retryTask.cancel();
        retryTask = null;
      }
    }

    /**
     * Keyed by host only, matching the pendingByHost lookup in onClientMessage.
     */
    private PendingClient(SocketWire wire) {
      this.wire = wire;
      this.key = wire.getHost();
    }
  }

}
