/*
 * Routes German connections, and Hysteria 2 connections to Germany or the Netherlands, through one
 * fixed ingress host, and hands every other case to GermanChain, CountryCatalog, AutoGerman or
 * LeaseExits. Each static method decides from the strictly selected country and the session's
 * protocol and via-NL flags. A RomaniaEntry instance holds nothing beyond its base context; its
 * type alone tells proxy() and the node lookups that the ingress path is in use. Acquisition
 * re-checks the session and physical network around each blocking step and validates the lease
 * before returning it, and udpPeer and tcpPeer then map a validated lease to an ingress endpoint.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import org.json.JSONArray;

/** Romania ingress with a verified German or Netherlands exit. */
final class RomaniaEntry extends ContextWrapper {
    /**
     * Shared ingress address that proxy(), udpPeer and tcpPeer return; it is also the expected
     * Hysteria host for the Netherlands.
     */
    private static final String HOST = "203.0.113.10";
    private static final String XHTTP = "vless-xhttp-reality";
    private static final String HYSTERIA = "hysteria2";

    /**
     * Private, so a RomaniaEntry can only come from this class, and an instanceof check reliably
     * means the ingress path was chosen here.
     */
    private RomaniaEntry(Context base) { super(base); }

    /**
     * A node whose country cannot be resolved gives false, even when nothing is selected either,
     * because the null check runs first.
     */
    static boolean sameSelection(Context base, String node) {
        CountryRoute country = CountryEntry.forNode(base, node);
        return country != null && country == StrictCountry.selected(base);
    }

    /**
     * && binds tighter than ||, so the ingress proxy on port 4443 is used for a RomaniaEntry
     * context, or for any non-catalog context while Germany is strictly selected; a CountryCatalog
     * context that is not a RomaniaEntry always gets the original proxy.
     */
    static Proxy proxy(Context context) {
        return (context instanceof RomaniaEntry
                || !(context instanceof CountryCatalog)
                && StrictCountry.selected(context) == CountryRoute.DE)
                ? new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(HOST, 4443))
                : CountryCatalog.originalProxy(context);
    }

    /**
     * Wraps only a plain context whose current session is on a German node and not via NL; an
     * already wrapped or catalog context comes back unchanged, so repeated calls never
     * double-wrap.
     */
    static Context control(Context base, ManagedSession session) {
        return base instanceof RomaniaEntry
                || base instanceof CountryCatalog
                || session == null || session.viaNl
                || CountryEntry.forNode(base, session.node) != CountryRoute.DE
                ? base : new RomaniaEntry(base);
    }

    static JSONArray nodes(Context base, ManagedSession session,
                           CountryRoute country) throws Exception {
        // A null country is treated as Germany and listed through a wrapped context.
        return country == null || country == CountryRoute.DE
                ? ManagedAccess.nodes(new RomaniaEntry(base), session)
                : CountryCatalog.originalNodes(base, session, country);
    }

    static ManagedAccess.Lease acquire(LavkaVpnService service,
                                       ManagedSession session, String requested)
            throws Exception {
        // Hysteria is decided first, so a Hysteria session selected for DE or NL never reaches the
        // XHTTP path below.
        CountryRoute hysteria = hysteriaRoute(service, session);
        if (hysteria != null) return acquireHysteria(service, session, hysteria);
        if (session == null
                || StrictCountry.selected(service) != CountryRoute.DE)
            return GermanChain.acquire(service, session, requested);
        // The physical network is captured once so that check() can tell whether it changed during
        // any later step.
        Network network = ManagedApi.physicalNetwork(service);
        check(service, session, network);
        RomaniaEntry controlling = new RomaniaEntry(service);
        if (requested == null) requested = session.node;
        // A non-empty requested node is kept only if the session already uses XHTTP; otherwise a
        // German node is chosen from the XHTTP list, preferring the requested one.
        String node = XHTTP.equals(session.protocol) && !requested.isEmpty()
                ? requested
                : CountryEntry.choose(ManagedProtocols.nodesFor(controlling,
                        session, XHTTP), CountryRoute.DE, requested);
        // The strict copy forces XHTTP and clears both NL flags, so validate() sees the German
        // relay profile; the session revision is carried over.
        ManagedSession strict = new ManagedSession(session.json()
                .put("node", node)
                .put("protocol", XHTTP)
                .put("via_nl", false)
                .put("nl_reserve", false), session.revision);
        // Checks after node choice and after the lease, so a session or network switch aborts with
        // InterruptedIOException instead of returning a lease for the old state.
        check(service, session, network);
        ManagedAccess.Lease lease = lease(controlling, strict, node);
        check(service, session, network);
        AppState.log("PPVPN: RO ingress with verified DE exit required");
        return lease;
    }

    /**
     * Returns null unless the session is Hysteria and not via NL; the NL reserve selection is
     * folded into NL, and any country other than DE or NL gives null. For example, NL_RESERVE
     * selected with a Hysteria session yields NL.
     */
    private static CountryRoute hysteriaRoute(Context base,
                                              ManagedSession session) {
        if (session == null || session.viaNl
                || !HYSTERIA.equals(session.protocol)) return null;
        CountryRoute selected = StrictCountry.selected(base);
        if (selected == CountryRoute.NL_RESERVE) return CountryRoute.NL;
        return selected == CountryRoute.DE || selected == CountryRoute.NL
                ? selected : null;
    }

    private static ManagedAccess.Lease acquireHysteria(
            LavkaVpnService service, ManagedSession session,
            CountryRoute country) throws Exception {
        Network network = ManagedApi.physicalNetwork(service);
        check(service, session, network);
        RomaniaEntry controlling = new RomaniaEntry(service);
        // Chooses a node of the target country from the Hysteria list, preferring the session's
        // current node.
        String requested = CountryEntry.choose(
                ManagedProtocols.nodesFor(controlling, session, HYSTERIA),
                country, session.node);
        check(service, session, network);
        ManagedAccess.Lease lease = hysteriaLease(controlling,
                new ManagedSession(session.json().put("node", requested),
                        session.revision), requested, country);
        check(service, session, network);
        AppState.log("Hysteria 2: сохраняю выбранную страну и проверку "
                + "выходного IP");
        return lease;
    }

    private static ManagedAccess.Lease hysteriaLease(Context base,
                                                     ManagedSession session,
                                                     String node,
                                                     CountryRoute country)
            throws Exception {
        // Validation runs before MobileRecovery.issued, so a rejected lease throws and is never
        // registered there.
        ManagedAccess.Lease lease = ManagedAccess.acquire(base, session, node);
        validateHysteria(base, lease, country);
        MobileRecovery.issued(lease);
        return lease;
    }

    private static void validateHysteria(Context base,
                                         ManagedAccess.Lease lease,
                                         CountryRoute country)
            throws IOException {
        // Every country must use port 35448, but each has its own expected host, the address its
        // exit check wants. A mismatch on country, host, port or protocol rejects the lease.
        String expectedHost = country == CountryRoute.DE
                ? "203.0.113.20" : "203.0.113.10";
        if (CountryEntry.forNode(base, lease.node) != country
                || !expectedHost.equals(lease.host)
                || lease.port != 35448
                || !HYSTERIA.equals(lease.session.protocol))
            throw new IOException("Unexpected country Hysteria profile");
    }

    static InetSocketAddress udpPeer(Context base,
                                     ManagedAccess.Lease lease,
                                     Network network) throws Exception {
        // A lease that hysteriaRoute rejects falls back to the German chain peer.
        CountryRoute country = hysteriaRoute(base, lease.session);
        if (country == null) return GermanChain.peer(lease);
        validateHysteria(base, lease, country);
        // Plain NL, selected neither as reserve nor flagged reserve in the session, on a Wi-Fi
        // network bypasses the ingress and uses the German chain peer; null capabilities keep the
        // ingress.
        if (country == CountryRoute.NL
                && StrictCountry.selected(base) != CountryRoute.NL_RESERVE
                && !lease.session.nlReserve) {
            NetworkCapabilities caps = base.getSystemService(
                    ConnectivityManager.class).getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI)) {
                return GermanChain.peer(lease);
            }
        }
        // The ingress port depends on the exit: 443 for Germany, 8443 for the Netherlands.
        int port = country == CountryRoute.DE ? 443 : 8443;
        AppState.log("Hysteria 2: вход Румыния → "
                + (country == CountryRoute.DE ? "Германия" : "Нидерланды"));
        return new InetSocketAddress(HOST, port);
    }

    private static void check(LavkaVpnService service, ManagedSession session,
                              Network network) throws Exception {
        // Runs the service's fallback check before comparing state, then throws
        // InterruptedIOException if the session is no longer current or the physical network is
        // not the one captured at the start.
        service.checkFallbackWanted();
        if (!ManagedSession.isCurrent(service, session)
                || !network.equals(ManagedApi.physicalNetwork(service)))
            throw new InterruptedIOException("Network or VPN session changed");
    }

    private static void validate(Context base, ManagedAccess.Lease lease)
            throws IOException {
        // Accepts only a German node on the DE XHTTP port with the XHTTP protocol; anything else
        // throws IOException.
        if (!LeaseExits.germanNode(base, lease) || lease.port != CountryRoute.DE_XHTTP_PORT
                || !XHTTP.equals(lease.session.protocol))
            throw new IOException("Unexpected German relay profile");
    }

    private static ManagedAccess.Lease lease(Context base,
                                             ManagedSession session,
                                             String node) throws Exception {
        ManagedAccess.Lease lease = ManagedAccess.acquire(base, session, node);
        validate(base, lease);
        return lease;
    }

    static ManagedAccess.Lease renew(Context base, ManagedSession session,
                                     String node) throws Exception {
        // Mirrors acquire's routing but keeps the given node and skips the network checks; non-DE
        // or via-NL renewals go to AutoGerman, not GermanChain.
        CountryRoute hysteria = hysteriaRoute(base, session);
        if (hysteria != null)
            return hysteriaLease(new RomaniaEntry(base), session, node,
                    hysteria);
        return StrictCountry.selected(base) == CountryRoute.DE
                && !session.viaNl
                ? lease(new RomaniaEntry(base), session, node)
                : AutoGerman.renew(base, session, node);
    }

    static InetSocketAddress tcpPeer(Context base,
                                     ManagedAccess.Lease lease)
            throws Exception {
        // Only a strict DE selection without via NL gets the ingress, and only after the lease
        // passes validate().
        if (StrictCountry.selected(base) != CountryRoute.DE
                || lease.session.viaNl) return LeaseExits.tcpPeer(base, lease);
        validate(base, lease);
        return new InetSocketAddress(HOST, 443);
    }
}
