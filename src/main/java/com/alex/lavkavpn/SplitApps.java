/*
 * Stores the set of app packages kept outside the VPN under one key in the routing preferences.
 * Both load and save pass the set through SplitSelection.normalize with this app's package name,
 * so stored and returned sets follow the same rules.
 */
package com.alex.lavkavpn;

import android.content.Context;

/** Apps routed outside the VPN, stored in local preferences. */
final class SplitApps {
    static java.util.Set<String> load(Context c) {
        // A missing key becomes an empty set before normalizing.
        return SplitSelection.normalize(
                c.getSharedPreferences("routing", Context.MODE_PRIVATE)
                        .getStringSet("outside_vpn",
                                java.util.Collections.<String>emptySet()),
                c.getPackageName());
    }

    /**
     * The write is asynchronous through apply().
     */
    static void save(Context c, java.util.Set<String> packages) {
        c.getSharedPreferences("routing", Context.MODE_PRIVATE).edit()
                .putStringSet("outside_vpn", SplitSelection.normalize(packages,
                        c.getPackageName())).apply();
    }
}
