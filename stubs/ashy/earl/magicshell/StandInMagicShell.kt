// Stand-in for the magic-shell service app (MagicShellClient.SHELL_PACKAGE), the root shell the
// program asks to do what an app may not: its root binder (IMagicShellService: 1 getVersion,
// 2 getService) and the modules whose transactions the program's proxies in app/ipc send. runtime
// runs commands on this machine ("pm grant" grants through Robolectric's package manager);
// system_properties, settings, package and usb do their work on Robolectric's Android and record
// each call; ethernet keeps the config the program sets and returns it. install() answers the
// program's bindService with it.
package ashy.earl.magicshell

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.provider.Settings
import android.util.Log
import ethernet.EthernetConfig
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import safeparcel.ParcelWriter
import shell.client.MagicShellClient
import java.io.File
import java.util.Collections

/** A module binder: checks the descriptor, answers codes, logs and records each call. */
abstract class StandInShellModule(private val descriptor: String, private val codes: Set<Int>) : Binder() {
    val calls: MutableList<String> = Collections.synchronizedList(ArrayList())

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code !in codes) {
            return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface(descriptor)
        reply!!.writeNoException()
        answer(code, data, reply)
        return true
    }

    protected fun record(call: String) {
        calls.add(call)
        Log.i("StandInShell", call)
    }

    protected abstract fun answer(code: Int, data: Parcel, reply: Parcel)
}

/** "runtime": startProcess (1) runs the command to its end; its output is the primary fd. */
class StandInRuntime(private val app: Application) :
    StandInShellModule("ashy.earl.magicshell.module.IRuntimeModule", setOf(1, 2)) {
    private var tokens = 0

    override fun answer(code: Int, data: Parcel, reply: Parcel) {
        if (code == 2) {
            record("setPriority ${data.readInt()}")
            return
        }
        val callback = data.readStrongBinder()
        val command = data.createStringArray()!!.toList()
        data.createStringArray() // the second array; the program sends none
        val cwd = data.readString()
        val out = File.createTempFile("standin-shell-", ".out").apply { deleteOnExit() }
        val grant = if (command.size == 3 && command[1] == "-c") PM_GRANT.matchEntire(command[2]) else null
        // The hosts a network tool's command names: those netcore.loopback.hosts lists are reached at
        // 127.0.0.1; any other is not resolved, so the command fails as on a box without a network.
        val line = command.joinToString(" ")
        val hosts = if (NET_TOOL.containsMatchIn(line)) HOST.findAll(line).map { it.value }.toSet() else emptySet()
        val listed = System.getProperty("netcore.loopback.hosts", "").split(",")
        val pid: Int
        val exit: Int
        if (grant != null) {
            // On a device this grants the permission; here Robolectric's package manager is the device's.
            val (pkg, permission) = grant.destructured
            if (pkg == app.packageName) shadowOf(app).grantPermissions(permission)
            pid = 0
            exit = 0
        } else if (hosts.any { it !in listed }) {
            pid = 0
            exit = 2 // ping's exit for a host it can't resolve
        } else {
            val process = ProcessBuilder(command.map { HOST.replace(it) { h -> if (h.value in hosts) "127.0.0.1" else h.value } })
                .directory(cwd?.let(::File))
                .redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            pid = process.pid().toInt()
            exit = process.waitFor()
        }
        record("startProcess $command -> exit $exit")
        if (callback != null) {
            val call = Parcel.obtain()
            call.writeInterfaceToken("ashy.earl.magicshell.module.IProcessCallback")
            call.writeInt(exit)
            callback.transact(1, call, null, FLAG_ONEWAY)
            call.recycle()
        }
        // A ProcessInfo, as app/ipc/ProcessInfo.java reads it.
        reply.writeInt(1)
        val start = ParcelWriter.beginObject(reply)
        // The fd goes to the program; this side's copy is closed, as a service does after replying.
        val fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY)
        ParcelWriter.writeParcelable(reply, 1, fd, 0)
        fd.close()
        ParcelWriter.writeInt(reply, 4, pid)
        ParcelWriter.writeInt(reply, 5, ++tokens)
        ParcelWriter.endObject(reply, start)
    }

    companion object {
        private val PM_GRANT = Regex("pm grant (?:--user \\S+ )?(\\S+) (\\S+)")
        private val NET_TOOL = Regex("(?:^|[\\s;&|])(?:ping6?|curl|wget|nc|telnet|traceroute) ")
        private val HOST = Regex("(?<![\\w./-])(?:\\d{1,3}(?:\\.\\d{1,3}){3}|(?:[A-Za-z0-9-]+\\.)+[A-Za-z][A-Za-z0-9-]*)(?![\\w./-])")
    }
}

/** "system_properties": setProperty (1) sets what android.os.SystemProperties then reads. */
class StandInSystemProperties : StandInShellModule("ashy.earl.magicshell.module.ISystemPropertiesModule", setOf(1)) {
    val properties: MutableMap<String, String?> = Collections.synchronizedMap(HashMap())

    override fun answer(code: Int, data: Parcel, reply: Parcel) {
        val name = data.readString()!!
        val value = data.readString()
        properties[name] = value
        ShadowSystemProperties.override(name, value)
        record("setProperty $name=$value")
        reply.writeInt(1)
    }
}

/** "settings": putSetting (1) and getSetting (2) on Robolectric's settings (0 system, 1 secure, 2 global). */
class StandInSettings(private val app: Application) :
    StandInShellModule("ashy.earl.magicshell.module.ISettingsModule", setOf(1, 2)) {
    override fun answer(code: Int, data: Parcel, reply: Parcel) {
        val user = data.readInt()
        val target = data.readInt()
        val name = data.readString()
        val resolver = app.contentResolver
        if (code == 1) {
            val value = data.readString()
            val done = when (target) {
                0 -> Settings.System.putString(resolver, name, value)
                1 -> Settings.Secure.putString(resolver, name, value)
                else -> Settings.Global.putString(resolver, name, value)
            }
            record("putSetting user $user target $target $name=$value")
            reply.writeInt(if (done) 1 else 0)
        } else {
            reply.writeString(when (target) {
                0 -> Settings.System.getString(resolver, name)
                1 -> Settings.Secure.getString(resolver, name)
                else -> Settings.Global.getString(resolver, name)
            })
        }
    }
}

/** "package": checkPermission (1) asks Robolectric's package manager; addCallback (18) keeps the callback. */
class StandInPackage(private val app: Application) :
    StandInShellModule("ashy.earl.magicshell.module.IPackageManagerModule", setOf(1, 18)) {
    @Volatile var callback: IBinder? = null

    override fun answer(code: Int, data: Parcel, reply: Parcel) {
        if (code == 18) {
            callback = data.readStrongBinder()
            record("addCallback")
            reply.writeInt(1)
            return
        }
        val permission = data.readString()
        val pkg = data.readString()
        val granted = app.packageManager.checkPermission(permission!!, pkg!!) == PackageManager.PERMISSION_GRANTED
        record("checkPermission $permission $pkg uid ${data.readInt()} -> $granted")
        reply.writeInt(if (granted) 1 else 0)
    }
}

/** "usb": isDeviceAllowed (1) grants this app the device through Robolectric's UsbManager. */
class StandInUsb(private val app: Application) : StandInShellModule("ashy.earl.magicshell.module.IUsbManagerModule", setOf(1)) {
    override fun answer(code: Int, data: Parcel, reply: Parcel) {
        val device = if (data.readInt() != 0) UsbDevice.CREATOR.createFromParcel(data) else null
        val uid = data.readInt()
        if (device != null) {
            app.getSystemService(UsbManager::class.java)!!.grantPermission(device)
        }
        record("isDeviceAllowed ${device?.deviceName} uid $uid")
        reply.writeInt(if (device != null) 1 else 0)
    }
}

/** "ethernet": setConfig (2) keeps the config, getConfig (1) returns it. */
class StandInEthernet : StandInShellModule("ashy.earl.magicshell.module.IEthernetManagerModule", setOf(1, 2)) {
    @Volatile var config: EthernetConfig? = null

    override fun answer(code: Int, data: Parcel, reply: Parcel) {
        if (code == 2) {
            config = if (data.readInt() != 0) EthernetConfig.CREATOR.createFromParcel(data) else null
            record("setConfig ${config?.run { "ip=$ipAddress mask=$netmask gw=$gateway dns1=$dns1 dns2=$dns2" }}")
            return
        }
        val kept = config
        record("getConfig")
        reply.writeInt(if (kept != null) 1 else 0)
        kept?.writeToParcel(reply, 0)
    }
}

class StandInMagicShell(app: Application) : Binder() {
    val modules: Map<String, StandInShellModule> = mapOf(
        "runtime" to StandInRuntime(app),
        "system_properties" to StandInSystemProperties(),
        "settings" to StandInSettings(app),
        "package" to StandInPackage(app),
        "usb" to StandInUsb(app),
        "ethernet" to StandInEthernet()
    )

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1 && code != 2) {
            return super.onTransact(code, data, reply, flags)
        }
        data.enforceInterface("ashy.earl.magicshell.IMagicShellService")
        reply!!.writeNoException()
        if (code == 1) {
            reply.writeInt(VERSION)
        } else {
            reply.writeStrongBinder(modules[data.readString()])
        }
        return true
    }

    companion object {
        const val VERSION = 17

        /** Installs the shell app, answers the program's bindService for its service and announces it. */
        @JvmStatic
        fun install(app: Application): StandInMagicShell {
            val shell = StandInMagicShell(app)
            val component = ComponentName(MagicShellClient.SHELL_PACKAGE, MagicShellClient.SHELL_SERVICE)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, shell)
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = MagicShellClient.SHELL_PACKAGE
                applicationInfo = ApplicationInfo().apply { packageName = MagicShellClient.SHELL_PACKAGE }
            })
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MagicShellClient.SHELL_PACKAGE)))
            return shell
        }
    }
}
