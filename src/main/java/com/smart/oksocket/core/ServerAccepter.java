/*
 * Listens on a TCP port from a dedicated named MessageLoop and hands accepted sockets back to the
 * loop that created the accepter. setup creates the worker loop and a fresh token, then posts
 * acceptLoop there; results come back as tasks on the owner loop (onServerSocketSetup,
 * dispatchSocket), where the AccepterListener is called. teardown clears the token, quits the
 * worker loop and closes the server socket, so any result still in flight carries a stale token
 * and its socket is closed instead of delivered. A failed bind is retried every 10000 ms; setup
 * and teardown must run on the owner loop.
 */
package com.smart.oksocket.core;

import app.message.BinaryRunner;
import app.message.CallFactory;
import app.message.LibraryTaskBase;
import app.message.PoolableObject;
import app.message.PooledPair;
import app.message.PooledQuad;
import app.message.QuaternaryRunner;
import app.message.ReflectiveCall;

import app.util.IoUtils;
import app.util.Logger;

import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.task.CancelableTask;
import ashy.earl.common.task.MessageLoop;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerAccepter {

  /**
   * Calls acceptLoop with a token and port; posted to the worker loop by setup and by each bind
   * retry.
   */
  private static final BinaryRunner setupSocketMethod = new BinaryRunner(ServerAccepter.class, "setupServerSocket") {
    public Void onSetup(ServerAccepter self, PooledPair args) {
      self.acceptLoop(args.first, ReflectiveCall.unboxInteger((Integer) args.second));
      return null;
    }

    @Override
    public Object run(Object owner, PoolableObject args) {
      return onSetup((ServerAccepter) owner, (PooledPair) args);
    }
  };
  /**
   * Posted to the owner loop for each accepted socket; forwards to dispatchSocket.
   */
  private static final QuaternaryRunner didGotSocketMethod = new QuaternaryRunner(ServerAccepter.class, "didGotNewSocket") {
    public Void onSocketReceived(ServerAccepter self, PooledQuad q) {
      self.dispatchSocket(q.first, (Socket) q.second, (String) q.third, ReflectiveCall.unboxInteger((Integer) q.fourth));
      return null;
    }

    @Override
    public Object run(Object owner, PoolableObject arg) {
      return onSocketReceived((ServerAccepter) owner, (PooledQuad) arg);
    }
  };
  /**
   * Posted to the owner loop with the bind result; exactly one of the server socket and the
   * exception is non-null.
   */
  private static final QuaternaryRunner didSetupMethod = new QuaternaryRunner(ServerAccepter.class, "didSetupServerSocket") {
    public Void onSetupResult(ServerAccepter self, PooledQuad q) {
      self.onServerSocketSetup(q.first, (ServerSocket) q.second, ReflectiveCall.unboxInteger((Integer) q.third), (IOException) q.fourth);
      return null;
    }

    @Override
    public Object run(Object owner, PoolableObject arg) {
      return onSetupResult((ServerAccepter) owner, (PooledQuad) arg);
    }
  };
  private AccepterListener listener;
  private final String threadName;
  private MessageLoop taskLoop;
  private ServerSocket serverSocket;
  private CancelableTask retryTask;
  /**
   * Identity of the current run: replaced by setup and nulled by teardown. It is volatile because
   * the worker thread's accept loop reads it while the owner loop changes it.
   */
  private volatile Object token;
  // 取值见 stateName(int)，1 为 stop
  private int state = 1;
  /**
   * -1 while not set up.
   */
  private int port = -1;
  private final String tag;
  /**
   * Owner loop captured in the constructor; listener calls and state changes happen here.
   */
  private final MessageLoop loop;

  public interface AccepterListener {
    void onSocket(Socket socket, String ip, int port);

    void onStateChanged(int state);
  }

  /**
   * Runs on the owner loop and delivers the socket only if it belongs to the current run;
   * otherwise the socket is closed.
   */
  private void dispatchSocket(Object theToken, Socket socket, String ip, int port) {
    if (theToken != token) {
      // NOTE: 停止了之后可能还有新 socket 过来
      IoUtils.closeSocket(socket);
      return;
    }
    if (listener != null) {
      listener.onSocket(socket, ip, port);
    }
  }

  /**
   * Runs on the owner loop with the worker's bind result. On failure the state becomes 2 and
   * acceptLoop is posted to the worker loop again after 10000 ms with the current token and port;
   * on success the socket is kept and state 3 is announced.
   */
  private void onServerSocketSetup(Object theToken, ServerSocket serverSocket, int port, IOException e) {
    if (theToken != token) {
      // NOTE: 已经停止，关闭过期的 server socket
      IoUtils.closeServerSocket(serverSocket);
      return;
    }
    // The task that produced this result has already run, so there is nothing left to cancel.
    retryTask = null;
    if (e != null) {
      final int timeout = 10000;
      if (Logger.isLoggable(tag, Log.DEBUG)) {
        Logger.debugFormat(tag, "%-15s~ setup server socket on port[%d] error, retry after %dms : %s", threadName, port, timeout, e);
      }
      setState(2);
      final CancelableTask task = CallFactory.newBinaryTaskWithArgs(setupSocketMethod, this, token, this.port).toTask();
      // NOTE: 失败后再次重试监听
      retryTask = (LibraryTaskBase) task;
      taskLoop.postDelayed((LibraryTaskBase) task, timeout);
      return;
    }
    this.serverSocket = serverSocket;
    if (Logger.isLoggable(tag, Log.DEBUG)) {
      Logger.debugFormat(tag, "%-15s~ server socket setup on port:%d", threadName, port);
    }
    setState(3);
  }

  /**
   * Notifies the listener on every real change; ChannelServer acts only on state 3.
   */
  private void setState(int state) {
    if (this.state == state) {
      return;
    }
    if (Logger.isLoggable(tag, Log.DEBUG)) {
      Logger.debugFormat(tag, "%-15s~ setState: %s -> %s", threadName, stateName(this.state), stateName(state));
    }
    this.state = state;
    if (listener != null) {
      listener.onStateChanged(state);
    }
  }

  /**
   * Runs on the worker loop and blocks: it binds, reports the result to the owner loop, then
   * accepts until the token changes. Each accepted socket is posted with its remote ip and port,
   * and accept errors are logged without leaving the loop.
   */
  private void acceptLoop(Object token, int port) {
    if (token != this.token) {
      return;
    }
    ServerSocket socket;
    try {
      socket = new ServerSocket(port);
      loop.post(CallFactory.newQuaternaryTask(didSetupMethod, this, token, socket, port, null).toTask());
    } catch (IOException e) {
      // After a bind failure no accepting happens; the retry posts a fresh acceptLoop.
      loop.post(CallFactory.newQuaternaryTask(didSetupMethod, this, token, (ServerSocket) null, port, e).toTask());
      return;
    }
    // The token is checked only between accepts; teardown nulls it before closing the server
    // socket, so a blocked accept throws and the next check ends the loop.
    while (token == this.token) {
      try {
        final Socket client = socket.accept();
        final InetSocketAddress address = (InetSocketAddress) client.getRemoteSocketAddress();
        final String ip = address.getAddress().getHostAddress();
        final int socketTag = address.getPort();
        if (Logger.isLoggable(tag, Log.DEBUG)) {
          Logger.debugFormat(tag, "%-15s~ new client socket: %s:%d", threadName, ip, socketTag);
        }
        loop.post(CallFactory.newQuaternaryTask(didGotSocketMethod, this, token, client, ip, socketTag).toTask());
      } catch (IOException e) {
        if (Logger.isLoggable(tag, Log.DEBUG)) {
          Logger.debugFormat(tag, "%-15s~ accept client socket error - %s", threadName, e);
        }
      }
    }
  }

  public static String stateName(int state) {
    switch (state) {
      case 1:
        return "stop";
      case 2:
        return "starting";
      case 3:
        return "started";
    }
    return "unknow-" + state;
  }

  /**
   * Throws IllegalAccessError when called from any loop other than the owner loop.
   */
  private void checkLoop() {
    if (MessageLoop.current() != loop) {
      throw new IllegalAccessError("Can't access this method on wrong loop, should on " + loop + ", current is:" + MessageLoop.current());
    }
  }

  /**
   * Logs an error and returns unless stopped; otherwise starts a new worker loop named threadName
   * and moves to state 2 at once, before binding finishes.
   */
  public void setup(int port, AccepterListener listener) {
    checkLoop();
    if (state != 1) {
      Logger.errorFormat(tag, "%-15s~ setup already setup on port[%d]", threadName, this.port);
      return;
    }
    if (Logger.isLoggable(tag, Log.DEBUG)) {
      Logger.debugFormat(tag, "%-15s~ setup, port:%d", threadName, port);
    }
    this.listener = listener;
    this.port = port;
    taskLoop = MessageLoop.newNamed(threadName);
    // A fresh token marks this run, so results left over from an earlier run are rejected.
    token = new Object();
    taskLoop.post(CallFactory.newBinaryTaskWithArgs(setupSocketMethod, this, token, port).toTask());
    setState(2);
  }

  public void teardown() {
    checkLoop();
    if (state == 1) {
      // NOTE: 多次释放
      return;
    }
    if (Logger.isLoggable(tag, Log.DEBUG)) {
      Logger.debugFormat(tag, "%-15s~ teardown", threadName);
    }
    // Clearing the token first makes the accept loop and any queued results treat themselves as
    // stale.
    token = null;
    port = -1;
    if (retryTask != null) {
      retryTask.cancel();
      retryTask = null;
    }
    // The worker loop is quit and dropped; the next setup creates a new one.
    taskLoop.quit();
    taskLoop = null;
    IoUtils.closeServerSocket(serverSocket);
    serverSocket = null;
    setState(1);
  }

  /**
   * threadName gets an "-accepter" suffix, or is "accepter" when empty; the current loop becomes
   * the owner loop checked by setup and teardown.
   */
  public ServerAccepter(String tag, String threadName) {
    if (!TextUtils.isEmpty(threadName)) {
      this.threadName = threadName + "-accepter";
    } else {
      this.threadName = "accepter";
    }
    this.tag = tag;
    loop = MessageLoop.current();
  }

}
