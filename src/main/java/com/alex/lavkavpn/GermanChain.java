/*
 * Builds the route to Germany that enters through the Netherlands. pair first acquires and checks
 * a German XHTTP REALITY exit lease, then, when the account allows it, acquires a Netherlands
 * ingress lease and stores it in exit.carrier. Every later helper (peer, udp, ingressPort,
 * modeLabel, networkMatches, sameCarrier, config) reads that carrier field and falls back to
 * direct-lease behaviour when it is null. The ingress protocol follows the physical network:
 * hysteria2 on Wi-Fi, the gecko variant on cellular. config merges both leases' profiles into one
 * JSON config in which the German outbound dials out through the ingress outbound.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;

final class GermanChain {
    /**
     * NL is the host an ingress lease must report; peer returns RESERVE instead of NL for
     * hysteria2 carriers.
     */
    static final String NL = "203.0.113.10";
    static final String RESERVE = "203.0.113.20";
    static final String HYSTERIA = "hysteria2";
    static final String GECKO = HYSTERIA + "-gecko";

    /**
     * Wi-Fi is tested first, so a network reporting both transports gets HYSTERIA; null
     * capabilities or any other transport throws.
     */
    static String protocol(Context context) throws IOException {
        NetworkCapabilities caps = context.getSystemService(ConnectivityManager.class)
                .getNetworkCapabilities(ManagedApi.physicalNetwork(context));
        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return HYSTERIA;
        if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return GECKO;
        throw new IOException("Для маршрута DE через NL требуется Wi-Fi или мобильная сеть");
    }

    /**
     * A null session or a session without viaNl goes to LteFallback; only viaNl sessions are
     * chained.
     */
    static ManagedAccess.Lease acquire(LavkaVpnService service, ManagedSession session, String node)
            throws Exception { return session != null && session.viaNl
            ? pair(service, session, node)
            : LteFallback.acquire(service, session, node); }

    /**
     * For viaNl sessions the context must be a LavkaVpnService, or the cast fails.
     */
    static ManagedAccess.Lease renew(Context context, ManagedSession session, String node)
            throws Exception { return session != null && session.viaNl
            ? pair((LavkaVpnService) context, session, node)
            : ManagedAccess.acquire(context, session, node); }

    /**
     * Steps run in a fixed order: exit, validation, optional ingress, validation.
     * checkFallbackWanted is called before each acquisition.
     */
    private static ManagedAccess.Lease pair(LavkaVpnService service, ManagedSession session, String node)
            throws Exception {
        Context context = CountryCatalog.reserve(service);
        service.checkFallbackWanted();
        ManagedAccess.Lease exit = ManagedAccess.acquire(context, session, node);
        // Any other node, port or session protocol fails here, before any ingress is requested.
        if (!LeaseExits.germanNode(service, exit)
                || exit.port != CountryRoute.DE_XHTTP_PORT || !"vless-xhttp-reality".equals(session.protocol))
            throw new IOException("Unexpected German exit profile");
        service.checkFallbackWanted();
        // Without a chain account the exit is returned with no carrier, so the other helpers treat
        // it as a direct lease.
        if (!ChainAccount.available(service, session)) return exit;
        String protocol = protocol(service);
        String entry = CountryEntry.choose(ManagedProtocols.nodesFor(context,
                ChainAccount.ingress(service, session, node, protocol), protocol),
                CountryRoute.NL, "");
        service.checkFallbackWanted();
        ManagedAccess.Lease ingress = ManagedAccess.acquire(context,
                ChainAccount.ingress(service, session, entry, protocol), entry);
        int expectedPort = HYSTERIA.equals(protocol) ? 35448 : 35454;
        // protocol is read again after acquisition; if the network switched between Wi-Fi and
        // cellular meanwhile, the ingress has the wrong transport and is rejected.
        if (!NL.equals(ingress.host) || ingress.port != expectedPort || !protocol.equals(protocol(service)))
            throw new IOException("Unexpected Netherlands ingress or network change");
        exit.carrier = ingress;
        long now = SystemClock.elapsedRealtime();
        // The chain keeps the shorter window, e.g. 600000 ms left on the exit and 300000 ms on the
        // ingress gives the exit the ingress window.
        if (ingress.window.remainingMillis(now) < exit.window.remainingMillis(now)) exit.window = ingress.window;
        return exit;
    }

    /**
     * A failure to read the network protocol counts as a mismatch.
     */
    static boolean networkMatches(ManagedAccess.Lease lease, Context context) {
        if (lease.carrier == null) return true;
        try { return lease.carrier.session.protocol.equals(protocol(context)); }
        catch (IOException e) { return false; }
    }

    /**
     * True when neither lease has a carrier or both have carriers with the same transport; a null
     * next is always false.
     */
    static boolean sameCarrier(ManagedAccess.Lease old, ManagedAccess.Lease next) {
        return next != null && (old.carrier == null ? next.carrier == null
                : next.carrier != null && old.carrier.sameTransport(next.carrier));
    }

    /**
     * A chained lease forces true whatever the mode; otherwise TransportModes decides.
     */
    static boolean udp(LavkaVpnService service, String mode) {
        return service.managedLease != null && service.managedLease.carrier != null
                || TransportModes.udp(mode);
    }

    static InetSocketAddress peer(ManagedAccess.Lease lease) throws Exception {
        if (lease.carrier == null) return new InetSocketAddress(GermanEntry.peerHost(lease), lease.port);
        ManagedAccess.Lease carrier = lease.carrier;
        return new InetSocketAddress(HYSTERIA.equals(carrier.session.protocol) ? RESERVE : NL, carrier.port);
    }

    static String ingressName(String protocol) {
        return GECKO.equals(protocol) ? "Gecko" : "Hysteria 2";
    }

    static String modeLabel(LavkaVpnService service, String mode) {
        ManagedAccess.Lease lease = service.managedLease;
        return lease != null && lease.carrier != null
                ? ingressName(lease.carrier.session.protocol) + " → XHTTP REALITY"
                : TransportModes.label(mode);
    }

    /**
     * A viaNl lease with no carrier still reports NL_XHTTP_PORT rather than its own port.
     */
    static int ingressPort(ManagedAccess.Lease lease) {
        if (lease.carrier != null) return lease.carrier.port;
        return lease.session.viaNl ? CountryRoute.NL_XHTTP_PORT : lease.port;
    }

    static String expected(ManagedAccess.Lease lease) {
        return lease.host;
    }

    /**
     * Only the first outbound of the carrier's config is kept; it is retagged and appended last,
     * so the German outbound stays at index 0.
     */
    static String config(Context context, int local, int system, ManagedAccess.Lease lease,
            String profile) throws Exception {
        if (lease == null || lease.carrier == null)
            return ManagedProfile.config(context, local, system, lease, profile);
        JSONObject entry = new JSONObject(ManagedProfile.config(context, local, system, lease.carrier, profile));
        JSONObject entryOutbound = entry.getJSONArray("outbounds")
                .getJSONObject(0).put("tag", "nl-ingress");
        JSONObject config = new JSONObject(ManagedProfile.config(context, local, system, lease, profile));
        JSONArray outbounds = config.getJSONArray("outbounds");
        JSONObject outbound = outbounds.getJSONObject(0);
        // The German outbound is pinned to the exit lease's own host and port.
        outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
                .put("address", lease.host).put("port", lease.port);
        JSONObject stream = outbound.getJSONObject("streamSettings");
        if (!"xhttp".equals(stream.getString("network"))
                || !"reality".equals(stream.getString("security")))
            throw new IOException("Missing German XHTTP REALITY transport");
        JSONObject sockopt = stream.optJSONObject("sockopt");
        if (sockopt == null) { sockopt = new JSONObject(); stream.put("sockopt", sockopt); }
        // In the Xray config format these keys follow, dialerProxy sends this outbound's
        // connections through the outbound tagged nl-ingress; a missing sockopt object is created
        // first.
        sockopt.put("dialerProxy", "nl-ingress");
        outbounds.put(entryOutbound);
        return config.toString();
    }
}
