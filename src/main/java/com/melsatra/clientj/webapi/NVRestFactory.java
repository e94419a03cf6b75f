/*
 * Holds one shared key manager and REST client in static fields, created by init. It also keeps
 * the endpoint, so a client built later gets the last URL set. The getters are not synchronized
 * and return null until init runs.
 */
package com.melsatra.clientj.webapi;

public class NVRestFactory {

    private static NVKeyManager keyManager;
    private static NVRestClient restClient;
    private static String endpoint;

    public static synchronized void init(NVKeyManager km, String ucid, String udid) {
        keyManager = km;
        restClient = new NVRestClient(km, ucid, udid);
        // The endpoint is still null here if setRestEndpoint has not been called yet.
        restClient.setEndpoint(endpoint);
    }

    public static synchronized void setRestEndpoint(String url) {
        endpoint = url;
        if (restClient != null) {
            restClient.setEndpoint(url);
        }
    }

    public static NVRestClient getRestClient() {
        return restClient;
    }

    public static NVKeyManager getKeyManager() {
        return keyManager;
    }
}
