/*
 * Stand-in for the band SDK's scan result (see YCBTClient): a band's name and MAC address.
 */
package com.yucheng.ycbtsdk.bean;

public class ScanDeviceBean {
    private final String deviceName;
    private final String deviceMac;

    public ScanDeviceBean(String deviceName, String deviceMac) {
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
    }

    public String getDeviceName() { return deviceName; }
    public String getDeviceMac() { return deviceMac; }
}
