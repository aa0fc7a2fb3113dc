/*
 * Waits until a managed server accepts TCP through a bridge, then returns the probe's round-trip
 * time. Modes outside the listed managed set get a single bridge.probe() call. For the rest, the
 * loop retries connect, route and timeout failures within a 10-second budget. It calls the guard
 * before and after each attempt, so an owner that became stale or cancelled aborts the wait by the
 * guard's exception.
 */
package com.alex.lavkavpn;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;

final class ManagedReadiness {
    interface Guard {
        void checkManagedReadiness(Object owner) throws Exception;
    }

    static long awaitTcp(String mode, Guard guard, Object owner, ProtectedTcpBridge bridge)
            throws Exception {
        if (!"managed_tls".equals(mode)
                && !"managed_trojan".equals(mode)
                && !"managed_vmess".equals(mode)
                && !"managed_shadowsocks".equals(mode)
                && !ManagedProtocols.isManagedXhttpMode(mode)
                && !ManagedProtocols.isManagedExternalTcpMode(mode)) {
            return bridge.probe();
        }
        // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the 10-second
        // budget.
        long deadline = SystemClock.elapsedRealtime() + 10_000L;
        IOException lastFailure = null;
        while (true) {
            guard.checkManagedReadiness(owner);
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0) {
                // On expiry the last probe failure is rethrown to keep the real cause; the plain
                // timeout is used only if nothing has failed yet.
                if (lastFailure != null) throw lastFailure;
                throw new SocketTimeoutException("Managed server readiness timed out");
            }
            try {
                // Each attempt gets at most one second, less near the deadline: with 600 ms left
                // the probe gets 600. The value never exceeds 1000, so the int cast is safe.
                long rtt = bridge.probe((int) Math.min(1_000L, remaining));
                // Checked again after success so an RTT is never returned to an owner that stopped
                // being current during the probe.
                guard.checkManagedReadiness(owner);
                return rtt;
            } catch (ConnectException | NoRouteToHostException
                     | SocketTimeoutException failure) {
                lastFailure = failure;
                guard.checkManagedReadiness(owner);
                remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) throw lastFailure;
                try {
                    // Waits up to 250 ms between attempts, never past the deadline; other
                    // IOExceptions skip this retry and propagate at once.
                    Thread.sleep(Math.min(250L, remaining));
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and reports cancellation as an IOException, like
                    // the other failures this method throws.
                    Thread.currentThread().interrupt();
                    InterruptedIOException wrapped = new InterruptedIOException(
                            "Managed connection cancelled");
                    wrapped.initCause(interrupted);
                    throw wrapped;
                }
            }
        }
    }
}
