package app.tools

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/** NsdManager.DiscoveryListener with empty callbacks; subclasses override the ones they need. */
open class DiscoveryListenerAdapter : NsdManager.DiscoveryListener {
    override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {}
    override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {}
    override fun onDiscoveryStarted(serviceType: String?) {}
    override fun onDiscoveryStopped(serviceType: String?) {}
    override fun onServiceFound(serviceInfo: NsdServiceInfo) {}
    override fun onServiceLost(serviceInfo: NsdServiceInfo?) {}
}
