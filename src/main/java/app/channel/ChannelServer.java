/*
 * Runs a TCP channel server on the current message loop. It starts a SocketAccepter on the
 * configured port only while NetworkMonitor reports a connection, wraps each accepted socket in a
 * SocketWire, and holds it as a pending client until a type-1 hello arrives within 3000 ms. A
 * valid hello turns the connection into a ClientInfo2 keyed by remote IP and is answered with a
 * type-2 ack carrying serverId; later messages go to listeners in order until one claims them.
 * packetRouter converts packet bytes to and from objects for every wire. All registerMessage calls
 * must come before setPort, and teardown undoes setPort.
 */
package app.channel;

import app.message.CallFactory;
import app.message.LibraryTaskBase;
import app.message.PooledValue;
import app.message.PoolableObject;
import app.message.UnaryRunner;

import app.json.JsonConverter;

import app.util.Logger;
import app.util.NetworkMonitor;
import app.util.UniqueList;

import ashy.earl.common.task.CancelableTask;
import ashy.earl.common.task.MessageLoop;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ChannelServer {
	/**
	 * Sent back to every registering client as serverVersion in the hello ack.
	 */
	private final long serverId;
	private final SocketAccepter accepter;
	private final NetworkMonitor networkMonitor;
	private final MessageLoop taskLoop;
	/**
	 * Zero until setPort succeeds and again after teardown; registerMessage throws once it is
	 * positive.
	 */
	private int port;
	/**
	 * Last started flag given to onServerStateChanged, so listeners hear only flips between
	 * STATE_STARTED and any other state.
	 */
	private boolean serverStarted;
	private final UniqueList listeners = new UniqueList();
	/**
	 * Shared by every wire: onPacket converts raw packets through it, with ids 1 and 2 bound to
	 * the hello codecs in the constructor.
	 */
	private final PacketConverter packetRouter = new PacketConverter("channel");

	/**
	 * Registered clients in registration order; findClient scans it when a new socket arrives, to
	 * find an older session from the same address.
	 */
	private List clientList = new ArrayList<>();
	/**
	 * Registered clients keyed by remote host address, so one IP holds at most one client;
	 * messages and disconnects look clients up here.
	 */
	private HashMap clientsById = new HashMap<>();
	/**
	 * Connections that have not yet sent a hello, keyed by remote host address; a newer socket
	 * from the same address replaces and disconnects the older entry.
	 */
	private HashMap pendingByName = new HashMap();

	/**
	 * Accepted connection that has not registered yet, together with the timeout task that drops
	 * it.
	 */
	private static class PendingClient{
		public final SocketWire wire;
		public final String clientId;
		CancelableTask registTask;

		private PendingClient(SocketWire wire) {
			this.wire = wire;
			// Keyed by host address so a later hello can be matched to it through wire.getHost().
			this.clientId = wire.getHost();
		}

		/**
		 * Nulls the field after cancelling, so a second call does nothing.
		 */
		public void cancelTask() {
			if( this.registTask != null ){
				this.registTask.cancel();
				this.registTask = null;
			}
		}
	}

	/**
	 * Registered client; each change of state goes through setClientState so listeners are told
	 * about it.
	 */
	public static class ClientInfo2 {
		public String id;
		public long version;
		public String pkg;
		SocketWire wire;

		public int state = 1;

		public static final int STATE_DISCONNECTED = 1;
		public static final int STATE_CONNECTED = 2;
		public static final int STATE_REGISTED = 3;
		public static final int STATE_ALL_READY = 4;

		public static String stateName(int state) {
			switch (state) {
				case STATE_DISCONNECTED:
					return "disconnected";
				case STATE_CONNECTED:
					return "connected";
				case STATE_REGISTED:
					return "registed";
				case STATE_ALL_READY:
					return "ready";
				default:
					return "unknow-" + state;
			}
		}

		@Override public String toString() {
			return "ClientInfo{" +
					"state=" + state +
					", ip='" + id + '\'' +
					", clientVersion=" + version +
					", pkg='" + pkg + '\'' +
					", socketWire=" + wire +
					'}';
		}
	}

	public interface ClientListener {
		void onServerStateChanged(boolean started);

		/**
		 * Returning true consumes the message and stops delivery to the listeners after this one.
		 */
		boolean handleMessage(ClientInfo2 client , int type , Object info);

		/**
		 * Called for every real client state change, but only while the server is not in
		 * STATE_STOP.
		 */
		void onClientStateChanged(ClientInfo2 client);
	}

	/** constructor, get all instance */
	public ChannelServer(long serverId) {
		this.serverId = serverId;
		// Created here so its owning loop is this thread's; refreshServer and teardown later call
		// its setup and teardown, which throw on any other loop.
		accepter = new SocketAccepter("channel" , "ChannelServer");
		networkMonitor = NetworkMonitor.getInstance();
		// Registration timeouts are posted here, so they run on the same loop as the rest of this
		// class.
		taskLoop = MessageLoop.current();

		//Register
		packetRouter.registerJsonParser(1 , HelloMessages.helloCodec);
		packetRouter.registerJsonParser(2 , HelloMessages.helloAckCodec);
	}

	/**
	 * Only registered clients are marked connected; a wire whose host has no entry in clientsById
	 * is ignored.
	 */
	private void onClientConnected(SocketWire wire) {
		String ip = wire.getHost();
		ClientInfo2 client = (ClientInfo2) clientsById.get(ip);
		if (client == null) {
			return;
		}
		setClientState(client , ClientInfo2.STATE_CONNECTED);

		if (Logger.isLoggable("channel" , 3)) {
			Logger.debugFormat("channel" , "%s~ client[%s] connected!" ,
					"ChannelServer" , client.id);
		}
	}

	/**
	 * Removes the client from both collections before the state change, so listeners are told
	 * after it is already gone; pending connections are not looked at here.
	 */
	private void onClientDisconnected(SocketWire wire , int type , String msg) {
		String ip = wire.getHost();
		ClientInfo2 client = (ClientInfo2) clientsById.remove(ip);
		if (client == null) {
			return;
		}
		clientList.remove(client);
		setClientState(client , ClientInfo2.STATE_DISCONNECTED);

		if (Logger.isLoggable("channel" , 3)) {
			Logger.debugFormat("channel" , "%s~ client[%s] disconnected!" ,
					"ChannelServer" , client.id);
		}
	}

	/**
	 * Run by the registration timeout: closes the wire and forgets the pending entry for that
	 * address.
	 */
	private void cancelPending(PendingClient client) {
		client.wire.selfDisconnect();
		pendingByName.remove(client.clientId);
	}

	/**
	 * Linear scan of clientList; null when no registered client has this address.
	 */
	private ClientInfo2 findClient(String ip) {
		for (ClientInfo2 client : (List<ClientInfo2>) clientList) {
			if (ip.equals(client.id)) {
				return client;
			}
		}
		return null;
	}

	/**
	 * msg is the attachment packetRouter produced, so it is null when parsing yielded nothing for
	 * the packet.
	 */
	private void onClientMessage(SocketWire wire , int type , Object msg) {
		if (msg == null) {
			Logger.warnFormat("channel" , "%s~ newClientMsg[%s]" +
							", null msg, type:%d" ,
					"ChannelServer" , wire.getHost() ,
					type);
			return;
		}

		String ip = wire.getHost();
		// A pending entry takes priority: until the hello arrives every other type is dropped, and
		// the connection stays pending until its timeout.
		PendingClient pending = (PendingClient) pendingByName.get(ip);
		if (pending != null) {
			/* new client regist */
			if (type != 1) {
				if (Logger.isLoggable("channel" , 3)) {
					Logger.debugFormat("channel" , "%s~ " +
									"client[%s] not" +
									" excepted msg before regist:%s" ,
							"ChannelServer" , ip , msg);
				}
				return;
			}
			// Type 1 is parsed by helloCodec, so the attachment is a HelloMsg.
			HelloMessages.HelloMsg hello = (HelloMessages.HelloMsg) msg;
			ClientInfo2 client = new ClientInfo2();
			client.version = hello.clientVersion;
			client.id = ip;
			client.pkg = hello.pkg;
			client.wire = pending.wire;

			clientsById.put(ip , client);
			clientList.add(client);
			pendingByName.remove(ip);

			// Cancelling the task keeps the 3000 ms timeout from disconnecting a client that has
			// just registered.
			pending.cancelTask();
			setClientState(client , ClientInfo2.STATE_REGISTED);

			if (Logger.isLoggable("channel" , 3)) {
				Logger.debugFormat("channel" , "%s~ client[%s] " +
								"register with pkg:%s," +
								" version:%d" ,
						"ChannelServer" , client.id , client.pkg ,
						client.version);
			}
			// The ack goes out only if the server is STATE_STARTED; sendToClient drops it
			// otherwise.
			this.sendToClient(client , 2 , new HelloMessages.HelloAckMsg(serverId));
		} else {
			ClientInfo2 client = (ClientInfo2) clientsById.get(wire.getHost());
			if (client == null) {
				/* already disconnected */
				return;
			}

			// Listeners get nothing while stopped; teardown sets STATE_STOP before it disconnects
			// clients.
			if (this.state != STATE_STOP) {
				for (ClientListener clientListener : (Iterable<ClientListener>) listeners) {
					if (
							clientListener.handleMessage(
									client , type , msg
							)
					) {
						listeners.reset();
						return;
					}
				}
			}

		}

	}

	/**
	 * Server state, one of the STATE_ constants below; it starts at STATE_STOP.
	 */
	private int state = STATE_STOP;

	/**
	 * Called from accepterListener for each accepted socket. A registered client with the same
	 * address has its old wire disconnected before the new wire is created.
	 */
	private void onNewSocket(Socket socket) {
		if (Logger.isLoggable("channel" , 3)) {
			Logger.debugFormat("channel" , "%s~ new client socket:%s" ,
					"ChannelServer" ,
					socket);
		}

		String ip = ((InetSocketAddress) socket.getRemoteSocketAddress())
				.getAddress().getHostAddress();
		ClientInfo2 oldClient = findClient(ip);
		if (oldClient != null) {
			oldClient.wire.selfDisconnect();
		}

		SocketWire wire = new SocketWire(
				"channel" , socket , this.wireListener ,
				HelloMessages.messagePool);

		PendingClient pendingClient = new PendingClient(wire);
		// put returns the earlier pending connection from this address, which is cancelled and
		// disconnected so only the newest one can register.
		PendingClient oldPending = (PendingClient) pendingByName.put(pendingClient.clientId , pendingClient);
		if (oldPending != null) {
			oldPending.cancelTask();
			oldPending.wire.selfDisconnect();
		}

		// If no hello arrives within 3000 ms the task calls cancelPending; a successful hello
		// cancels it through cancelTask.
		LibraryTaskBase task = CallFactory.newUnaryTask(registTimeoutProcedure ,
				this , pendingClient).toTask();
		pendingClient.registTask = task;
		taskLoop.postDelayed(task , 3000l);
	}

	/**
	 * One static runner serves all instances; the server and the PendingClient travel as the
	 * task's target and argument.
	 */
	private static final UnaryRunner registTimeoutProcedure =
			new UnaryRunner(ChannelServer.class , "didWaitRegistTimeout") {
				public Void runTimeout(ChannelServer x , PooledValue t) {
					x.cancelPending((PendingClient) t.value);
					return null;
				}

				@Override public Object run(Object target , PoolableObject args) {
					return runTimeout((ChannelServer) target , (PooledValue) args);
				}
			};

	/**
	 * STATE_WAIT_NETWORK is set when the network drops; refreshServer starts again from it when
	 * the network returns.
	 */
	static final int STATE_STOP = 1;
	static final int STATE_STARTING = 2;
	static final int STATE_STARTED = 3;
	static final int STATE_WAIT_NETWORK = 4;

	private void onAccepterStarted() {
		setServerState(STATE_STARTED);
	}

	/**
	 * No-op when the state is unchanged, so listeners see only real transitions, and they are
	 * skipped while the server is stopped.
	 */
	private void setClientState(ClientInfo2 client , int state) {
		if (client.state == state) {
			return;
		}
		client.state = state;
		if (Logger.isLoggable("channel" , 3)) {
			Logger.debugFormat("channel" , "%s~ new client[%s - %d]" +
					" state: %s" , "ChannelServer" , client.pkg , client.version ,
					ClientInfo2.stateName(state));
		}

		if (this.state != STATE_STOP) {
			for (ClientListener clientListener : (Iterable<ClientListener>) listeners) {
				clientListener.onClientStateChanged(client);
			}
		}
	}

	/**
	 * Listeners fire only when the started flag flips: STATE_STARTING to STATE_STARTED gives true,
	 * while STATE_STARTING to STATE_WAIT_NETWORK fires nothing.
	 */
	private void setServerState(int state) {
		if (this.state == state) {
			return;
		}
		if (Logger.isLoggable("channel" , 3)) {
			Logger.debugFormat("channel" , "%s~ state changed: %s -> %s" ,
					"ChannelServer" , stateName(this.state) , stateName(state));
		}
		this.state = state;

		boolean started = state == STATE_STARTED;
		if (started != serverStarted) {
			serverStarted = started;
			for (ClientListener clientListener : (Iterable<ClientListener>) listeners) {
				clientListener.onServerStateChanged(started);
			}
		}
	}

	/**
	 * Only STATE_STARTED from the accepter is passed on; the server sets STATE_STARTING itself
	 * when it calls setup.
	 */
	private final SocketAccepter.SocketAccepterListener accepterListener =
			new SocketAccepter.SocketAccepterListener() {
				@Override public void onClientSocket(Socket socket , String ip ,
				                                     int port) {
					onNewSocket(socket);
				}

				@Override public void onStateChanged(int state) {
					if (state == SocketAccepter.STATE_STARTED) {
						onAccepterStarted();
					}
				}
			};

	/**
	 * Every network change, connect or disconnect, checks the server again through refreshServer.
	 */
	private final NetworkMonitor.NetworkListener networkListener =
			new NetworkMonitor.NetworkListener() {

				@Override public void onNetworkChanged(boolean connected ,
				                                       String type ,
				                                       String name) {
					refreshServer();
				}
			};

	/**
	 * With network, starts the accepter unless it is already starting or started; without network,
	 * tears it down, so a drop while started gives STATE_WAIT_NETWORK and
	 * onServerStateChanged(false).
	 */
	private void refreshServer() {
		if (this.networkMonitor.isConnected()) {
			if (this.state != STATE_STARTED && this.state != STATE_STARTING) {
				accepter.setup(this.port , accepterListener);
				setServerState(STATE_STARTING);
			}
		} else {
			if (Logger.isLoggable("channel" , 3)) {
				Logger.debugFormat("channel" ,
						"%s~ setupServer hold on by no network" , "ChannelServer");
			}

			accepter.teardown();
			setServerState(STATE_WAIT_NETWORK);
		}
	}

	/**
	 * One listener for all wires; onPacket converts each packet through packetRouter, and
	 * onPacketHandled passes the packet's id and attachment to onClientMessage.
	 */
	private final SocketWire.Listener wireListener = new SocketWire.Listener() {
		@Override public void onConnected(SocketWire wire) {
			onClientConnected(wire);
		}

		@Override public void onError(SocketWire wire , int type ,
		                              String error) {
			onClientDisconnected(wire , type , error);
		}

		@Override public void onPacketHandled(SocketWire wire ,
		                                      SocketWire.Packet msg) {
			onClientMessage(wire , msg.id , msg.attachment);
		}

		@Override public void onPacket(SocketWire wire , SocketWire.Packet packet) {
			packetRouter.convertPacket(packet);
		}
	};

	public static String stateName(int state) {
		switch (state) {
			case STATE_STOP:
				return "stop";
			case STATE_STARTING:
				return "starting";
			case STATE_STARTED:
				return "started";
			case STATE_WAIT_NETWORK:
				return "wait-network";
			default:
				return "unknow-" + state;
		}
	}

	/** add a listener */
	public void addListener(ClientListener listener) {
		listeners.add(listener);
	}

	/**
	 * Allowed only before setPort, since afterwards port is positive and the call throws
	 * IllegalAccessError; ids 1 and 2 are already taken.
	 */
	public void registerMessage(int type , JsonConverter converter) {
		if (this.port > 0) {
			throw new IllegalAccessError("Must access before setup!");
		}
		this.packetRouter.registerJsonParser(type , converter);
	}

	/**
	 * Dropped with only a warning unless the server is STATE_STARTED and the client has a wire.
	 * The packet carries just the attachment, which packetRouter serializes with the parser
	 * registered for type.
	 */
	public void sendToClient(ClientInfo2 client , int type , Object msg) {
		if (state != STATE_STARTED) {
			if (Logger.isLoggable("channel" , 5)) {
				Logger.warnFormat("channel" , "%-15s~ " +
								"can't send msg by state:%s" ,
						"ChannelServer" ,
						ChannelServer.stateName(
						state));
			}
			return;
		}
		if (client.wire == null) {
			Logger.warnFormat("channel" , "%s~ sendMsgToClient ignored by socket wire not ready!" +
							" client:%s type:%d, msg:%s" ,
					"ChannelServer" , client , type , msg);
			return;
		}

		// Type 4 marks a channel message, and MsgNameFormatter prints exactly these packets as
		// id-attachment.
		SocketWire.Packet packet = SocketWire.Packet.ofTypeAndId(
				(byte) 4 , type
		);
		packet.setAttachment(msg);
		client.wire.send(packet);
	}

	/**
	 * Accepts 1024 through 65534, and the same port again is a no-op. A change first tears the
	 * server down fully, then listens for network changes and starts again if connected.
	 */
	public void setPort(int port) {
		if (this.port == port) {
			return;
		}
		if (port < 1024) {
			throw new IllegalArgumentException("port < 1024!");
		}
		if (port >= 65535) {
			throw new IllegalArgumentException("port >= 65535!");
		}

		this.teardown();

		this.port = port;
		networkMonitor.addListener(networkListener);
		this.refreshServer();
	}

	/**
	 * Stops accepting and watching the network, and disconnects every pending and registered
	 * client. It ends with port 0, so registerMessage and setPort work again. The state becomes
	 * STATE_STOP before clients are disconnected, so later client state changes reach no listener.
	 */
	public void teardown() {
		accepter.teardown();
		networkMonitor.removeListener(networkListener);
		clientList.clear();
		setServerState(STATE_STOP);

		for (PendingClient pendingClient : (Collection<PendingClient>) pendingByName
				.values()) {
			pendingClient.wire.selfDisconnect();
			pendingClient.cancelTask();
		}
		pendingByName.clear();

		int size;
		// Takes a fresh iterator each pass because the map can change between passes; the loop
		// ends once every client has been disconnected and removed.
		while (!clientsById.isEmpty()) {
			size = clientsById.size();

			Iterator iterator = clientsById.values().iterator();
			ClientInfo2 client = (ClientInfo2) iterator.next();
			client.wire.selfDisconnect();

			// drop the entry if disconnecting did not remove it
			if (clientsById.size() == size && size > 0) {
				iterator.remove();
			}
		}
		clientsById.clear();

		this.port = 0;
	}
}
