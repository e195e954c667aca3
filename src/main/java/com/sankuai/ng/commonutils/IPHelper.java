package com.sankuai.ng.commonutils;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class IPHelper {

    private static IPAddressProvider mProvider;

    private IPHelper() {

    }

    private static String getDefaultIPAddress(boolean isIPv4) {
        final String defaultAddress = "127.0.0.1";

        String ipBySocket = getIPBySocket();
        List<String> addressList = getDefaultIPAddressList(isIPv4);
        if (CollectionsUtils.isEmpty(addressList)) {
            return defaultAddress;
        }

        // getIPBySocket returns "" when it finds nothing, and "" is never in the list, so this
        // case falls through.
        if (addressList.contains(ipBySocket)) {
            return ipBySocket;
        }

        if (!CollectionsUtils.isEmpty(addressList)) {
            return addressList.get(0);
        }

        return defaultAddress;
    }

    /**
     * Both lists collect addresses of whichever family isIPv4 selects. Site-local ones go to
     * localIPv6List and all others to ipv6List.
     */
    private static List<String> getDefaultIPAddressList(boolean isIPv4) {
        try {
            List<String> ipv6List = new ArrayList<String>();
            List<String> localIPv6List = new ArrayList<String>();
            List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaceList) {
                if (networkInterface.isLoopback() || networkInterface.isVirtual() || !networkInterface.isUp()) {
                    continue;
                }
                List<InetAddress> addrs = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    boolean isLocalIP = addr.isSiteLocalAddress();
                    String ip = addr.getHostAddress();
                    if (ip != null && ip.length() != 0) {
                        // The family is decided by whether the text contains ':'.
                        boolean isIPv4Network = ip.indexOf(':') < 0;
                        if (isIPv4) {
                            if (!isIPv4Network) {
                                continue;
                            }
                        } else if (isIPv4Network) {
                            continue;
                        } else {
                            // Strips the IPv6 zone suffix and uppercases the result. For example,
                            // "fe80::1%wlan0" becomes "FE80::1".
                            int zoneIndexOf = ip.indexOf('%');
                            if (zoneIndexOf >= 0) {
                                ip = ip.substring(0, zoneIndexOf);
                            }
                            ip = ip.toUpperCase();
                        }

                        if (isLocalIP) {
                            localIPv6List.add(ip);
                        } else {
                            ipv6List.add(ip);
                        }
                    }
                }
            }

            // If any site-local address exists, only those are returned and the other addresses
            // are dropped.
            if (!CollectionsUtils.isEmpty(localIPv6List)) {
                return localIPv6List;
            }
            if (!CollectionsUtils.isEmpty(ipv6List)) {
                return ipv6List;
            }
        } catch (Throwable ignored) {
        }

        // Also reached when any Throwable is thrown during the scan, such as a SocketException
        // from getNetworkInterfaces.
        return Collections.emptyList();
    }

    public static String getIPAddress() {
        return getIPAddress(true);
    }

    public static List<String> getIPAddressList() {
        return getIPAddressList(true);
    }

    private static String getIPBySocket() {
        DatagramSocket socket = null;
        String ip = "";
        try {
            socket = new DatagramSocket();
            final String baiduWebsite = "www.baidu.com";
            final int port = 53;
            socket.connect(new InetSocketAddress(InetAddress.getByName(baiduWebsite), port));
            if (socket.isConnected()) {
                InetAddress localAddress = ((InetSocketAddress) socket.getLocalSocketAddress()).getAddress();
                if (localAddress.isSiteLocalAddress()
                        && !StringUtils.equals("0.0.0.0", localAddress.getHostAddress())
                        && !StringUtils.equals("127.0.0.1", localAddress.getHostAddress())) {
                    ip = localAddress.getHostAddress();
                }
            }
        } catch (Exception ignore) {
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception ignore) {
            }
        }

        return ip;
    }

    /**
     * 获取ip，需要每个端上初始化provider，在provider实现不同端ip获取的逻辑
     *
     * @param provider IPAddressProvider
     */
    public static void init(IPAddressProvider provider) {
        mProvider = provider;
    }

    /**
     * The provider's answer is used unless it is null or empty, in which case the interface scan
     * runs.
     */
    public static String getIPAddress(boolean isIPv4) {
        String ip = "";
        if (mProvider != null) {
            ip = mProvider.getIPAddress(isIPv4);
        }

        if (StringUtils.isEmpty(ip)) {
            ip = getDefaultIPAddress(isIPv4);
        }

        return ip;
    }

    /**
     * 获取ip地址列表
     *
     * @param isIPv4 true-ipv4, false-ipv6
     * @return ip地址列表
     */
    public static List<String> getIPAddressList(boolean isIPv4) {
        // A null or empty list from the provider triggers the scan. The result can be an immutable
        // empty list.
        List<String> ipList = null;
        if (mProvider != null) {
            ipList = mProvider.getIPAddressList(isIPv4);
        }

        if (CollectionsUtils.isEmpty(ipList)) {
            ipList = getDefaultIPAddressList(isIPv4);
        }

        return ipList;
    }

    /**
     * An implementation can return null or an empty value to defer to the built-in lookup.
     */
    public interface IPAddressProvider {

        /**
         * 获取ip地址
         *
         * @param isIPv4 true-ipv4, false-ipv6
         * @return ip地址
         */
        String getIPAddress(boolean isIPv4);

        /**
         * 获取ip地址列表
         *
         * @param isIPv4 true-ipv4, false-ipv6
         * @return ip地址列表
         */
        List<String> getIPAddressList(boolean isIPv4);
    }
}
