/*
 * Supplies TLS sockets to the Apache HTTP client's scheme registry. The constructor builds one
 * SSLSocketFactory from a TLS context with default key and trust managers, and connectSocket and
 * the layering createSocket pass each socket through verifyHostname, which completes the handshake
 * and checks the session against the platform's default hostname verifier. Every failure, checked
 * or not, escapes undeclared through rethrow.
 */
package com.market.market11;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpParams;

public class TrustAllSocketFactory implements LayeredSocketFactory {
    private SSLSocketFactory ssl;
    
    public TrustAllSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Default trust managers validate server certificates against the platform store.
            context.init(null, null, null);
            ssl = context.getSocketFactory();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
                                int localPort, HttpParams params) {
        try {
            // A null socket from the client means an unconnected SSL socket is made here.
            if (null == sock) {
                sock = createSocket();
            }
            if (null != localAddress) {
                sock.bind(new InetSocketAddress(localAddress, localPort));
            }
            int timeout;
            if (null == params) {
                timeout = 0;
            } else {
                // Connection timeout in ms from the HTTP params; missing params or key give 0,
                // which Socket.connect treats as no timeout.
                Integer connTimeout = (Integer)params.getParameter("http.connection.timeout");
                timeout = (null == connTimeout)? 0 : connTimeout;
            }
            
            sock.connect(new InetSocketAddress(host, port), timeout);
            // A plain socket handed in is wrapped with TLS over its connected stream, and
            // autoClose true closes the underlying socket along with it.
            if (!(sock instanceof SSLSocket)) {
                sock = ssl.createSocket(sock, host, port, true);
            }
            return verifyHostname((SSLSocket) sock, host);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    @Override
    public Socket createSocket() {
        try {
            return ssl.createSocket();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    @Override
    public Socket createSocket(Socket sock, String host, int port, boolean auto) {
        try {
            return verifyHostname((SSLSocket) ssl.createSocket(sock, host, port, auto), host);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }
    
    private static Socket verifyHostname(SSLSocket socket, String host) throws IOException {
        // The handshake runs first so the session holds the peer certificate the verifier checks;
        // a mismatch closes the socket before throwing.
        socket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Host name " + host + " does not match certificate");
        }
        return socket;
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    
}
