/*
 * Listens for TCP connections on a port using a separate message loop and hands accepted sockets
 * back to the loop that created the accepter. listen runs on the creating loop: it stores the
 * listener, issues a fresh token and posts setupServerSocket to a new loop. That loop binds the
 * ServerSocket, reports the result back to createLoop, then blocks in an accept loop and posts
 * each client back the same way. Results that carry an older token are dropped and their sockets
 * closed. A failed bind is retried after RECONN_MILLS, and each state change from stop to starting
 * to started goes to the listener.
 */
package com.dorsazo.iot

import android.text.TextUtils
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func2Task
import ashy.earl.common.task.Func4Task
import ashy.earl.common.task.MessageLoop
import app.util.IoUtils
import app.util.Logger
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * createLoop defaults to the caller's current loop and fails with a NullPointerException if there
 * is none; every callback and state change runs on it.
 */
internal class SocketAccepter(private val category: String, name: String, private val createLoop: MessageLoop = MessageLoop.current()!!) {
    interface Listener {
        fun onStateChanged(state: Int)
        fun onClientSocket(socket: Socket, hostAddress: String, port: Int)
    }

    private var listener : Listener? = null

    private var loop: MessageLoop? = null

    private var state : Int = STATE_STOP
    private val name : String = if (TextUtils.isEmpty(name)) "accepter" else "$name-accepter"

    private var serverSocket: ServerSocket? = null

    private var pendingTask: CancelableTask? = null

    private var port: Int = -1

    /**
     * Volatile because the accept loop reads it in its while condition while listen replaces it on
     * createLoop; comparing by identity tells the current session from older ones.
     */
    @Volatile
    private var token: Any = Any()

    /**
     * Runs on createLoop; a client from an older session is closed here rather than passed on.
     */
    private fun didGotNewSocket(token: Any, socket: Socket, hostAddress: String, port: Int) {
        if (token !== this.token) {
            IoUtils.close(socket)
            return
        }
        listener?.onClientSocket(socket, hostAddress, port)
    }

    /**
     * Runs on createLoop with the bind result. On failure the state stays STARTING and
     * setupServerSocket is posted again on the accept loop after RECONN_MILLS (10 000 ms), with
     * the current token and stored port, and the task is kept in pendingTask.
     */
    private fun didSetupServerSocket(token: Any, socket: ServerSocket?, port: Int, exp: IOException?) {
        if (token !== this.token) {
            IoUtils.close(socket)
            return
        }
        this.pendingTask = null
        if (exp != null) {
            val msg = "$name~ setup server socket on port[$port] error, retry after $RECONN_MILLS ms: $exp"
            if (Logger.isLoggable(category, 3)) Logger.debugThrowable(category, null, msg)
            setState(STATE_STARTING)
            val task = Func2Task(this::setupServerSocket as (Any?, Any?) -> Any?, this.token, this.port)
            loop!!.postDelayed(task, RECONN_MILLS.toLong());
            this.pendingTask = task
            return
        }
        serverSocket = socket
        val msg = "$name~ server socket setup on port:$port"
        if (Logger.isLoggable(category, 3)) Logger.debugThrowable(category, null, msg)
        setState(STATE_STARTED)
    }

    /**
     * Runs on the accept loop. A bind failure is reported and ends this task; on success the
     * socket is reported first, then the call blocks in accept, checking the token again each time
     * accept returns.
     */
    private fun setupServerSocket(token: Any, port: Int) {
        if (token !== this.token) return
        val socket : ServerSocket
        try {
            socket = ServerSocket(port)
            createLoop.postTask(Func4Task(this::didSetupServerSocket as (Any?, Any?, Any?, Any?) -> Any?, token, socket, port, null))
        } catch (ex : IOException) {
            createLoop.postTask(Func4Task(this::didSetupServerSocket as (Any?, Any?, Any?, Any?) -> Any?, token, null, port, ex))
            return
        }

        while (token === this.token) {
            try {
                val client = socket.accept()
                // The remote address of a socket accepted by a ServerSocket is an
                // InetSocketAddress.
                val address = client.remoteSocketAddress as InetSocketAddress
                val hostAddress = address.address.hostAddress
                val port1 = address.port
                val msg = "$name~ new client socket: $hostAddress:$port1"
                if (Logger.isLoggable(category, 3)) Logger.debugThrowable(category, null, msg)
                createLoop.postTask(Func4Task(this::didGotNewSocket as (Any?, Any?, Any?, Any?) -> Any?, token, client, hostAddress, port1))
            } catch (ex : IOException) {
                val msg = "$name~ accept client socket error - $ex"
                if (Logger.isLoggable(category, 6)) Logger.errorThrowable(category, null, msg)
            }
        }
    }

    /**
     * Setting the same state again does nothing, so the listener hears only real changes.
     */
    private fun setState(newState: Int) {
        if (state == newState) return
        val msg = "$name~ setState: ${stateName(state)} -> ${stateName(newState)}"
        if (Logger.isLoggable(category, 3)) Logger.debugThrowable(category, null, msg)
        state = newState
        listener?.onStateChanged(newState)
    }

    /**
     * Must be called on createLoop. A call while not stopped is logged and ignored. The port is
     * kept for bind retries.
     */
    fun listen(port: Int, listener: Listener) {
        assertOnLoop()
        if (state != STATE_STOP) {
            val msg = "$name~ setup already setup on port[${this.port}]"
            if (Logger.isLoggable(category, 6)) Logger.errorThrowable(category, null, msg)
            return
        }
        val msg = "$name~ setup, port: $port"
        if (Logger.isLoggable(category, 3)) Logger.debugThrowable(category, null, msg)
        this.listener = listener
        this.port = port
        // A new token makes anything posted for an earlier session stale.
        this.token = Any()
        loop = MessageLoop.prepare(name).also {
            it.postTask(Func2Task(this::setupServerSocket as (Any?, Any?) -> Any?, this.token, port))
        }
        setState(STATE_STARTING)
    }

    /**
     * Throws IllegalAccessError when called from any loop other than createLoop.
     */
    private fun assertOnLoop() {
        if (MessageLoop.current() !== createLoop) {
            throw IllegalAccessError("Can't access this method on wrong loop, should on $createLoop, current is:${MessageLoop.current()}")
        }
    }

    companion object {
        const val STATE_STOP = 1 // nothing to do
        const val STATE_STARTING = 2 // waiting listening
        const val STATE_STARTED = 3 // listened
        const val RECONN_MILLS = 10 * 1000

        /**
         * Unknown values give "unknow-" followed by the number, for example "unknow-7" for 7.
         */
        fun stateName(state: Int): String {
            return when (state) {
                STATE_STOP -> "stop"
                STATE_STARTING -> "starting"
                STATE_STARTED -> "started"
                else -> "unknow-$state"
            }
        }
    }
}
