/*
 * Wraps the JDK's TLS socket factory. Each createSocket variant delegates and then passes the
 * socket through configure, which narrows the protocols and turns on host name checking; cipher
 * suites pass through unchanged.
 */
package com.calvodex.apminsight.agent.communication.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory on the JDK's default TLS context. Its sockets use only TLSv1.3 and TLSv1.2 (those
 * of them that the JVM supports) and check that the server certificate matches the host name.
 */
public class CustomSSLSocketFactory extends SSLSocketFactory {

    /**
     * configure walks the socket's supported protocols, so the enabled list follows the socket's
     * order, not this one.
     */
    private static final List<String> PROTOCOLS = Arrays.asList("TLSv1.3", "TLSv1.2");

    private final SSLSocketFactory delegate;

    public CustomSSLSocketFactory() {
        SSLSocketFactory factory;
        try {
            factory = SSLContext.getDefault().getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            // Falls back to the JDK default factory when the default context cannot be obtained.
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        delegate = factory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over the given connected socket.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return configure(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configure(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket configure(Socket socket) {
        // A socket that is not an SSLSocket is returned untouched.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> enabled = new ArrayList<String>();
            for (String protocol : sslSocket.getSupportedProtocols()) {
                if (PROTOCOLS.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // When the JVM supports neither protocol, the socket keeps its own enabled protocols
            // instead of getting an empty list; a JVM with only TLSv1.2 gets just TLSv1.2.
            if (!enabled.isEmpty()) {
                sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
            }
            // getSSLParameters returns a copy, so the change takes effect only through
            // setSSLParameters.
            SSLParameters params = sslSocket.getSSLParameters();
            // With "HTTPS" the handshake fails when the server certificate does not match the host
            // name.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(params);
        }
        return socket;
    }
}
