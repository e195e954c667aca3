/*
 * Provides a main-thread Bluetooth LE controller for devices that expose one custom GATT service
 * with three one-byte characteristics: a switch, an intensity and a level. The singleton
 * BleManager must be started with startup, which checks permissions and the adapter, before
 * startScan2 scans for advertisements carrying that service. Each new address becomes one
 * BleDevice, and the listener receives the whole device list. BleDevice.connect opens an
 * auto-connecting GATT link and reposts its callbacks to the main thread; service discovery then
 * queues reads of all three values, and the level read marks the device CONNECTED. Setters update
 * the cached value and send writes through a queue that keeps one GATT operation outstanding, with
 * intensity and level writes merged over a 200 ms window.
 */
package ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import java.io.IOException
import java.util.LinkedList
import java.util.UUID

/**
 * Log tag shared by the log calls in this file.
 */
private const val TAG = "esp"

/**
 * The constructor is private, so the single instance comes from getInstance; each BleDevice takes
 * a reference to it when constructed.
 */
class BleManager private constructor() {
    /**
     * Wraps one scanned BluetoothDevice with its GATT link, the characteristics found on
     * discovery, cached values and an operation queue. Public methods check the main thread and
     * GATT callbacks are reposted to it, so this state is touched from one thread.
     */
    class BleDevice(
        private val device: BluetoothDevice,
    ) {

        /**
         * Set when the link reports STATE_CONNECTED and cleared on any other state;
         * drainPendingOperations issues nothing without it.
         */
        private var gatt: BluetoothGatt? = null
        /**
         * Non-null once connect has run, which makes any later connect call return at once.
         */
        private var gattCallback: BluetoothGattCallback? = null

        /**
         * These three stay null until discovery finds them; if any one is missing afterwards, the
         * device becomes UNSUPPORTED.
         */
        private var switchCharacteristic: BluetoothGattCharacteristic? = null
        private var intensityCharacteristic: BluetoothGattCharacteristic? = null
        private var levelCharacteristic: BluetoothGattCharacteristic? = null

        /**
         * Filled by a successful read and set ahead of time by setSwitchOn, before its write is
         * even queued.
         */
        private var switchOn = false
        /**
         * True while an operation the stack accepted is waiting for its read or write callback.
         */
        private var busy: Boolean = false
        /**
         * A non-null task means a delayed write is already scheduled, so further setIntensity or
         * setLevel calls only change the value stored on the characteristic.
         */
        private var intensityResetTask: Runnable? = null
        private var levelResetTask: Runnable? = null
        /**
         * The default operation value; an empty array tells the drain step to write whatever value
         * the characteristic already holds.
         */
        private val emptyBytes: ByteArray = ByteArray(0)

        private val manager: BleManager = getInstance()

        /**
         * On connect, keeps the gatt and starts discovery, whose result goes to
         * onGattServicesDiscovered. On any other state, it clears busy, because no callback is
         * expected from the dropped link. Only a CONNECTED device falls back to CONNECTING and
         * notifies the listener; devices in other states stay as they are.
         */
        private fun onGattConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                this.gatt = gatt
                gatt.discoverServices()
            } else {
                this.gatt = null
                busy = false
                if (state == State.CONNECTED) {
                    state = State.CONNECTING
                    manager.listener?.onStateChanged(this, state)
                }
            }
        }

        val address: String
            get() = device.address

        /**
         * Returns -1 until the first intensity read succeeds; after that it holds the last value
         * read or set.
         */
        fun getIntensity(): Int {
            checkMainThread()

            return intensityValue
        }

        fun isSwitchOn(): Boolean {
            checkMainThread()

            return switchOn
        }

        /**
         * Moves from SCANNED to CONNECTING when connect runs and to CONNECTED on the first
         * successful level read. A disconnect returns it to CONNECTING, and a failed discovery
         * sets UNSUPPORTED. getState reads it without a main-thread check.
         */
        private var state: Int = State.SCANNED

        fun getState(): Int {
            return state
        }

        /**
         * isRead chooses between a read and a write; for a write, an empty value means the bytes
         * already stored on the characteristic are sent.
         */
        private class GattOperation(
            val isRead: Boolean,
            val characteristic: BluetoothGattCharacteristic,
            val value: ByteArray,
        )

        /**
         * FIFO queue: enqueueOperation appends to the end and drainPendingOperations takes from
         * the front.
         */
        private val pendingOperations: LinkedList<GattOperation> = LinkedList<GattOperation>()

        /**
         * Appends the operation and tries to start it at once; if another operation is still
         * outstanding, its callback starts this one later.
         */
        private fun enqueueOperation(
            isRead: Boolean,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray = emptyBytes
        ) {
            val op = GattOperation(isRead, characteristic, value)
            pendingOperations.add(op)

            drainPendingOperations()
        }

        // Runs one queued GATT operation at a time; the read/write callback clears busy.
        private fun drainPendingOperations() {
            if (busy)
                return

            if (pendingOperations.isEmpty())
                return

            val operation = pendingOperations.pollFirst()

            operation ?: return

            val gatt = this.gatt
            gatt ?: return

            val ok: Boolean
            if (operation.isRead) {
                ok = gatt.readCharacteristic(operation.characteristic)
                Log.d(TAG, "read ${operation.characteristic.uuid} rst: $ok")
            } else {
                // A non-empty value, such as the one-byte switch payload, replaces the stored
                // value; an empty one keeps the byte that setLevel or setIntensity stored last.
                if (operation.value.isNotEmpty()) {
                    operation.characteristic.value = operation.value
                }

                ok = gatt.writeCharacteristic(operation.characteristic)
                Log.d(TAG, "write ${operation.characteristic.uuid} rst: $ok")
            }

            // Only one GATT operation is outstanding at a time; the read or write callback clears
            // busy and starts the next one. An operation the stack refused gets no callback, so
            // the next one starts at once.
            busy = ok
            if (!ok) {
                drainPendingOperations()
            }
        }

        /**
         * On failure it frees the queue and caches nothing. On success it reads the first byte as
         * an unsigned 8-bit int into the cache for the matching characteristic, found by UUID.
         * Either way the next queued operation starts.
         */
        private fun onGattCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "gattCharacteristicRead char: $characteristic error: $status")
                busy = false
                drainPendingOperations()
                return
            }

            val uuid = characteristic.uuid

            if (uuid == switchCharacteristic?.uuid) {
                // The switch counts as on only when the byte equals 1, so a byte of 0x01 gives
                // true and 0x00 or 0x02 gives false; a null value also gives false.
                switchOn = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
                    ?.equals(1) ?: false
            } else if (uuid == intensityCharacteristic?.uuid) {
                intensityValue =
                    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)!!
            } else if (uuid == levelCharacteristic?.uuid) {
                levelValue =
                    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)!!

                // Discovery queues the level read last, and the FIFO queue runs it after the
                // switch and intensity reads, so this is where the device first counts as ready.
                if (state == State.CONNECTING) {
                    state = State.CONNECTED
                    manager.listener?.onStateChanged(this, state)
                }
            }

            // Busy must be cleared before draining, or the drain step would return without
            // starting the next operation.
            busy = false

            drainPendingOperations()
        }

        /**
         * Holds -1 until the first level read succeeds.
         */
        private var levelValue: Int = -1

        fun getLevel(): Int {
            checkMainThread()

            return levelValue
        }

        private var intensityValue: Int = -1

        /**
         * The write status is ignored; the callback only frees the queue. The cached value keeps
         * what the setter stored, even if the write failed.
         */
        private fun onGattCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int,
        ) {
            busy = false

            drainPendingOperations()
        }

        /**
         * Does nothing if the value is unchanged or the device is not CONNECTED. Otherwise it
         * caches the new state and queues an immediate one-byte write of 1 or 0. The !! holds
         * because CONNECTED is only reached after discovery found all three characteristics.
         */
        fun setSwitchOn(on: Boolean) {
            checkMainThread()

            if (switchOn == on)
                return

            val state = this.state
            if (state != State.CONNECTED) {
                Log.e(TAG, "Device not connected, try again later!")
                return
            }

            switchOn = on

            enqueueOperation(
                false,
                switchCharacteristic!!,
                byteArrayOf(if (switchOn) 1.toByte() else 0.toByte())
            )
        }

        /**
         * Integer states reported through DeviceListener.onStateChanged and returned by getState.
         */
        object State {
            const val SCANNED = 1
            const val CONNECTING = 2
            const val CONNECTED = 3
            // The device lacks the expected service or characteristics.
            const val UNSUPPORTED = 4
        }

        /**
         * Compares against the main-looper thread captured once in the companion object.
         */
        private fun isMainThread(): Boolean {
            return Thread.currentThread() == mainThread
        }

        /**
         * Logs the discovered services, then looks up the service and its three characteristics by
         * UUID; the status argument is not checked. On success it queues the reads of switch,
         * intensity and level in that order.
         */
        private fun onGattServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            manager.dumpServices(gatt.services)

            val gattService = gatt.getService(UUID.fromString("000000ff-0000-1000-8000-00805f9b34fb"))
            if (gattService != null) {
                switchCharacteristic = gattService.getCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"))
                intensityCharacteristic = gattService.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"))
                levelCharacteristic = gattService.getCharacteristic(UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb"))
            }
            if ((switchCharacteristic == null) || (intensityCharacteristic == null) || (levelCharacteristic == null)) {
                state = State.UNSUPPORTED
                manager.listener?.onStateChanged(this, state)

                return
            }

            enqueueOperation(true, switchCharacteristic!!)
            enqueueOperation(true, intensityCharacteristic!!)
            enqueueOperation(true, levelCharacteristic!!)
        }

        /**
         * Clamps the input to 1..100, so 0 becomes 1, 150 becomes 100 and 42 stays 42. The
         * same-value check compares the clamped number against the cache.
         */
        fun setLevel(level: Int) {
            checkMainThread()

            val safeLevel = if (level < 1) {
                1
            } else if (level > 100) {
                100
            } else {
                level
            }

            if (levelValue == safeLevel)
                return

            val state = this.state
            if (state != State.CONNECTED) {
                Log.e(TAG, "Device not connected, try again later!")
                return
            }

            levelValue = safeLevel

            // Only stores the byte on the characteristic; the delayed task later writes whatever
            // is stored when it runs.
            levelCharacteristic!!.value = byteArrayOf(safeLevel.toByte())

            // Merges rapid calls: if calls for 10, 20 and 30 arrive within 200 ms, they produce a
            // single write, of 30.
            if (levelResetTask != null) {
                return
            }

            levelResetTask = object : Runnable {
                override fun run() {
                    // Writes the latest value stored on the characteristic; the empty array leaves it unchanged
                    enqueueOperation(false, levelCharacteristic!!, byteArrayOf())

                    // Clearing the task lets the next change after this point schedule a new
                    // delayed write.
                    levelResetTask = null
                }
            }

            // Runs on the main looper after 200 ms, so the queue is still used only from the main
            // thread.
            manager.mainHandler.postDelayed(levelResetTask!!, 200L)
        }

        /**
         * Follows the same steps as setLevel, including the 1..100 clamp, the same-value check and
         * the 200 ms merged write, but for the intensity characteristic.
         */
        fun setIntensity(intensity: Int) {
            checkMainThread()

            val safeIntensity = if (intensity < 1) {
                1
            } else if (intensity > 100) {
                100
            } else {
                intensity
            }

            if (intensityValue == safeIntensity)
                return

            val state = this.state
            if (state != State.CONNECTED) {
                Log.e(TAG, "Device not connected, try again later!")
                return
            }

            intensityValue = safeIntensity

            intensityCharacteristic!!.value = byteArrayOf(safeIntensity.toByte())

            if (intensityResetTask != null) {
                return
            }

            intensityResetTask = object : Runnable {
                override fun run() {
                    // Writes the latest value stored on the characteristic; the empty array leaves it unchanged
                    enqueueOperation(false, intensityCharacteristic!!, byteArrayOf())

                    intensityResetTask = null
                }
            }

            // A call made before this task runs only updates the stored byte; the task sends that
            // value once.
            manager.mainHandler.postDelayed(intensityResetTask!!, 200L)
        }

        /**
         * Runs once per device. It builds a callback that passes each GATT event to the matching
         * handler on the main thread, opens the link with autoConnect set and reports CONNECTING
         * right away, before the link is up.
         */
        fun connect() {
            checkMainThread()

            if (gattCallback != null)
                return

            gattCallback = object : BluetoothGattCallback() {
                override fun onCharacteristicRead(
                    gatt: BluetoothGatt?,
                    characteristic: BluetoothGattCharacteristic,
                    status: Int,
                ) {
                    // When the callback already runs on the main thread, as with the API 26+
                    // overload below that passes mainHandler, the handler is called directly;
                    // otherwise the event is reposted.
                    if (isMainThread()) {
                        onGattCharacteristicRead(gatt, characteristic, status)
                    } else {
                        getHandler().post {
                            onGattCharacteristicRead(gatt, characteristic, status)
                        }
                    }
                }

                override fun onCharacteristicWrite(
                    gatt: BluetoothGatt?,
                    characteristic: BluetoothGattCharacteristic,
                    status: Int,
                ) {
                    if (isMainThread()) {
                        onGattCharacteristicWrite(gatt, characteristic, status)
                    } else {
                        getHandler().post {
                            onGattCharacteristicWrite(gatt, characteristic, status)
                        }
                    }
                }

                override fun onConnectionStateChange(
                    gatt: BluetoothGatt,
                    status: Int,
                    newState: Int,
                ) {
                    if (isMainThread()) {
                        onGattConnectionStateChange(gatt, status, newState)
                    } else {
                        getHandler().post {
                            onGattConnectionStateChange(gatt, status, newState)
                        }
                    }
                }

                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                    if (isMainThread()) {
                        onGattServicesDiscovered(gatt, status)
                    } else {
                        getHandler().post {
                            onGattServicesDiscovered(gatt, status)
                        }
                    }
                }
            }

            // API 26 and later use the overload that takes transport, PHY and a Handler for
            // callback delivery; older versions use the three-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                device.connectGatt(
                    manager.context, // context,
                    true, // autoConnect,
                    gattCallback,
                    BluetoothDevice.TRANSPORT_AUTO, // transport,
                    BluetoothDevice.PHY_LE_1M_MASK, // phy,
                    manager.mainHandler // handler
                )
            } else {
                device.connectGatt(
                    manager.context, // context,
                    true, // autoConnect,
                    gattCallback
                )
            }

            state = State.CONNECTING
            manager.listener?.onStateChanged(this, state)
        }

        companion object {
            /**
             * Captured once when the class is initialised; isMainThread compares against it.
             */
            private val mainThread: Thread = Looper.getMainLooper().thread

            /**
             * A lazily created Handler on the main looper, used to repost GATT callbacks that
             * arrive on other threads.
             */
            private val lazyMainHandler: Lazy<Handler> =
                lazy { Handler(Looper.getMainLooper()) }

            private fun getHandler(): Handler {
                return lazyMainHandler.value
            }
        }
    }

    /**
     * Both stay null until startup succeeds; startScan2 throws while adapter is null.
     */
    private var context: Context? = null
    private var adapter: BluetoothAdapter? = null
    /**
     * Once set to true by startScan2, later calls to startScan2 return early.
     */
    private var scanning = false
    private var listener: DeviceListener? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Keyed by device address; the scan callback adds one entry per new address and ignores
     * repeated advertisements.
     */
    private val devices: MutableMap<String, BleDevice> = HashMap()

    /**
     * onDevicesFound receives a copy of every device known so far each time a new one appears;
     * onStateChanged receives a State value on each transition.
     */
    interface DeviceListener {
        fun onDevicesFound(devices: List<BleDevice>)
        fun onStateChanged(device: BleDevice, newState: Int)
    }

    /**
     * errorCode is one of the companion codes; missingPermissions is set only for NO_PERMISSION.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    class BleException(
        val errorCode: Int,
        val missingPermissions: Array<out String>? = null,
    ) : IOException() {
        companion object {
            const val NO_BLUETOOTH = 0x01
            const val NO_PERMISSION = 0x02
        }
    }

    /**
     * Below API 23 it returns an empty list. Otherwise it returns, in the order given, the
     * permissions not granted; if only ACCESS_FINE_LOCATION is denied, the list holds just that
     * one.
     */
    private fun missingPermissions(
        context: Context?,
        vararg permissions: String?,
    ): List<String> {
        if (Build.VERSION.SDK_INT < 23) {
            return emptyList()
        }

        val missing: MutableList<String> = java.util.ArrayList<String>()
        for (permission in permissions) {
            if (context!!.checkSelfPermission(permission!!) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission)
            }
        }
        return missing
    }

    /**
     * Logs, at error level, every service and each of its characteristics with the decoded write
     * type, properties and permissions.
     */
    private fun dumpServices(services: List<BluetoothGattService>) {
        Log.e(TAG, "dumpService: ${services.size} services")

        for (service in services) {
            Log.e(TAG, "gattService: ${service.uuid}")
            for (characteristic in service.characteristics) {
                Log.e(
                    TAG,
                    "characteristic[${characteristic.uuid}]" +
                            ", type[${writeTypeName(characteristic.writeType)}]" +
                            ", prop[${propertiesToString(characteristic.properties)}]" +
                            ", permission[${permissionsToString(characteristic.permissions)}]" +
                            ""
                )
            }
        }
    }

    /**
     * Appends a name for each set permission bit, each one followed by ", " including the last; an
     * input of 0 gives an empty string.
     */
    @SuppressLint("InlinedApi")
    private fun permissionsToString(permissions: Int): String {
        val sb = StringBuilder()

        if ((permissions and BluetoothGattCharacteristic.PERMISSION_READ) != 0) {
            sb.append("read, ")
        }

        if ((permissions and BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED) != 0) {
            sb.append("read-encrypted, ")
        }

        if ((permissions and BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM) != 0) {
            sb.append("read-encrypted-mitm, ")
        }

        if ((permissions and BluetoothGattCharacteristic.PERMISSION_WRITE) != 0) {
            sb.append("write, ")
        }

        if ((permissions and BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED) != 0) {
            sb.append("write-encrypted, ")
        }

        if ((permissions and BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM) != 0) {
            sb.append("write-encrypted-mitm, ")
        }

        if ((permissions and BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED) != 0) {
            sb.append("write-signed, ")
        }

        if ((permissions and BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM) != 0) {
            sb.append("write-sign-mitm, ")
        }

        return sb.toString()
    }

    /**
     * Works the same way for property bits, so READ together with WRITE gives "read, write, ".
     */
    private fun propertiesToString(properties: Int): String {
        val sb = StringBuilder()

        if ((properties and BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0) {
            sb.append("broadcast, ")
        }

        if ((properties and BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0) {
            sb.append("extended-prop, ")
        }

        if ((properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            sb.append("indicate, ")
        }

        if ((properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            sb.append("notify, ")
        }

        if ((properties and BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            sb.append("read, ")
        }

        if ((properties and BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0) {
            sb.append("signed-write, ")
        }

        if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            sb.append("write, ")
        }

        if ((properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            sb.append("write-no-response, ")
        }

        return sb.toString()
    }

    /**
     * Maps the listed codes to names and any other code to "unknow-" plus the number, so 7 gives
     * "unknow-7".
     */
    private fun writeTypeName(type: Int): String {
        return when (type) {
            33 -> "sint8"
            34 -> "sint16"
            17 -> "uint8"
            18 -> "uint16"
            20 -> "uint32"
            36 -> "sint32"
            52 -> "float"
            50 -> "sfloat"
            else -> "unknow-$type"
        }
    }

    /**
     * The first result for an address creates its BleDevice and reports the full list; later
     * results for the same address return early.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result == null) return

            val device = result.device

            var bleDevice = devices.get(device.address)
            if (bleDevice != null) return

            Log.e("esp", "onScanResult: $result")

            devices?.put(device.address, BleDevice(device))

            listener?.onDevicesFound(devices.values.toList())
        }
    }

    /**
     * Returns a copy, so devices found later do not change a list already handed out.
     */
    fun getDiscoveredDevices(): List<BleDevice> {
        checkMainThread()

        return devices.values.toList()
    }

    /**
     * Requires a completed startup and runs at most once. The filter passes only advertisements
     * that carry the same service UUID later looked up on discovery, and low-latency mode is used.
     */
    @SuppressLint("MissingPermission")
    fun startScan2() {
        checkMainThread()

        val adapter = this.adapter
        adapter ?: throw IllegalStateException("Must startup first!")

        if (scanning)
            return

        scanning = true

        val filter = ScanFilter.Builder()
            .setServiceUuid(
                ParcelUuid(
                    UUID.fromString("000000ff-0000-1000-8000-00805f9b34fb"),
                )
            )
            .build()

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        adapter!!.bluetoothLeScanner.startScan(listOf(filter), settings, scanCallback)
    }

    /**
     * Returns at once if already started. It checks permissions first and throws NO_PERMISSION
     * with the missing names, then throws NO_BLUETOOTH if the adapter is disabled. Fields are
     * assigned only after both checks pass, so a failed call can be retried.
     */
    @SuppressLint("MissingPermission")
    @Throws(BleException::class)
    fun startup(
        context: Context,
        listener: DeviceListener,
    ) {
        checkMainThread()

        if (adapter != null)
            return

        val missing: List<String> = missingPermissions(
            context,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        if (missing.isNotEmpty()) {
            throw BleException(BleException.NO_PERMISSION, missing.toTypedArray<String>())
        }

        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter: BluetoothAdapter = manager.getAdapter()
        if (!adapter.isEnabled()) {
            throw BleException(BleException.NO_BLUETOOTH)
        }

        this.context = context
        this.adapter = adapter
        this.listener = listener
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so every caller gets the same instance.
         */
        private val lazyInstance: Lazy<BleManager> = lazy { BleManager() }
        fun getInstance(): BleManager {
            return lazyInstance.value
        }

        /**
         * Throws IllegalAccessException on any thread other than the main looper's; the public
         * methods of both classes call it first.
         */
        private fun checkMainThread() {
            if (Looper.myLooper() !== Looper.getMainLooper()) {
                throw IllegalAccessException("This function must access in main thread, current is: " + Thread.currentThread())
            }
        }
    }
}
