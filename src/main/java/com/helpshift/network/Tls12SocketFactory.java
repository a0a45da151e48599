/*
 * SSLSocketFactory wrapper that delegates socket creation and cipher-suite queries to another
 * factory, then turns on TLS 1.2 for each SSL socket it returns. enableTls12 adds TLSv1.2 to the
 * enabled protocols only when the socket supports it and does not already enable it. Sockets that
 * are not SSL, or that already enable it, pass through unchanged. HttpUrlConnectionClient installs
 * this factory on API levels 16 to 19.
 */
package com.helpshift.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class Tls12SocketFactory extends SSLSocketFactory {
    /**
     * Factory that builds and configures the sockets; this class only adjusts protocols
     * afterwards.
     */
    private SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory baseFactory) {
        this.delegate = baseFactory;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Each createSocket overload delegates the call and then passes the result through
        // enableTls12.
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Mutates the socket in place and returns that same socket, so callers see no wrapper object.
     */
    private static Socket enableTls12(Socket socket) {
        if (socket != null && socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            String[] protocols = sslSocket.getEnabledProtocols();


            // The first pass checks whether TLS 1.2 is already enabled, to avoid adding a
            // duplicate entry.
            boolean enabled = false;
            if (protocols != null) {
                for (String protocol : protocols) {
                    if (protocol != null && protocol.equals("TLSv1.2")) {
                        enabled = true;
                        break;
                    }
                }
            }

            if (!enabled) {
                // The second pass checks support, because enabling an unsupported protocol would
                // make setEnabledProtocols throw.
                protocols = sslSocket.getSupportedProtocols();

                boolean supported = false;
                if (protocols != null) {
                    for (String protocol : protocols) {
                        if (protocol != null && protocol.equals("TLSv1.2")) {
                            supported = true;
                            break;
                        }
                    }
                }
                if (supported) {
                    protocols = sslSocket.getEnabledProtocols();

                    String[] newProtocols = null;
                    if (protocols == null) {
                        newProtocols = null;
                    } else {
                        // Copies the enabled list with one extra slot, e.g. {TLSv1, TLSv1.1}
                        // becomes {TLSv1, TLSv1.1, TLSv1.2}.
                        newProtocols = new String[protocols.length + 1];
                        int index = 0;
                        for (String protocol: protocols) {
                            newProtocols[index] = protocol;
                            index++;
                        }
                        newProtocols[index] = "TLSv1.2";
                    }
                    // A null enabled list leaves the socket's protocols untouched.
                    if (newProtocols != null) {
                        sslSocket.setEnabledProtocols(newProtocols);
                    }
                }
            }
        }
        return socket;
    }
}
