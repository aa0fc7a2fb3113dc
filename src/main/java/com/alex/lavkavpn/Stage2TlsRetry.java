/*
 * Checks an exception's direct cause, and that cause's own cause, against fixed signs of a closed
 * handshake.
 */
package com.alex.lavkavpn;

import java.io.EOFException;
import java.net.SocketException;

import javax.net.ssl.SSLHandshakeException;

/** Recognizes a stage-2 TLS handshake that the peer closed or reset. */
public final class Stage2TlsRetry {
    private Stage2TlsRetry() {}

    public static boolean peerClosed(Exception error) {
        Throwable tls = error.getCause();
        if (!(tls instanceof SSLHandshakeException)) return false;
        Throwable transport = tls.getCause();
        // Only a missing cause, EOFException or SocketException passes; messages compare ignoring
        // case, so "Connection reset by peer" matches.
        if (transport != null && !(transport instanceof EOFException)
                && !(transport instanceof SocketException)) return false;
        String message = tls.getMessage();
        return "connection closed".equalsIgnoreCase(message)
                || "connection closed by peer".equalsIgnoreCase(message)
                || "connection reset by peer".equalsIgnoreCase(message)
                || "remote host terminated the handshake".equalsIgnoreCase(message);
    }
}
