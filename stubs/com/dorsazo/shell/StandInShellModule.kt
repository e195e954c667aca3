// Stand-in for the server app's "shell" module (com.dorsazo.module.shell.IShellModule): records the
// client's callback, the commands it declares and the output it publishes, and runs a command
// through the callback's execute as the server does.
package com.dorsazo.shell

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.dorsazo.module.shell.CmdInfo

class StandInShellModule : Binder() {
    var callback: IBinder? = null
    val commands = ArrayList<CmdInfo>()
    val published = ArrayList<List<Any?>>()

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface("com.dorsazo.module.shell.IShellModule")
        val tag = data.readString()
        when (code) {
            1 -> callback = data.readStrongBinder()
            2 -> if (data.readInt() == 1) commands.add(CmdInfo.CREATOR.createFromParcel(data))
            3 -> published.add(listOf(tag, data.readString(), data.readInt() == 1, data.readString()))
            else -> return super.onTransact(code, data, reply, flags)
        }
        reply!!.writeNoException()
        return true
    }

    /** Calls the client's ShellCallback execute(tag, type, args), as the server does. */
    fun execute(tag: String, type: String, args: Array<String>): String? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken("com.dorsazo.module.shell.IShellCallback")
        data.writeString(tag)
        data.writeString(type)
        data.writeStringArray(args)
        callback!!.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
        reply.readException()
        return reply.readString()
    }
}
