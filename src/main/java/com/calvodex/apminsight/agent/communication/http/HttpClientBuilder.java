/*
 * Assembles an Apache HttpClient 5 classic client from optional settings supplied through chained
 * setters, which must all be called before build(). The TLS socket strategy, the TLS 1.2/1.3 limit
 * and the timeouts apply only when an HttpConfig is set; without one, a default pooling connection
 * manager is used. A MID server, when set, becomes the proxy and takes precedence over a
 * ProxyConfig; a ProxyConfig also registers NTLM and Basic credentials for its proxy.
 */
package com.calvodex.apminsight.agent.communication.http;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.communication.MidServerConfig;
import com.calvodex.apminsight.agent.communication.ProxyConfig;
import com.calvodex.org.apache.hc.client5.http.auth.AuthScope;
import com.calvodex.org.apache.hc.client5.http.auth.CredentialsStore;
import com.calvodex.org.apache.hc.client5.http.auth.NTCredentials;
import com.calvodex.org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import com.calvodex.org.apache.hc.client5.http.config.ConnectionConfig;
import com.calvodex.org.apache.hc.client5.http.config.RequestConfig;
import com.calvodex.org.apache.hc.client5.http.config.TlsConfig;
import com.calvodex.org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.calvodex.org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import com.calvodex.org.apache.hc.core5.http.HttpHost;
import com.calvodex.org.apache.hc.core5.http.io.SocketConfig;
import com.calvodex.org.apache.hc.core5.http.ssl.TLS;
import com.calvodex.org.apache.hc.core5.util.Timeout;

/**
 * Builds HttpClient based the given HttpConfig, ProxyConfig and MidServerConfig
 * 
 */
public class HttpClientBuilder {
    /**
     * Null until setHttpConfig is called; null leaves request settings at the client defaults and
     * selects the plain pooling manager.
     */
    private HttpConfig httpConfig;
    private ProxyConfig proxyConfig;
    private MidServerConfig midServerConfig;

    public HttpClientBuilder setHttpConfig(HttpConfig httpConfig) {
        this.httpConfig = httpConfig;
        return this;
    }

    public HttpClientBuilder setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
        return this;
    }

    public HttpClientBuilder setMidServerConfig(MidServerConfig midServerConfig) {
        this.midServerConfig = midServerConfig;
        return this;
    }

    public CloseableHttpClient build() {
        // Stays null unless httpConfig is set, and that null is what selects the default
        // connection manager below.
        PoolingHttpClientConnectionManagerBuilder poolingManager = null;
        com.calvodex.org.apache.hc.client5.http.impl.classic.HttpClientBuilder httpClientBuilder = com.calvodex.org.apache.hc.client5.http.impl.classic.HttpClientBuilder.create();
        try {
            if (httpConfig != null) {
                httpClientBuilder.setDefaultRequestConfig(buildCustomRequestConfig());
                // Timeouts are read as seconds, so a socket timeout of 30 gives a 30 second read
                // timeout on both the connection config and the socket config.
                poolingManager = PoolingHttpClientConnectionManagerBuilder.create()
                        .setTlsSocketStrategy(new BcTlsSocketStrategy())
                        .setDefaultTlsConfig(
                                TlsConfig.custom().setSupportedProtocols(TLS.V_1_2, TLS.V_1_3).build()) // only
                                                                                                        // tlsv1.2/1.3
                        .setDefaultConnectionConfig(
                                ConnectionConfig.custom()
                                        .setSocketTimeout(Timeout.ofSeconds(httpConfig.getSocketTimeout()))
                                        .setConnectTimeout(Timeout.ofSeconds(httpConfig.getConnectTimeout())).build())
                        .setDefaultSocketConfig(SocketConfig.custom()
                                .setSoTimeout(Timeout.ofSeconds(httpConfig.getSocketTimeout())).build());
            }
            // A null builder here can only mean httpConfig was absent, since an exception in the
            // chain above jumps straight to the catch.
            if (poolingManager != null) {
                httpClientBuilder.setConnectionManager(poolingManager.build());
            } else {
                JavaAgent.logger.warn("PoolingHttpClientConnectionManagerBuilder is null, using default settings.");
                // If httpConfig is null, set default connection manager
                httpClientBuilder.setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create().build());
            }
        } catch (Throwable e) {
            // Setup failures are only logged; building continues with whatever settings were
            // already applied, so a client is still returned.
            JavaAgent.logger.error("Exception in HttpClientBuilder.build() : ", e);
        }

        // Prioritize midServer over proxy
        if (midServerConfig != null) {
            configureMidServerProxy(midServerConfig, httpClientBuilder);
        } else if (proxyConfig != null) {
            configureProxy(proxyConfig, httpClientBuilder);
        }
        // Stops the client from adding its own User-Agent header to requests.
        httpClientBuilder.disableDefaultUserAgent();
        return httpClientBuilder.build();
    }

    /**
     * Configures proxy details and credentials from the given {@link ProxyConfig}
     * 
     * @param config
     * @param httpClientBuilder
     */
    private void configureProxy(ProxyConfig config,
            com.calvodex.org.apache.hc.client5.http.impl.classic.HttpClientBuilder httpClientBuilder) {
        // The port string is parsed three times below; a non-numeric port throws
        // NumberFormatException, which is outside the try in build() and so propagates to its
        // caller.
        CredentialsStore credentialsStore = new BasicCredentialsProvider();
        // AuthScope for NTLM, with domain, host, port, and scheme is needed for NTLM
        // authentication
        credentialsStore.setCredentials(
                new AuthScope(null, config.getProxyHost(), Integer.parseInt(config.getProxyPort()), null, "NTLM"),
                new NTCredentials(config.getProxyUsername(), config.getProxyPassword().toCharArray(), "",
                        ""));
        // AuthScope for Basic authentication, only with host and port is needed for
        // Basic authentication
        credentialsStore.setCredentials(
                new AuthScope(config.getProxyHost(), Integer.parseInt(config.getProxyPort())),
                new UsernamePasswordCredentials(config.getProxyUsername(), config.getProxyPassword().toCharArray()));
        // The proxy host is built from host and port only, and the credentials provider set next
        // answers authentication challenges from this proxy.
        HttpHost proxyHost = new HttpHost(config.getProxyHost(), Integer.parseInt(config.getProxyPort()));
        httpClientBuilder.setProxy(proxyHost);
        httpClientBuilder.setDefaultCredentialsProvider(credentialsStore);
    }

    /**
     * Builds custom request config using the socket timeout as response timeout
     * 
     * @return {@link RequestConfig}
     */
    private RequestConfig buildCustomRequestConfig() {
        // The response timeout reuses the socket timeout in seconds, and expect-continue makes a
        // request with a body wait for the server's 100-continue before sending it.
        return RequestConfig.custom().setResponseTimeout(Timeout.ofSeconds(httpConfig.getSocketTimeout()))
                .setExpectContinueEnabled(true).build();
    }

    /**
     * Configures MidServer proxy settings from the given midserverconfig
     * 
     * @param config
     * @param httpClientBuilder
     */
    private void configureMidServerProxy(MidServerConfig config,
            com.calvodex.org.apache.hc.client5.http.impl.classic.HttpClientBuilder httpClientBuilder) {
        // Only the MID server's host and port are used, with no credentials, so requests go
        // through it as an unauthenticated proxy.
        HttpHost proxyHost = new HttpHost(config.getMidServerHost(), config.getMidServerPort());
        httpClientBuilder.setProxy(proxyHost);
    }

}
