/*
 * Wraps already-connected plain sockets in TLS for the pooled HTTP client, using one
 * CustomSSLSocketFactory shared by every instance and finishing the handshake before the socket is
 * handed back.
 */
package com.calvodex.apminsight.agent.communication.http;

import com.calvodex.org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import com.calvodex.org.apache.hc.core5.http.protocol.HttpContext;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

/**
 * TLS socket strategy that upgrades plain sockets through {@link CustomSSLSocketFactory}
 * and performs the handshake immediately.
 */
public class BcTlsSocketStrategy implements TlsSocketStrategy {

    private static final CustomSSLSocketFactory SSL_SOCKET_FACTORY = new CustomSSLSocketFactory();
    public BcTlsSocketStrategy(){
        
    }
    @Override
    public SSLSocket upgrade(Socket socket, String target, int port, Object attachment, HttpContext httpContext) throws IOException {

        // The final true means closing the SSL socket also closes the underlying plain socket; the
        // cast needs the factory to return an SSLSocket.
        SSLSocket sslSocket = (SSLSocket) SSL_SOCKET_FACTORY.createSocket(socket, target, port, true);
        // Handshaking here makes TLS failures surface while the connection is being set up, not on
        // the first read or write.
        sslSocket.startHandshake();
        return sslSocket;
    }
}
