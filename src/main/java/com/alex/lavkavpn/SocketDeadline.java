/*
 * One-shot I/O timeout: the constructor schedules an action after a number of milliseconds on a
 * shared daemon timer, and close cancels it. The socket variant closes the socket when time runs
 * out, which makes blocked reads or writes on it fail. It implements Closeable so callers can
 * scope it with try-with-resources.
 */
package com.alex.lavkavpn;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class SocketDeadline implements java.io.Closeable {
    /**
     * A single daemon thread serves every deadline, so it never keeps the process alive, and a
     * slow timeout action delays the others.
     */
    private static final ScheduledThreadPoolExecutor TIMER =
            new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "lavka-io-deadline");
                thread.setDaemon(true);
                return thread;
            });
    private final ScheduledFuture<?> timeout;

    static { TIMER.setRemoveOnCancelPolicy(true); }

    SocketDeadline(Runnable onTimeout, long millis) {
        // Zero or negative budgets are rejected rather than firing immediately.
        if (millis < 1) throw new IllegalArgumentException("Invalid I/O budget");
        timeout = TIMER.schedule(onTimeout, millis, TimeUnit.MILLISECONDS);
    }

    SocketDeadline(Socket socket, long millis) {
        this(() -> {
            try { socket.close(); } catch (IOException ignored) {}
        }, millis);
    }

    /**
     * cancel(false) does not interrupt an action that has already started; after firing, closing
     * does nothing.
     */
    @Override public void close() { timeout.cancel(false); }
}
