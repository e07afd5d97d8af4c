/*
 * Holds a connect and a socket timeout in seconds, both fixed at construction.
 */
package com.calvodex.apminsight.agent.communication.http;

/**
 * Timeouts of an HTTP client, in seconds.
 */
public class HttpConfig {

    /**
     * Stored as given, with no check for zero or negative values.
     */
    private final int connectTimeout;
    private final int socketTimeout;

    public HttpConfig(int connectTimeout, int socketTimeout) {
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }
}
