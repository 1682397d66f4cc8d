// Stands in for ksoap2-android's HttpTransportSE (not on Maven Central): the app only builds one with its endpoint.
package org.ksoap2.transport;

public class HttpTransportSE {
    public final String url;

    /**
     * Only keeps the endpoint; there is no call(), unlike ksoap2, whose call() sends a SOAP
     * envelope to it.
     */
    public HttpTransportSE(String url) {
        this.url = url;
    }
}
