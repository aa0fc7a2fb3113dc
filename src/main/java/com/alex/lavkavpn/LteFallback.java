/*
 * Tries managed access and, on some failures, falls back to a Hysteria node of the NL reserve.
 * acquire notes the LTE network before the first attempt. It falls back only when the session goes
 * to the NL route without already using NL or the reserve, the network is LTE, strict Germany mode
 * is off, and ConnectTimeout.waitingForProxy accepts the error. afterXhttpStall goes to the same
 * reserve on the current physical network, without the LTE condition. checkAttempt runs before and
 * after the node choice and aborts with InterruptedIOException if the network or session changed.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InterruptedIOException;

final class LteFallback {
    /**
     * Returns the physical network only if it is mobile with an LTE subtype; an IOException while
     * looking it up also gives null.
     */
    private static Network lte(Context context) {
        try {
            Network network = ManagedApi.physicalNetwork(context);
            NetworkInfo info = context.getSystemService(ConnectivityManager.class).getNetworkInfo(network);
            if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) return null;
            int subtype = info.getSubtype();
            // 19: LTE with carrier aggregation
            return subtype == TelephonyManager.NETWORK_TYPE_LTE
                    || subtype == 19 ? network : null;
        } catch (IOException unavailable) { return null; }
    }
    private static Network primaryLte(Context context, ManagedSession current) {
        return current == null || current.viaNl || current.nlReserve ? null
                : CountryEntry.forNode(context, current.node) == CountryRoute.NL ? lte(context) : null;
    }

    static ManagedAccess.Lease acquire(LavkaVpnService service,
            ManagedSession current, String baseUrl) throws Exception {
        // Taken before the first attempt, so the reserve path later checks that the same LTE
        // network is still in use.
        Network lte = primaryLte(service, current);
        try {
            return ManagedAccess.acquire(service, current, baseUrl);
        } catch (IOException primary) {
            // Every other failure is rethrown unchanged, including a timeout off LTE or in strict
            // Germany mode.
            if (lte == null || StrictCountry.germany(service)
                    || !ConnectTimeout.waitingForProxy(primary)) throw primary;
            try {
                AppState.log("LTE: CONNECT timeout → NL reserve · Hysteria 2");
                return acquireReserve(service, current, lte, true);
            } catch (Exception reserve) {
                // The reserve error is thrown, with the first failure attached, so both causes
                // reach the caller.
                reserve.addSuppressed(primary);
                throw reserve;
            }
        }
    }

    static ManagedAccess.Lease afterXhttpStall(LavkaVpnService service,
            ManagedSession current) throws Exception {
        return acquireReserve(service, current, ManagedApi.physicalNetwork(service), false);
    }

    /**
     * Also gives service.checkFallbackWanted a chance to stop the fallback; a null expected
     * network always aborts.
     */
    private static void checkAttempt(LavkaVpnService service, ManagedSession current,
            Network expected, boolean expectLte) throws IOException {
        service.checkFallbackWanted();
        Network now = expectLte ? lte(service) : ManagedApi.physicalNetwork(service);
        if (expected == null || !expected.equals(now) || !ManagedSession.isCurrent(service, current)) {
            throw new InterruptedIOException("Physical network or VPN session changed");
        }
    }

    private static ManagedAccess.Lease acquireReserve(LavkaVpnService service,
            ManagedSession current, Network expected, boolean expectLte) throws Exception {
        checkAttempt(service, current, expected, expectLte);
        Context reserve = CountryCatalog.reserve(service);
        String node = CountryEntry.choose(ManagedProtocols.nodesFor(reserve, current,
                ManagedTransport.HYSTERIA), CountryRoute.NL_RESERVE, current.node);
        // Repeated after the reserve catalog is read and a node chosen, to catch a network or
        // session change during that work.
        checkAttempt(service, current, expected, expectLte);
        return ManagedAccess.acquire(reserve, current.reserveHysteria(node), node);
    }
}
