/*
 * Sets a five-second overall budget for a managed XHTTP exit check when no app network is
 * supplied. A null deadline means no budget, and callers then get their configured timeouts
 * unchanged. limit shortens each per-operation timeout to the time left and throws once it runs
 * out. watch hands SocketDeadline an action that closes the probe socket and sets closedByTimer,
 * and ioFailure then reports the resulting I/O errors as the deadline timeout.
 */
package com.alex.lavkavpn;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

final class XhttpDeadline {
    private static final long BUDGET_MILLIS = 5_000L;
    /**
     * Fixed at construction from System.nanoTime, so changes to the wall clock cannot move the
     * deadline.
     */
    private final long endMillis = monotonicMillis() + BUDGET_MILLIS;
    /**
     * Volatile so the value written by the close action is visible to whichever thread calls
     * ioFailure.
     */
    private volatile boolean closedByTimer;

    static XhttpDeadline start(String transport, NetworkProbe.Transport appNetwork) {
        return appNetwork == null && ManagedProtocols.isManagedXhttpMode(transport)
            ? new XhttpDeadline() : null;
    }

    static int limit(XhttpDeadline deadline, int configured) throws SocketTimeoutException {
        return deadline == null ? configured
            : remainingMillis(deadline.endMillis - monotonicMillis(), configured);
    }

    private static long monotonicMillis() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    static int remainingMillis(long remaining, int configured)
        throws SocketTimeoutException {
        // A budget that is zero or already overdrawn fails at once rather than passing a
        // non-positive timeout on.
        if (remaining <= 0) throw timeout();
        // With 1200 ms left and 30000 configured the result is 1200; the cast is safe because the
        // result never exceeds configured.
        return (int) Math.min(remaining, configured);
    }

    static SocketDeadline watch(Socket probeSocket, XhttpDeadline deadline)
        throws SocketTimeoutException {
        int configured = 30_000;
        int limit = limit(deadline, configured);
        // With no budget, the socket itself goes to SocketDeadline with the full 30 seconds.
        if (deadline == null) return new SocketDeadline(probeSocket, limit);
        return new SocketDeadline(() -> {
            deadline.closedByTimer = true;
            try {
                probeSocket.close();
            } catch (IOException ignored) {
            }
        }, limit);
    }

    // Once the timer has closed the socket, plain I/O failures are reported as the
    // deadline timeout; interruptions and certificate failures are kept as they are.
    static Exception ioFailure(XhttpDeadline deadline, Exception caught) {
        if (deadline == null || !deadline.closedByTimer) return caught;
        if (!(caught instanceof IOException) || preserveFailure(caught)) return caught;
        SocketTimeoutException timeout = timeout();
        // Keeps the original I/O error as the cause of the reported timeout.
        timeout.initCause(caught);
        return timeout;
    }

    private static boolean preserveFailure(Exception caught) {
        if (caught instanceof SSLPeerUnverifiedException
            || caught instanceof InterruptedIOException) return true;
        // Walks the whole cause chain, so a security failure wrapped inside an IOException is
        // still kept as it is.
        for (Throwable value = caught; value != null; value = value.getCause())
            if (value instanceof GeneralSecurityException) return true;
        return false;
    }

    private static SocketTimeoutException timeout() {
        return new SocketTimeoutException("XHTTP exit check exceeded five seconds");
    }
}
