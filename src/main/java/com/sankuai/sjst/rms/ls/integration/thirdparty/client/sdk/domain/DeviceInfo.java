/*
 * Describes a discovered device with its store, type, status, addresses and last update time.
 * Lombok generates the accessors, while equality is defined by hand below.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.domain;

import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.enmus.DeviceStatus;

import java.util.List;

import lombok.Data;

@Data
public class DeviceInfo {
    private int poiId;
    private String merchantNo;
    private String poiName;
    private int deviceId;
    private String deviceName;
    private String deviceType;
    private DeviceStatus deviceStatus;
    private String deviceIp;
    private List<String> deviceIpList;
    private String deviceVersonName;
    private long lastestUpdateTime;

    @Override
    public boolean equals(Object o) {
        // Identity rests on deviceId alone: the same id reported from two IPs counts as one device
        // in sets and maps.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeviceInfo that = (DeviceInfo) o;

        return deviceId == that.deviceId;
    }

    @Override
    public int hashCode() {
        // Returning deviceId keeps hashCode consistent with the id-only equals.
        return deviceId;
    }

    @Override
    public String toString() {
        // Lists every field, so logs show the full record despite the id-only equality.
        return "DeviceInfo{" +
                "poiId=" + poiId +
                ", merchantNo='" + merchantNo + '\'' +
                ", poiName='" + poiName + '\'' +
                ", deviceId=" + deviceId +
                ", deviceName='" + deviceName + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", deviceStatus=" + deviceStatus +
                ", deviceIp='" + deviceIp + '\'' +
                ", deviceIpList=" + deviceIpList +
                ", deviceVersonName='" + deviceVersonName + '\'' +
                ", lastestUpdateTime=" + lastestUpdateTime +
                '}';
    }
}
