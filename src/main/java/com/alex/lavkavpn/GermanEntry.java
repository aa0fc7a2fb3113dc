/*
 * Adds the Netherlands-reserve and Germany-via-Netherlands choices to the servers screen and
 * applies them. offer draws one button per route, checked when the session flag is set, and each
 * click passes the route name to ServersActivity.select. select sends those two routes to
 * CountryEntry.selectEntry and restarts the tunnel; any other route selects a listed node.
 * directLabel fixes the labels of direct Dutch and German nodes so only the active choice shows a
 * check mark, and peerHost and endpoint derive addresses from the session's route flags.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;

final class GermanEntry {
    static void offer(ServersActivity a, LinearLayout l) {
        ManagedSession s = ManagedSession.get(a);
        // Without a session no buttons are added.
        if (s == null) return;
        option(a, l, s, CountryRoute.NL_RESERVE, s.nlReserve, "🇳🇱 ", "");
        option(a, l, s, CountryRoute.DE_NL, s.viaNl, "🇩🇪 ", "");
    }

    private static void option(ServersActivity a, LinearLayout l, ManagedSession s,
            CountryRoute route, boolean active, String icon, String suffix) {
        String name = CountryEntry.routeLabel(route, Locale.forLanguageTag(I18n.language()));
        Button b = CyberUi.button(a, (active ? "✓ " : "") + icon + name + suffix, CyberArt.NETWORK);
        b.setOnClickListener(v -> a.select(s, route.name()));
        CyberUi.add(l, b, 10);
    }

    static String directLabel(Context context, ManagedSession s, String node, String label) {
        CountryRoute route = CountryEntry.forNode(context, node);
        // With the reserve active its button carries the check mark, so the direct Dutch node
        // loses its two-character "✓ " prefix.
        if (route == CountryRoute.NL && s.nlReserve && label.startsWith("✓ ")) return label.substring(2);
        if (route != CountryRoute.DE) return label;
        // The German node is relabelled with the localized route name and checked only when it is
        // the current node and the session is not routed through the Netherlands.
        return (!s.viaNl && s.node.equals(node) ? "✓ " : "") + "🇩🇪 "
                + CountryEntry.routeLabel(CountryRoute.DE, Locale.forLanguageTag(I18n.language()));
    }

    static ManagedSession select(Context context, ManagedSession s, String route) throws Exception {
        CountryRoute chosen = CountryRoute.explicit(route);
        if (chosen != CountryRoute.DE_NL && chosen != CountryRoute.NL_RESERVE)
            return ManagedAccess.selectListedNode(context, s, ManagedTransport.uuid(route));
        s = CountryEntry.selectEntry(context, s, chosen);
        LavkaVpnService.accountChanged();
        // A reconnect is sent to the service only when the user wants the tunnel running;
        // otherwise the new session just takes effect on the next start.
        if (AppState.serviceWanted) context.startForegroundService(new Intent(context, LavkaVpnService.class)
                .setAction("com.alex.lavkavpn.RECONNECT"));
        return s;
    }

    static String peerHost(ManagedAccess.Lease lease) throws IOException {
        return CountryRoute.peerHost(lease.session.nlReserve, lease.host);
    }

    static InetSocketAddress endpoint(ManagedAccess.Lease lease) throws IOException {
        return CountryRoute.endpoint(lease.session.viaNl, lease.session.protocol,
                peerHost(lease), lease.port);
    }

    /**
     * Returns false with no toast when there is no session or it does not route via the
     * Netherlands; otherwise shows the notice (Russian only for the ru language, English for all
     * others) and returns true.
     */
    static boolean fixedProtocol(Activity activity, ManagedSession session) {
        if (session == null || !session.viaNl) return false;
        boolean ru = "ru".equals(Locale.forLanguageTag(I18n.language()).getLanguage());
        Toast.makeText(activity, ru
                ? "Для входа через Нидерланды используется XHTTP REALITY. Другие протоколы доступны при прямом подключении."
                : "Germany via the Netherlands uses XHTTP REALITY. Choose a direct route to change protocol.",
                Toast.LENGTH_LONG).show();
        return true;
    }
}
