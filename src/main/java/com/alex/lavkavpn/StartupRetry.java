package com.alex.lavkavpn;

import java.io.IOException;
import java.net.SocketTimeoutException;

final class StartupRetry extends IOException {
    /**
     * Keeps the source message and the source as cause, so the original failure stays visible.
     */
    private StartupRetry(Exception source) { super(source.getMessage(), source); }

    /** Converts startup connectivity failures into internal retryable errors. */
    static Exception classify(Exception error) {
        // Only a direct timeout cause or a peer-closed stage-2 handshake is retryable. Anything
        // else is returned unchanged.
        if (error.getCause() instanceof SocketTimeoutException
                || Stage2TlsRetry.peerClosed(error)) {
            return new StartupRetry(error);
        }
        return error;
    }

    /**
     * The first two retries after a startup failure wait 2 and 5 seconds;
     * otherwise the caller's ordinary delay applies.
     */
    static long delay(int retryNumber, Throwable failure, long ordinaryDelayMs) {
        // Retry 1 gives 2000 ms and retry 2 gives 5000 ms. From retry 3 on, the ordinary delay
        // applies. The whole cause chain is searched, so wrapping does not hide a StartupRetry.
        if (retryNumber != 1 && retryNumber != 2) return ordinaryDelayMs;
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof StartupRetry) return retryNumber == 1 ? 2_000L : 5_000L;
        }
        return ordinaryDelayMs;
    }
}
