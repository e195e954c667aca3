/*
 * Runs DNS-SD discovery for one fixed service type through the platform NsdManager and passes
 * listeners the host address of each resolved service when it differs from the last address
 * reported. get() creates the single instance, whose constructor builds the discovery and resolve
 * callbacks. onStart() must run before anything is found, because it obtains NsdManager from the
 * application context and starts discovery. Each found service is resolved, and onServiceResolved
 * compares the address with cacheIp so that repeated resolutions of the same address do not notify
 * again. onStop() ends discovery and drops the manager, and a later onStart() obtains it again.
 */
package com.dorsazo.callnum.pelvatix.menu;

import app.util.Logger;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.app.App;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户端网络服务发现
 * 启动NSD网络服务发现，并且持续发现。
 * 先考虑只支持单个服务类别。
 * 每次发现服务时，就把服务解析出来，
 * 解析出来的服务地址有变化时，把服务地址通知给监听者。
 */
public class NSDClientManager {

    private final String TAG = "NSDClientManager";
    private NsdManager mNsdManager = null;
    private NsdManager.DiscoveryListener mNSDDiscoveryListener = null;

    /**
     * Single shared instance, created on the first get() call.
     */
    private static NSDClientManager nsdClientManager;

    private NSDClientManager(){
        super();
        initNSDDiscoveryListener();
        initNSDResolveListener();
    }

    /**
     * Lazy creation with a double check: the unlocked read returns an existing instance at once,
     * and the second null check inside the class lock stops two racing callers from each building
     * an instance.
     */
    public static NSDClientManager get() {
        if (nsdClientManager != null) {
            return nsdClientManager;
        }
        synchronized (NSDClientManager.class) {
            if (nsdClientManager == null) {
                nsdClientManager = new NSDClientManager();
            }
        }
        return nsdClientManager;
    }
    /**
     * 服务类型
     */
    private String getServiceType() {
        return "_ChaBaiDao-LAN-Broadcast._tcp";
    }

    private void initNSDDiscoveryListener() {
        // Only onServiceFound acts; the other callbacks just log.
        mNSDDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Logger.info(TAG, "onStartDiscoveryFailed--> " + serviceType + ":" + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Logger.info(TAG, "onStopDiscoveryFailed--> " + serviceType + ":" + errorCode);
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                Logger.info(TAG, "onDiscoveryStarted--> " + serviceType);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Logger.info(TAG, "onDiscoveryStopped--> " + serviceType);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                // Only logged: cacheIp is kept, so if the same address is found and resolved
                // again, listeners are not told.
                Log.e(TAG, "onServiceLost--> " + serviceInfo);

            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Every found service is resolved through a fresh resolve listener; results
                // arrive in onServiceResolved.
                resoleServer(serviceInfo);
            }
        };
    }

    /**
     * Last host address given to listeners; it starts empty and onStop() resets it.
     */
    private String cacheIp = "";

    private NsdManager.ResolveListener mNSDResolveListener = null;
    private void initNSDResolveListener() {
        mNSDResolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Logger.error(TAG, "onResolveFailed() ");
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {

                // The resolved host is an InetAddress, and getHostAddress() gives its textual
                // form, which is what listeners receive.
                String ip = serviceInfo.getHost().getHostAddress();
                Log.w(TAG, "resolution : " + serviceInfo.getServiceName() + " \n host_from_server: " + serviceInfo.getHost() +"\n port from server: " + serviceInfo.getPort());
                Log.i(TAG, "hostAddress ip--> " + ip);

                if ( ! TextUtils.equals(ip, cacheIp) ) {
                    onNSDHostAddress(ip);
                    cacheIp = ip;
                }

            }
        };
    }

    private void onNSDHostAddress(String ip) {

        // Listeners are called in the order they were added.
        for ( NSDClientListener l : listenerList ) {
            l.onNSDHostAddress(ip);
        }
    }

    private void resoleServer(NsdServiceInfo serviceInfo) {

        // A fresh resolve listener is built for each request because the platform rejects a
        // resolve listener that is still registered for an earlier request.
        initNSDResolveListener();
        mNsdManager.resolveService(serviceInfo, mNSDResolveListener);
    }

    private boolean isStartNsdBool = false;

    /**
     * Duplicates are allowed: a listener added twice is called twice, and each remove drops only
     * its first occurrence.
     */
    private List<NSDClientListener> listenerList = new ArrayList<>();
    public void addNSDClientListener(NSDClientListener listener) {
        if (listener == null) {
            return;
        }
        listenerList.add(listener);
    }
    public void removeNSDClientListener(NSDClientListener listener) {
        if (listener == null) {
            return;
        }
        listenerList.remove(listener);
    }
    public void onStart() {
        mNsdManager = (NsdManager) App.requireContext().getSystemService(App.requireContext().NSD_SERVICE);
        // The same discovery listener object is reused across start/stop cycles and must match the
        // one passed to stopServiceDiscovery.
        mNsdManager.discoverServices(getServiceType(), NsdManager.PROTOCOL_DNS_SD, mNSDDiscoveryListener);
        isStartNsdBool = true;
    }

    public void onStop() {
        // The null check makes onStop() do nothing before onStart() or when called twice.
        if (mNsdManager != null) {
            mNsdManager.stopServiceDiscovery(mNSDDiscoveryListener);
            mNsdManager = null;
            isStartNsdBool =false;
            // A new discovery tells the listeners the address again, even an unchanged one.
            cacheIp = "";
        }
    }


    public interface NSDClientListener {
        void onNSDHostAddress(String ip);
    }
}
