/*
 * SSLSocketFactory that delegates socket creation to the factory of a default TLS context. After
 * each socket is created, it sets that socket's enabled protocols to a fixed list. Cipher suite
 * queries pass straight through to the delegate.
 */
package com.syvalio.discovery.api;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that enables TLS 1.1 and 1.2 on every socket it creates. Android 4.4 and
 * older support both but leave them off by default.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * TLSv1 stays in the list so that servers offering only TLS 1.0 can still connect.
     */
    private static final String[] TLS_PROTOCOLS = { "TLSv1", "TLSv1.1", "TLSv1.2" };

    private final SSLSocketFactory delegate;

    public TlsSocketFactory() {
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments make the context use the default key managers, trust managers and
            // random source.
            context.init(null, null, null);
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // A missing TLS context becomes an unchecked exception, so construction fails at once
            // rather than on the first connection.
            throw new IllegalStateException("No TLS context", e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This variant layers TLS over the existing socket s; autoClose decides whether closing
        // the TLS socket also closes s.
        return enableTls(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    private static Socket enableTls(Socket socket) {
        // Only an SSLSocket has enabled protocols; any other socket from the delegate is returned
        // unchanged.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }
}
