/*
 * Holds one Bluetooth LE device as listed or stored: its name, address, nickname and signal
 * strength. The address can be set only through the constructor, so it stays fixed, which keeps
 * ComparatorBleDeviceItem's tie-break stable while items are sorted. The name, nickname and rssi
 * can change after construction.
 */
package com.lanratra.ibraceletplus.oracom.utils;

public class BleDeviceItem {
    private String bleDeviceName;
    private String bleDeviceAddress;
    private String nickname;
    /**
     * IBraceletplusSQLiteHelper builds items with 0 here, because it stores no signal strength.
     */
    private int rssi;

    /** timestamp (of a bound device) is read by no caller and not kept. */
    public BleDeviceItem(String name, String address, String nickname, String timestamp, int rssi) {
        this.bleDeviceName = name;
        this.bleDeviceAddress = address;
        this.nickname = nickname;
        this.rssi = rssi;
    }

    public String getBleDeviceName() {
        return bleDeviceName;
    }

    public void setBleDeviceName(String bleDeviceName) {
        this.bleDeviceName = bleDeviceName;
    }

    public String getBleDeviceAddress() {
        return bleDeviceAddress;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
