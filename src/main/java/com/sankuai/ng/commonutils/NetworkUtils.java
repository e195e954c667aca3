/*
 * Static network helpers for a device: IPv4 text validation, reachability checks and MAC address
 * lookup. The IP address getters only forward to IPHelper. isValidIp splits the text and checks
 * each part through the private helpers. The two ping overloads work differently: one runs the
 * system ping command, the other opens a TCP connection. The MAC lookup walks the interfaces the
 * JVM reports and formats the first match as colon-separated hex.
 */
package com.sankuai.ng.commonutils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

/**
 * 网络相关工具类
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * 已废弃，参考 {@link IPHelper#getIPAddress()}
     *
     * @return ip 地址
     */
    @Deprecated
    public static String getIPAddress() {
        return IPHelper.getIPAddress();
    }

    /**
     * 已废弃，参考 {@link IPHelper#getIPAddressList()}
     *
     * @return ip 地址列表
     */
    @Deprecated
    public static List<String> getIPAddressList() {
        return IPHelper.getIPAddressList();
    }

    /**
     * 返回wlan0对应的mac地址
     */
    public static String getMACAddress() {
        return getMACAddress("wlan0");
    }

    /**
     * 判断IP地址是否合法
     *
     * @param ip ip地址
     * @return 合法返回true, 否则false
     */
    public static boolean isValidIp(final String ip) {
        if (ip == null || ip.length() == 0) {
            return false;
        }
        String[] ips = ip.split("\\.");
        if (ips.length != 4) {
            return false;
        }
        // split drops trailing empty strings, so "1.2.3." gives three parts and fails the length
        // check above; exactly four parts are passed on.
        return isValidIp(ips[0], ips[1], ips[2], ips[3]);
    }

    //判断四段是否都合法
    private static boolean isValidIp(String a, String b, String c, String d) {
        return isValidIpNum(a) && isValidIpNum(b) && isValidIpNum(c) && isValidIpNum(d);
    }

    //判断数字是否在 0~255 之间
    private static boolean isValidIpNum(final String num) {
        try {
            // Integer.parseInt accepts a leading sign and leading zeros, so "+1" and "010" both
            // count as valid parts; a non-numeric or empty part throws and ends as false.
            int n = Integer.parseInt(num);
            return n >= 0 && n <= 255;
        } catch (Exception ignore) {
        }
        return false;
    }

    public static boolean ping(String ip) {
        int result;
        Runtime process = Runtime.getRuntime();
        try {
            // Exit code 0 from one ping packet means reachable. The command with a bare name,
            // resolved through PATH, is tried only if launching the absolute path throws or the
            // wait is interrupted, not when ping exits with a nonzero code.
            result = process.exec(new String[]{"/system/bin/ping", "-c", "1", String.valueOf(ip)}).waitFor();
        } catch (InterruptedException | IOException e) {
            try {
                result = process.exec(new String[]{"ping", "-c", "1", String.valueOf(ip)}).waitFor();
            } catch (InterruptedException | IOException e1) {
                result = -1;
            }
        }
        return result == 0;
    }


    public static boolean ping(String remoteAddress , int port) {
        Socket socket = null;
        try {
            // 尝试建立到远端地址和端口的 TCP 连接
            InetSocketAddress remoteAddr = new InetSocketAddress(remoteAddress, port);
            socket = new Socket();
            // Any failure, such as an unresolvable host, a refused connection or no connection
            // within 2000 ms, is caught below and gives false.
            socket.connect(remoteAddr, 2000); //超时2秒
        }catch (Exception ex){
            return  false;
        }finally {
            // The finally block also runs after the early return in the catch, so the socket is
            // closed on both paths.
            try {
                if(socket != null){
                    socket.close();
                }
            }catch (Exception e){
            }
        }
        return true;
    }

    /**
     * 已废弃，参考 {@link IPHelper#getIPAddress(boolean)}
     *
     * @return ip 地址
     */
    @Deprecated
    public static String getIPAddress(final boolean useIPv4) {
        return IPHelper.getIPAddress(useIPv4);
    }

    /**
     * 已废弃，参考 {@link IPHelper#getIPAddressList(boolean)}
     *
     * @return ip 地址列表
     */
    @Deprecated
    public static List<String> getIPAddressList(final boolean useIPv4) {
        return IPHelper.getIPAddressList(useIPv4);
    }

    public static String getMACAddress(final String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                // With a null name the first interface in the list is used, because the loop
                // returns on its first pass.
                if (interfaceName != null) {
                    if (!networkInterface.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null) {
                    // A matching interface without a hardware address gives "" at once and stops
                    // the search.
                    return "";
                }

                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X prints a negative byte as its unsigned value, so each byte becomes two
                    // hex digits followed by a colon, for example "0A:FF:".
                    mac.append(String.format("%02X:", b));
                }

                if (mac.length() > 0) {
                    // Removes the last colon, which leaves six groups for a 6-byte address.
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

}
