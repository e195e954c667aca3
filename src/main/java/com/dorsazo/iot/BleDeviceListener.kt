/*
 * Logs BLE state changes and scan results at debug level under the iot-gateway tag, and calls
 * connect on each scanned device whose state is 1.
 */
package com.dorsazo.iot

import ble.BleManager
import app.util.Logger

class BleDeviceListener : BleManager.DeviceListener {
    override fun onStateChanged(light: BleManager.BleDevice, state: Int) {
        val msg = "esp~ state changed: ${light.address} - $state"
        if (Logger.isLoggable("iot-gateway", 3)) {
            Logger.debug("iot-gateway", null, msg)
        }
    }

    override fun onDevicesFound(list: List<BleManager.BleDevice>) {
        val msg = "esp~ scan changed: $list"
        if (Logger.isLoggable("iot-gateway", 3)) {
            Logger.debug("iot-gateway", null, msg)
        }
        list.forEach {
            // A device that shows up in several scans with state 1 is connected again each time.
            if (it.getState() == 1) it.connect()
        }
    }
}
