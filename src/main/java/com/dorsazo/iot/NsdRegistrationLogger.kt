/*
 * Logs each NsdManager registration callback, covering registered, unregistered and both failure
 * cases, at debug level under the iot-gateway tag with the service info and any error code. It
 * takes no other action.
 */
package com.dorsazo.iot

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import app.util.Logger

class NsdRegistrationLogger : NsdManager.RegistrationListener {
    /**
     * A failure is only logged here, so no retry happens and no error signal reaches other code
     * from this listener.
     */
    override fun onRegistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
        val msg = "mdns~ onRegistrationFailed, service: $serviceInfo, error: $errorCode"
        if (Logger.isLoggable("iot-gateway", 3)) {
            Logger.debug("iot-gateway", null, msg)
        }
    }

    override fun onServiceRegistered(serviceInfo: NsdServiceInfo?) {
        val msg = "mdns~ onServiceRegistered, service: $serviceInfo"
        if (Logger.isLoggable("iot-gateway", 3)) {
            Logger.debug("iot-gateway", null, msg)
        }
    }

    override fun onServiceUnregistered(serviceInfo: NsdServiceInfo?) {
        val msg = "mdns~ onServiceUnregistered, service: $serviceInfo"
        if (Logger.isLoggable("iot-gateway", 3)) {
            Logger.debug("iot-gateway", null, msg)
        }
    }

    /**
     * As with a registration failure, the error code is only written to the log.
     */
    override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
        val msg = "mdns~ onUnregistrationFailed, service: $serviceInfo, error: $errorCode"
        if (Logger.isLoggable("iot-gateway", 3)) {
            Logger.debug("iot-gateway", null, msg)
        }
    }
}
