// Stand-in for the "im" module of the companion app com.dorsazo.server: the server side of
// dorsazo/aidl/ImService.java, which IpcImImpl binds (servers from version 20001200 on). It says it
// is logged in, hands the registered ImCallback the messages a run feeds it (a file or a named
// pipe, named by -Dstandin.im) and logs the messages the program sends back.
package app.im

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import java.io.BufferedReader

class StandInImModule : Binder() {
    @Volatile var state = ImClient.LOGINED
    @Volatile var callback: IBinder? = null
    /** (to, msg) of each message the program sent. */
    val sent: MutableList<Pair<String?, String?>> = java.util.Collections.synchronizedList(ArrayList())

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in 1..3) {
            return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface("com.dorsazo.module.im.IImModule")
        reply!!.writeNoException()
        when (code) {
            1 -> reply.writeInt(state)
            2 -> callback = data.readStrongBinder()
            3 -> {
                val to = data.readString()
                val msg = data.readString()
                sent.add(to to msg)
                Log.i(TAG, "message from the program to $to: $msg")
            }
        }
        return true
    }

    /** Calls the client's ImCallback onNewMsg (code 1); false while no client is registered. */
    fun receive(from: String, msg: String): Boolean {
        val target = callback ?: return false
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken("com.dorsazo.module.im.IImCallback")
            data.writeString(from)
            data.writeString(msg)
            target.transact(1, data, null, FLAG_ONEWAY)
        } finally {
            data.recycle()
        }
        Log.i(TAG, "delivered from $from: $msg")
        return true
    }

    /**
     * Delivers the lines of what open opens (a file, or a named pipe whose lines come while the run
     * goes on), in order on a background thread once a client has registered, each as soon as it
     * is read. A line is "FROM<tab>MESSAGE", or just a message from "server".
     */
    fun feed(open: () -> BufferedReader) {
        Thread({
            while (callback == null) {
                Thread.sleep(50)
            }
            open().useLines { lines ->
                for (line in lines) {
                    if (line.isEmpty()) continue
                    val tab = line.indexOf('\t')
                    if (tab < 0) receive("server", line) else receive(line.substring(0, tab), line.substring(tab + 1))
                }
            }
        }, "standin-im").apply { isDaemon = true }.start()
    }

    companion object {
        private const val TAG = "StandInIm"
    }
}
