/*
 * Owns a listening ServerSocket for one port. The blocking bind and accept loop run on a dedicated
 * named MessageLoop, while state and listener callbacks stay on the loop that built the object.
 * Each setup creates a new serverToken, and results posted back from the worker carry it; anything
 * that arrives after teardown has cleared the token is closed and dropped. A failed bind is
 * retried every 10 seconds. The state moves STATE_STOP, STATE_STARTING, STATE_STARTED, and each
 * change is reported to the listener.
 */
package app.channel;

import app.message.CallFactory;
import app.message.BinaryRunner;
import app.message.LibraryTaskBase;
import app.message.PoolableObject;
import app.message.PooledPair;
import app.message.PooledQuad;
import app.message.QuaternaryRunner;
import app.message.ReflectiveCall;

import app.util.IoUtils;
import app.util.Logger;

import android.text.TextUtils;

import ashy.earl.common.task.CancelableTask;
import ashy.earl.common.task.MessageLoop;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketAccepter {
	private SocketAccepterListener listener;
	private final String name;
	private final String tag;
	private final MessageLoop loop;
	private MessageLoop taskLoop;
	/**
	 * Identity of the current setup, read from the worker thread: the accept loop runs while its
	 * token is current, and teardown ends it by setting null.
	 */
	private volatile Object serverToken;
	private ServerSocket serverSocket;
	/**
	 * Delayed rebind queued after a failed bind; teardown cancels it.
	 */
	private CancelableTask pendingRetry;
	private int state = STATE_STOP;
	/**
	 * -1 whenever the accepter is stopped.
	 */
	private int port = -1;

	public static final int STATE_STOP = 1;
	public static final int STATE_STARTING = 2;
	public static final int STATE_STARTED = 3;

	public static String stateName(int state) {
		switch (state) {
			case STATE_STOP:
				return "stop";
			case STATE_STARTING:
				return "starting";
			case STATE_STARTED:
				return "started";
			default:
				return "unknow-" + state;
		}
	}

	public interface SocketAccepterListener {
		void onClientSocket(Socket socket , String ip , int port);

		void onStateChanged(int state);
	}

	/** constructor, must be call on looper thread */
	public SocketAccepter(String tag , String serverName) {
		// Used as the log prefix and as the worker loop's name, for example
		// ChannelServer-accepter.
		this.name = TextUtils.isEmpty(serverName) ? "accepter" :
				serverName + "-accepter";
		this.tag = tag;
		this.loop = MessageLoop.current();
	}

	/**
	 * Guards setup and teardown: state is only changed on the constructing loop, so a call from
	 * any other loop throws IllegalAccessError.
	 */
	private void checkLoop() {
		if (MessageLoop.current() != this.loop) {
			throw new IllegalAccessError("Can't access this method on wrong loop" +
					", should on " + this.loop + ", current is:" + MessageLoop
					.current());
		}
	}

	/** should call on looper thread */
	public void setup(int port , SocketAccepterListener listener) {
		checkLoop();

		// A second setup while starting or started only logs an error; teardown must come first.
		if (this.state != STATE_STOP) {
			Logger.errorFormat(this.tag , "%-15s~ setup already setup on " +
					"port[%d]" , this.name , this.port);
			return;
		}

		if (Logger.isLoggable(this.tag , 3)) {
			Logger.debugFormat(this.tag , "%-15s~ setup, port:%d" , this.name ,
					port);
		}

		this.listener = listener;
		this.port = port;
		// Each setup gets a fresh worker loop, quit again in teardown, so the blocking accept
		// never holds up the owning loop.
		this.taskLoop = MessageLoop.newNamed(this.name);
		// A new token makes anything still posted from an earlier setup stale.
		this.serverToken = new Object();

		this.taskLoop.post(CallFactory.newBinaryTaskWithArgs(
				setupServerProcedure , this ,
				this.serverToken , this.port).
				toTask());
		setState(STATE_STARTING);
	}

	/**
	 * Runs on the worker loop, for the first bind and for every retry.
	 */
	private static final BinaryRunner setupServerProcedure = new BinaryRunner(
			SocketAccepter.class , "setupServerSocket") {
		public Void runSetup(SocketAccepter x , PooledPair t) {
			x.acceptLoop(t.first , ReflectiveCall.unboxInteger((Integer) t.second));
			return null;
		}

		@Override
		public Object run(Object target , PoolableObject args) {
			return runSetup((SocketAccepter) target , (PooledPair) args);
		}
	};

	/** should call on looper thread */
	public void teardown() {
		checkLoop();

		if (state == STATE_STOP) {
			return;
		}

		if (Logger.isLoggable(tag , 3)) {
			Logger.debugFormat(tag , "%-15s~ teardown" , name);
		}

		// Clearing the token ends the accept loop, and closing the server socket below makes a
		// blocked accept throw, so the loop checks the token again.
		this.serverToken = null;
		this.port = -1;
		if (pendingRetry != null) {
			this.pendingRetry.cancel();
			this.pendingRetry = null;
		}
		this.taskLoop.quit();
		this.taskLoop = null;
		IoUtils.closeQuietly(this.serverSocket);
		this.serverSocket = null;
		setState(STATE_STOP);
	}

	/**
	 * Runs on the worker loop. The bind result, either the socket or the IOException, goes back to
	 * the owning loop with the token. Accept errors are only logged, and the loop keeps going
	 * while the token is current.
	 */
	private void acceptLoop(Object token , int port) {
		if (token != this.serverToken) {
			return;
		}

		ServerSocket server = null;
		try {
			server = new ServerSocket(port);
			this.loop.post(CallFactory.newQuaternaryTask(
					didSetupProcedure , this , token , server , port ,
					null).toTask());
		} catch (IOException e) {
			/* post back to loop thread */
			this.loop.post(CallFactory.newQuaternaryTask(
					didSetupProcedure , this , token , null , port , e).toTask());
			return;
		}

		// Reads the volatile field on every pass, so a teardown on the owning loop is seen here.
		while (token == serverToken) {
			Socket socket;
			try {
				socket = server.accept();
				InetSocketAddress remote = (InetSocketAddress) socket
						.getRemoteSocketAddress();
				String ip = remote.getAddress().getHostAddress();
				int port2 = remote.getPort();
				if (Logger.isLoggable(tag , 3)) {
					Logger.debugFormat(tag , "%-15s~ new client socket: %s:%d" ,
							this.name , ip , port2);
				}

				this.loop.post(CallFactory.newQuaternaryTask(
						didGotSocketProcedure , this , token ,
						socket , ip , port2).toTask());
			} catch (IOException e) {
				if (Logger.isLoggable(tag , 3)) {
					Logger.debugFormat(tag , "%-15s~ accept client socket error" +
							" - %s" , this.name , e);
				}
			}
		}
	}

	private static final QuaternaryRunner didGotSocketProcedure =
			new QuaternaryRunner(SocketAccepter.class ,
					"didGotNewSocket") {
				public Void runSocket(SocketAccepter x , PooledQuad t) {
					x.onSocketAccepted(t.first , (Socket) t.second ,
							(String) t.third ,
							ReflectiveCall.unboxInteger((Integer) t.fourth));
					return null;
				}

				@Override
				public Object run(Object target , PoolableObject args) {
					return runSocket((SocketAccepter) target , (PooledQuad) args);
				}
			};

	/**
	 * A socket accepted under an old token is closed instead of delivered, because its setup has
	 * been torn down.
	 */
	private void
	onSocketAccepted(Object token , Socket socket , String ip , int port) {
		if (token != this.serverToken) {
			IoUtils.closeQuietly(socket);
			return;
		}

		if (this.listener != null) {
			this.listener.onClientSocket(socket , ip , port);
		}
	}

	private static final QuaternaryRunner didSetupProcedure =
			new QuaternaryRunner(SocketAccepter.class ,
					"didSetupServerSocket") {
				public Void runSetup(SocketAccepter x , PooledQuad t) {
					x.onServerSocketSetup(t.first ,
							(ServerSocket) t.second ,
							ReflectiveCall.unboxInteger((Integer) t.third) ,
							(IOException) t
									.fourth);
					return null;
				}

				@Override
				public Object run(Object target , PoolableObject args) {
					return runSetup((SocketAccepter) target , (PooledQuad) args);
				}
			};

	/**
	 * A stale result closes its socket. On failure the state stays STATE_STARTING and a rebind
	 * with the current token and port is queued on the worker loop after 10000 ms. On success the
	 * socket is kept so teardown can close it, and the state becomes STATE_STARTED.
	 */
	private void
	onServerSocketSetup(Object token , ServerSocket serverSocket , int port ,
	                    IOException e) {
		if (token != this.serverToken) {
			IoUtils.closeQuietly(serverSocket);
			return;
		}

		pendingRetry = null;

		if (e != null) {
			final int RETRY_DELAY = 10 * 1000;
			if (Logger.isLoggable(tag , 3)) {
				Logger.debugFormat(tag , "%-15s~ setup server socket on port[" +
								"%d] error," +
								" retry after %dms : %s" , name , port ,
						RETRY_DELAY , e);
			}
			setState(STATE_STARTING);

			pendingRetry =
					CallFactory.newBinaryTaskWithArgs(setupServerProcedure , this ,
							serverToken , this.port)
							.toTask();
			taskLoop.postDelayed((LibraryTaskBase) pendingRetry , RETRY_DELAY);
			return;
		}

		this.serverSocket = serverSocket;
		if (Logger.isLoggable(tag , 3)) {
			Logger.debugFormat(tag , "%-15s~ server socket setup on port:%d" ,
					name , port);
		}
		setState(STATE_STARTED);
	}


	/**
	 * The listener sees only real changes; ChannelServer acts only on STATE_STARTED.
	 */
	private void setState(int state) {
		if (this.state == state) {
			return;
		}

		if (Logger.isLoggable(tag , 3)) {
			Logger.debugFormat(tag , "%-15s~ setState: %s -> %s" , name ,
					stateName(this.state) , stateName(state));
		}
		this.state = state;

		if (this.listener != null) {
			this.listener.onStateChanged(state);
		}
	}
}
