/*
 * Context wrapper that pins a CountryRoute, plus static helpers around node catalogs.
 * originalNodes wraps the context with the given route, or one from EntryHealth, before asking
 * ManagedAccess for nodes. originalProxy returns the pinned route's proxy for such a wrapper and
 * the current entry's proxy for any other context. offer adds a retry button after network
 * failures, and the remaining helpers delegate to RomaniaEntry.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.content.ContextWrapper;
import android.widget.Button;
import android.widget.LinearLayout;

import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONArray;

final class CountryCatalog extends ContextWrapper {
    private final CountryRoute route;

    private CountryCatalog(Context base, CountryRoute route) {
        super(base);
        this.route = route;
    }

    static Proxy originalProxy(Context context) {
        if (context instanceof CountryCatalog) return ((CountryCatalog) context).route.proxy();
        return CountryEntry.proxy(context);
    }

    static JSONArray originalNodes(Context context, ManagedSession session, CountryRoute route) throws Exception {
        CountryRoute selected = route == null ? EntryHealth.select(context) : route;
        return ManagedAccess.nodes(new CountryCatalog(context, selected), session);
    }

    static void offer(ServersActivity activity, LinearLayout container, Exception error, CountryRoute active) {
        // Only socket, timeout and unknown-host failures get a retry button; any other error adds
        // nothing to the container.
        if (!(error instanceof SocketException || error instanceof SocketTimeoutException
            || error instanceof UnknownHostException)) return;

        // Without an active route, a non-direct current proxy (any route but DE) suggests DE and a
        // direct one suggests NL. With an active route, anything but DE suggests DE, and DE
        // suggests NL.
        CountryRoute alternative = (active == null ? CountryEntry.proxy(activity).type() != Proxy.Type.DIRECT : active != CountryRoute.DE)
            ? CountryRoute.DE
            : CountryRoute.NL;
        // The enum constant's name is used as a region code, so the label shows the country name
        // in the app's language.
        String country = new Locale("", alternative.name())
            .getDisplayCountry(Locale.forLanguageTag(I18n.language()));

        Button button = new Button(activity);
        button.setText(I18n.t("Обновить список") + " · " + country);
        button.setOnClickListener(view -> activity.retryCatalog(alternative));
        container.addView(button);
    }

    static Context directControl(Context context, ManagedSession session) {
        return RomaniaEntry.control(context, session);
    }

    static JSONArray nodes(Context context, ManagedSession session, CountryRoute route) {
        try {
            return RomaniaEntry.nodes(context, session, route);
        } catch (Throwable error) {
            // The caught Throwable is thrown again unchanged, so callers see RomaniaEntry's
            // checked exceptions as they were.
            throw rethrow(error);
        }
    }

    static Proxy proxy(Context context) {
        return RomaniaEntry.proxy(context);
    }

    static Context reserve(Context context) {
        // The returned wrapper pins NL_RESERVE, so originalProxy on it yields the reserve route's
        // proxy.
        return new CountryCatalog(context, CountryRoute.NL_RESERVE);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
