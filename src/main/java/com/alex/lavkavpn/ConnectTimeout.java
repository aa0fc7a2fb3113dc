/*
 * Reports whether any exception in a cause chain is a SocketTimeoutException raised inside the
 * platform OkHttp RealConnection.createTunnel, which means the timeout happened while waiting for
 * a proxy tunnel.
 */
package com.alex.lavkavpn;

import java.net.SocketTimeoutException;

final class ConnectTimeout {
    static boolean waitingForProxy(Throwable error) {
        for (Throwable current = error; current != null; current = current.getCause()) {
            // Links that are not timeouts are skipped, but their causes are still examined.
            if (!(current instanceof SocketTimeoutException)) continue;
            for (StackTraceElement frame : current.getStackTrace()) {
                if ("createTunnel".equals(frame.getMethodName())
                        && "com.android.okhttp.internal.io.RealConnection".equals(frame.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
