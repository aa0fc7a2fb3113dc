/*
 * Lists the entry routes and the rules that map them to exits, proxies, protocols and relay
 * endpoints. DE_NL exits in DE and NL_RESERVE in NL; exit() collapses them, and fromRegion and
 * explicit parse stored codes into routes. peerHost and endpoint rewrite lease addresses for the
 * reserve and via-NL cases. Probe is the reachability check that select passes to EntryRace.
 */
package com.alex.lavkavpn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

enum CountryRoute {
    NL("203.0.113.10"),
    DE("203.0.113.20"),
    /**
     * Shares NL's address, so proxy() gives DE_NL the same HTTP proxy as NL.
     */
    DE_NL("203.0.113.10"),
    NL_RESERVE("203.0.113.30");

    static final String XHTTP = "vless-xhttp-reality";
    private static final String NL_XHTTP = "203.0.113.10";
    private static final String DE_XHTTP = "203.0.113.20";
    static final int DE_XHTTP_PORT = 35452;
    static final int NL_XHTTP_PORT = 45452;

    final String address;

    CountryRoute(String address) {
        this.address = address;
    }

    static CountryRoute fromRegion(String region) {
        for (CountryRoute country : values()) {
            // Matches by name ignoring case, or by address, and returns the exit. As NL is
            // declared before DE_NL, their shared address resolves to NL, and null or unknown
            // input yields null.
            if (country.name().equalsIgnoreCase(region) || country.address.equals(region)) return country.exit();
        }
        return null;
    }

    CountryRoute exit() {
        if (this == DE_NL) return DE;
        return this == NL_RESERVE ? NL : this;
    }

    static CountryRoute explicit(String code) {
        // NL_RESERVE and DE_NL are checked by exact name first because fromRegion would collapse
        // them to NL and DE.
        if (NL_RESERVE.name().equals(code)) return NL_RESERVE;
        return DE_NL.name().equals(code) ? DE_NL : fromRegion(code);
    }

    static CountryRoute select(String code, Probe reachable) throws IOException {
        CountryRoute selected = explicit(code);
        // An explicit code wins; otherwise EntryRace chooses, given NL and the probe.
        return selected != null ? selected : EntryRace.select(CountryRoute.NL, reachable);
    }

    /**
     * Without nlReserve the bootstrap host passes through. With it the host must be the NL address,
     * and it is replaced by the reserve host.
     */
    static String peerHost(boolean nlReserve, String bootstrap) throws IOException {
        if (!nlReserve) return bootstrap;
        if (!NL.address.equals(bootstrap)) throw new IOException("Unexpected country in NL reserve lease");
        return NL_RESERVE.address;
    }

    /**
     * With viaNl, only the exact German XHTTP lease is accepted, and it is redirected to the NL
     * XHTTP endpoint. Any mismatch throws.
     */
    static InetSocketAddress endpoint(boolean viaNl, String protocol, String host, int port) throws IOException {
        if (!viaNl) return new InetSocketAddress(host, port);
        if (!XHTTP.equals(protocol)
            || !DE_XHTTP.equals(host)
            || port != DE_XHTTP_PORT) {
            throw new IOException("German XHTTP relay does not match lease");
        }
        return new InetSocketAddress(NL_XHTTP, NL_XHTTP_PORT);
    }

    Proxy proxy() {
        // DE is reached directly; every other route goes through an HTTP proxy on port 4443 at its
        // own address.
        return this == DE
            ? Proxy.NO_PROXY
            : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address, 4443));
    }

    static String initialProtocol(CountryRoute route, String profile) {
        // DE_NL always starts on XHTTP; other routes keep the profile's protocol, or hysteria2
        // when there is none.
        if (route == DE_NL) return XHTTP;
        return profile == null ? "hysteria2" : profile;
    }

    interface Probe {
        boolean reachable(CountryRoute route);
    }
}
