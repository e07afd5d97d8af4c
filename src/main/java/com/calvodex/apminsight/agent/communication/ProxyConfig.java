/*
 * Immutable holder of the proxy host, port, user name and password, each set once in the
 * constructor and returned unchanged by its getter.
 */
package com.calvodex.apminsight.agent.communication;

/**
 * Proxy through which the agent reaches the collector. The port is kept as given, as text.
 */
public class ProxyConfig {

    private final String proxyHost;
    /**
     * Kept as text, so any parsing of the number is left to the code that reads it.
     */
    private final String proxyPort;
    private final String proxyUsername;
    private final String proxyPassword;

    public ProxyConfig(String proxyHost, String proxyPort, String proxyUsername, String proxyPassword) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }
}
