/*
 * A plain holder for a proxy host, a port and a WAP flag, filled through its three setters with no
 * checks.
 */
package com.lanratra.ibraceletplus.oracom.utils;

/** WAP proxy settings found by WeatherHelper.getNetType. */
public class NetType {
    private String proxy;
    private int port;
    private boolean wap;

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setWap(boolean wap) {
        this.wap = wap;
    }
}
