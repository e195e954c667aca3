/*
 * Each address field arrives as a separate String; the interface neither parses nor checks the
 * values.
 */
package com.dorsazo.ethernetconfig;

/**
 * Receives the static address EthernetConfigDialog saves, one setter a field.
 */
public interface IpSettingsCallback {
    void setIpAddress(String ipAddress);

    void setNetmask(String netmask);

    void setGateway(String gateway);

    void setDns1(String dns1);

    void setDns2(String dns2);
}
