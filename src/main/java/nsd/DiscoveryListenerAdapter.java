package nsd;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/** An NsdManager.DiscoveryListener whose callbacks do nothing unless overridden. */
public interface DiscoveryListenerAdapter extends NsdManager.DiscoveryListener {
    @Override
    default void onStartDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    default void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    default void onDiscoveryStarted(String serviceType) {
    }

    @Override
    default void onDiscoveryStopped(String serviceType) {
    }

    @Override
    default void onServiceFound(NsdServiceInfo serviceInfo) {
    }

    @Override
    default void onServiceLost(NsdServiceInfo serviceInfo) {
    }
}
