/*
 * Holds the exit IP set and the optional region that a lease allows, and checks whether an
 * observed exit IP fits both the lease and the user's strict-country choice. read takes either an
 * explicit exit policy tied to the validated node or, without an address list, falls back to the
 * validated IP. tcpPeer picks the TCP endpoint, sending German XHTTP leases marked viaNl through
 * the NL relay.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LeaseExits {
    /**
     * Added only in the fallback path, when the validated IP is the German exit.
     */
    private static final String LEGACY_V6 = "2001:db8::1";
    private final String region;
    private final Set<InetAddress> addresses;

    private LeaseExits(String region, Set<InetAddress> addresses) {
        this.region = region;
        this.addresses = Collections.unmodifiableSet(addresses);
    }

    static LeaseExits read(String validatedHost, String validatedIp, JSONObject data)
            throws JSONException {
        JSONObject policy = data.has("exit_policy") ? data.getJSONObject("exit_policy") : null;
        // Missing "node" makes get throw; a value that differs from the validated host, including
        // a non-string one, is rejected.
        if (policy != null && !validatedHost.equals(policy.get("node"))) {
            throw new JSONException("Exit policy belongs to a different node");
        }
        // "country" is required whenever a policy is present.
        String region = policy == null ? null : policy.getString("country");
        if (policy != null && policy.has("addresses")) {
            return new LeaseExits(region, parseAddresses(policy.getJSONArray("addresses")));
        }
        Set<InetAddress> values = new HashSet<>();
        // Reached with no policy or with a policy lacking "addresses"; in the second case region
        // still comes from the policy.
        values.add(requiredAddress(validatedIp));
        // Without an explicit address list the German exit also accepts its IPv6 address.
        if (CountryRoute.DE.address.equals(validatedIp)) {
            values.add(requiredAddress(LEGACY_V6));
        }
        return new LeaseExits(region, values);
    }

    private static Set<InetAddress> parseAddresses(JSONArray items) throws JSONException {
        // The list must hold 1 to 16 entries; duplicates collapse in the set.
        if (items.length() == 0 || items.length() > 16) {
            throw new JSONException("Invalid exit list size");
        }
        Set<InetAddress> values = new HashSet<>();
        for (int i = 0; i < items.length(); i++) values.add(requiredAddress(items.getString(i)));
        return values;
    }

    private static InetAddress literal(String value) {
        if (value == null || value.isEmpty()) return null;
        boolean ipv6 = value.indexOf(':') >= 0;
        InetAddress address = Os.inet_pton(ipv6 ? OsConstants.AF_INET6 : OsConstants.AF_INET,
                value);
        // A colon-containing value that does not yield an Inet6Address is rejected as null, just
        // like an unparseable one.
        return ipv6 && !(address instanceof Inet6Address) ? null : address;
    }

    private static InetAddress requiredAddress(String value) throws JSONException {
        InetAddress address = literal(value);
        if (address == null) throw new JSONException("Invalid exit IP literal");
        return address;
    }

    static boolean validIp(String value) {
        return literal(value) != null;
    }

    static boolean germanNode(Context context, ManagedAccess.Lease lease) {
        CountryRoute country = CountryEntry.forNode(context, lease.node);
        // Without a region, the lease is German only if its node maps to DE.
        if (lease.exits.region == null) return country == CountryRoute.DE;
        // With a region, the region must be DE and the node must either be unknown to CountryEntry
        // or also map to DE.
        return CountryRoute.fromRegion(lease.exits.region) == CountryRoute.DE &&
                (country == null || country == CountryRoute.DE);
    }

    static boolean matches(Context context, ManagedAccess.Lease lease, String ip) {
        if (lease == null) return false;
        CountryRoute route = StrictCountry.selected(context);
        // For the DE and DE_NL routes, the IP must belong to the lease's exit set on a German
        // lease and must be neither NL address.
        if (route == CountryRoute.DE || route == CountryRoute.DE_NL) {
            return germanNode(context, lease) &&
                    !CountryRoute.NL.address.equals(ip) &&
                    !CountryRoute.NL_RESERVE.address.equals(ip) &&
                    lease.exits.addresses.contains(literal(ip));
        }
        // Every other route is judged by StrictCountry from the lease host and the IP.
        return StrictCountry.accepts(route, lease.host, ip);
    }

    boolean same(LeaseExits other) {
        // Regions are compared null-safely, and address sets by content.
        return Objects.equals(region, other.region) && addresses.equals(other.addresses);
    }

    static InetSocketAddress tcpPeer(Context context, ManagedAccess.Lease lease)
            throws IOException {
        // Direct leases connect to the German entry host at the lease port.
        if (!lease.session.viaNl) return new InetSocketAddress(GermanEntry.peerHost(lease),
                lease.port);
        // The relay applies only to a German node using this protocol on the DE XHTTP port;
        // anything else throws.
        if (!germanNode(context, lease) ||
                !"vless-xhttp-reality".equals(lease.session.protocol) ||
                lease.port != CountryRoute.DE_XHTTP_PORT) {
            throw new IOException("German XHTTP relay does not match lease");
        }
        return new InetSocketAddress(CountryRoute.NL.address, CountryRoute.NL_XHTTP_PORT);
    }
}
