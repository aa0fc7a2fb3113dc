/*
 * Finds the country route the user picked and checks observed exit addresses against it. selected
 * prefers a stored explicit choice, then the managed session's route, and returns null when
 * neither exists.
 */
package com.alex.lavkavpn;

import android.content.Context;

import java.util.regex.Pattern;

final class StrictCountry {
    /**
     * Also accepts the c2 group written with up to two leading zeros, in either letter case.
     */
    private static final Pattern GERMAN_V6 = Pattern.compile(
            "2a0a:4cc0:0{0,2}c2:9c39:94b4:51ff:fe35:dd4a", Pattern.CASE_INSENSITIVE);

    static CountryRoute selected(Context context) {
        String entryChoice = context.getSharedPreferences("ppvpn-country-entry", 0)
                .getString("choice", null);
        if (entryChoice != null) return CountryRoute.explicit(entryChoice);
        ManagedSession managed = ManagedSession.get(context);
        if (managed == null) return null;
        // A session routed via NL maps to DE_NL, which isGerman treats like DE.
        return managed.viaNl ? CountryRoute.DE_NL : CountryEntry.forNode(context, managed.node);
    }

    static boolean germany(Context context) { return isGerman(selected(context)); }

    private static boolean isGerman(CountryRoute route) {
        return route == CountryRoute.DE || route == CountryRoute.DE_NL;
    }

    /** True only when a connected country exactly matches its selected route. */
    static boolean matches(Context context, String exitIpv4, String ipInfoV6) {
        return accepts(selected(context), exitIpv4, ipInfoV6);
    }

    /** Fail-closed route check against the observed exit addresses. */
    static boolean accepts(CountryRoute selected, String exitIpv4, String ipInfoV6) {
        // German routes need the exact DE IPv4 exit; the IPv6 value may equal that address or
        // match the fixed German pattern.
        if (isGerman(selected)) {
            return CountryRoute.DE.address.equals(exitIpv4) && (
                    CountryRoute.DE.address.equals(ipInfoV6) || germanIpv6(ipInfoV6));
        }
        if (selected == CountryRoute.NL || selected == CountryRoute.NL_RESERVE) {
            return CountryRoute.NL.address.equals(exitIpv4) && exitIpv4.equals(ipInfoV6);
        }
        // Any other route, including null, passes only when both values are present and equal.
        return exitIpv4 != null && exitIpv4.equals(ipInfoV6);
    }

    static boolean germanIpv6(String value) {
        return value != null && GERMAN_V6.matcher(value).matches();
    }
}
