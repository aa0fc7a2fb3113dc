/*
 * Builds a fallback lease for the German route when a direct German lease has failed, sending
 * traffic into an NL ingress that exits in Germany over XHTTP. relayAfterFailure checks
 * eligibility, derives a relay session from the failed one and asks GermanChain for a lease
 * through relayLease. It calls check before and after each step, so a change of VPN session or
 * physical network aborts the work with InterruptedIOException. relayLease rejects any lease that
 * is not a German XHTTP exit on the DE XHTTP port. renew calls GermanChain.renew and passes its
 * failures on unwrapped.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.net.Network;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.json.JSONObject;

final class AutoGerman {
    private static final String XHTTP = "vless-xhttp-reality";

    /**
     * Only the managed build with DE selected and a non-null lease that is neither via NL nor an
     * NL reserve qualifies, so a relay lease (via_nl true) can never trigger another relay.
     */
    static boolean eligible(CountryRoute country, ManagedAccess.Lease current) {
        return country == CountryRoute.DE && BuildVariant.MANAGED && current != null &&
                !current.session.viaNl && !current.session.nlReserve;
    }

    private static void check(LavkaVpnService service, ManagedSession source, Network network)
            throws Exception {
        // checkFallbackWanted runs first, then the session and physical network are compared with
        // those captured at the start of relayAfterFailure.
        service.checkFallbackWanted();
        if (!ManagedSession.isCurrent(service, source) ||
                !network.equals(ManagedApi.physicalNetwork(service))) {
            throw new InterruptedIOException("Network or VPN session changed");
        }
    }

    static ManagedAccess.Lease relayAfterFailure(LavkaVpnService service,
            ManagedAccess.Lease failed) throws Exception {
        // Null tells the caller that no relay applies and its own failure handling stays in force.
        if (!eligible(StrictCountry.selected(service), failed) ||
                !LeaseExits.germanNode(service, failed)) {
            return null;
        }
        Network network = ManagedApi.physicalNetwork(service);
        ManagedSession source = failed.session;
        check(service, source, network);
        Context reserve = CountryCatalog.reserve(service);
        String relayNode = failed.node;
        // The relay runs over XHTTP; pick an XHTTP node when the session uses another protocol.
        if (!XHTTP.equals(source.protocol)) {
            relayNode = CountryEntry.choose(ManagedProtocols.nodesFor(
                    reserve, source, XHTTP), CountryRoute.DE, relayNode);
        }
        // The relay session copies the failed session's JSON and keeps its revision, replacing
        // only node, protocol and the two NL flags.
        ManagedSession relaySource = new ManagedSession(source.json().put("node", relayNode)
                .put("protocol", XHTTP).put("via_nl", true).put("nl_reserve", false),
                source.revision);
        check(service, source, network);
        ManagedAccess.Lease relay = relayLease(reserve, service, relaySource, relayNode);
        check(service, source, network);
        AppState.log("PPVPN: direct DE unavailable, using NL ingress with DE exit");
        return relay;
    }

    private static ManagedAccess.Lease relayLease(Context reserve, Context context,
            ManagedSession source, String ingressNode)
            throws Exception {
        ManagedAccess.Lease relay = GermanChain.renew(context, source, ingressNode);
        // Each condition is checked separately, so a relay that exits on a non-German node, uses
        // another port or changes protocol fails with IOException.
        if (!LeaseExits.germanNode(context, relay) || relay.port != CountryRoute.DE_XHTTP_PORT ||
                !XHTTP.equals(relay.session.protocol)) {
            throw new IOException("Unexpected German relay profile");
        }
        return relay;
    }

    static ManagedAccess.Lease renew(Context context, ManagedSession session,
            String nodeOverride) {
        try {
            // Lets callers that cannot declare checked exceptions call GermanChain.renew; any
            // Throwable escapes as the same object.
            return GermanChain.renew(context, session, nodeOverride);
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
