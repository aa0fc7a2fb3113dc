package com.alex.lavkavpn;

import java.net.SocketTimeoutException;

final class XhttpStall {
    // A managed XHTTP mode failed with a socket timeout as the direct cause.
    static boolean timedOut(String transport, Exception caught) {
        // Only the direct cause is checked, not deeper ones; caught must be non-null.
        return caught.getCause() instanceof SocketTimeoutException
            && ManagedProtocols.isManagedXhttpMode(transport);
    }

    // A managed XHTTP mode ended with a startup retry failure.
    static boolean exhausted(String transport, Exception caught) {
        // Matches only a StartupRetry failure itself, not one wrapped as a cause.
        return caught instanceof StartupRetry
            && ManagedProtocols.isManagedXhttpMode(transport);
    }
}
