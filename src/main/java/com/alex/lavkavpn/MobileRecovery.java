/*
 * Allows one delayed retry of a Hysteria 2 session whose startup connection failed. issued stores
 * a ready time 4000 ms ahead for a lease in a synchronized, weakly keyed map. afterFailure
 * consumes that entry and waits until the ready time, re-checking that the lease, the session and
 * the physical network are unchanged. It then returns the lease for reuse. controlProxy chooses
 * the proxy for control traffic by network transport.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class MobileRecovery {
    private static final Map<ManagedAccess.Lease, Long> READY =
        Collections.synchronizedMap(new WeakHashMap<>());

    static void issued(ManagedAccess.Lease lease) {
        READY.put(lease, SystemClock.elapsedRealtime() + 4000L);
    }

    private static boolean startupFailure(Exception error) {
        if (error instanceof StartupRetry || Stage2TlsRetry.peerClosed(error)) return true;
        // Only an exact IOException counts, not a subclass. It must also wrap a SocketException
        // that has no cause of its own and whose message is Connection reset, compared ignoring
        // case.
        if (error.getClass() != IOException.class) return false;
        Throwable cause = error.getCause();
        return cause instanceof SocketException && cause.getCause() == null
            && "Connection reset".equalsIgnoreCase(cause.getMessage());
    }

    private static void check(
        LavkaVpnService service, ManagedAccess.Lease lease, Network network
    ) throws Exception {
        service.checkFallbackWanted();
        if (!lease.valid(service) || !ManagedSession.isCurrent(service, lease.session)
            || !network.equals(ManagedApi.physicalNetwork(service))) {
            throw new InterruptedIOException("Network or VPN authorization changed");
        }
    }

    static ManagedAccess.Lease afterFailure(
        LavkaVpnService service, ManagedAccess.Lease lease, Exception error
    ) throws Exception {
        if (lease == null || lease.session.viaNl || !"hysteria2".equals(lease.session.protocol)
            || !startupFailure(error)) return null;
        // Removing the entry makes the retry single-use: a later failure on the same lease finds
        // no entry and returns null.
        Long readyAt = READY.remove(lease);
        if (readyAt == null) return null;
        Network network = ManagedApi.physicalNetwork(service);
        check(service, lease, network);
        long wait;
        while ((wait = readyAt - SystemClock.elapsedRealtime()) > 0) {
            // The wait sleeps in slices of at most 100 ms so that a change is noticed promptly;
            // check throws InterruptedIOException to abort it.
            SystemClock.sleep(Math.min(100L, wait));
            check(service, lease, network);
        }
        AppState.log("Hysteria 2: один повтор после стартового обрыва, проверка IP сохранена");
        return lease;
    }

    static Proxy controlProxy(Context context, Proxy proxy) throws IOException {
        NetworkCapabilities capabilities = context.getSystemService(ConnectivityManager.class)
            .getNetworkCapabilities(ManagedApi.physicalNetwork(context));
        // On a cellular physical network, control traffic goes through a fixed HTTP proxy.
        // Otherwise, or when capabilities are null, the caller's proxy is returned unchanged.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("203.0.113.10", 4443))
            : proxy;
    }
}
