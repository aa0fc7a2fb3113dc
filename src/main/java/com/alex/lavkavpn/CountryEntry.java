/*
 * Keeps the chosen entry route for sign-in and node selection, and maps node ids to routes. A
 * per-thread login route is set by begin, selectEntry or validateSelection and cleared by end or
 * their finally blocks. While set, it takes precedence in current(); otherwise current() derives
 * the route from the stored session, and proxy() returns that route's Proxy. Node-to-route
 * mappings come from catalog() into shared preferences, with a bundled properties asset as the
 * fallback in forNode, and choose() picks a node whose region exits where the route does.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CountryEntry {
    private static final String AUTO = "AUTO";
    /**
     * Route of the sign-in or selection running on this thread; begin must be paired with end so
     * later calls on the same thread fall back to the session.
     */
    private static final ThreadLocal<CountryRoute> loginRoute = new ThreadLocal<>();
    /**
     * Fallback map from node id to region, loaded once and guarded by originalRegion's
     * synchronization.
     */
    private static Properties originalNodes;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ppvpn-country-entry", Context.MODE_PRIVATE);
    }

    static void addPicker(Activity activity, LinearLayout body) {
        SharedPreferences prefs = prefs(activity);
        String choice = prefs.getString("choice", AUTO);
        String language = I18n.language();
        Locale locale = Locale.forLanguageTag(language);

        TextView title = new TextView(activity);
        title.setText(I18n.t("Страна подключения"));
        title.setTextColor(0xFFA9B8BD);
        body.addView(title);

        RadioGroup group = new RadioGroup(activity);
        // Each option's tag is the key saved as choice; AUTO is stored as is and resolves to no
        // explicit route in begin.
        for (String key : new String[] {AUTO, "NL", "NL_RESERVE", "DE_NL", "DE"}) {
            RadioButton option = new RadioButton(activity);
            option.setId(View.generateViewId());
            option.setText(AUTO.equals(key)
                ? I18n.t("Автоматически")
                : routeLabel(CountryRoute.valueOf(key), locale));
            option.setTextColor(0xFFA9B8BD);
            option.setTag(key);
            group.addView(option);
            option.setChecked(key.equals(choice));
        }
        // The listener is attached after the loop, so checking the saved option does not write
        // preferences again.
        group.setOnCheckedChangeListener((ignored, checkedId) -> {
            RadioButton selected = group.findViewById(checkedId);
            if (selected != null) prefs.edit().putString("choice", (String) selected.getTag()).apply();
        });
        body.addView(group);
    }

    static String routeLabel(CountryRoute route, Locale locale) {
        String country = new Locale("", route.exit().name()).getDisplayCountry(locale);
        // NL and DE show only the country; NL_RESERVE adds a backup-entry suffix, and DE_NL, whose
        // exit is DE, reads like "Germany via Netherlands".
        if (route == CountryRoute.NL) return country;
        boolean russian = "ru".equals(locale.getLanguage());
        if (route == CountryRoute.NL_RESERVE) {
            return country + (russian ? " · запасной вход" : " · backup entry");
        }
        if (route == CountryRoute.DE) return country;
        String via = russian
            ? " через Нидерланды"
            : " via " + new Locale("", "NL").getDisplayCountry(locale);
        return country + via;
    }

    static boolean savingRelay() {
        return loginRoute.get() == CountryRoute.DE_NL;
    }

    static boolean savingReserve(ManagedSession current) {
        CountryRoute selected = loginRoute.get();
        // A route set on this thread decides; without one, the session's nlReserve flag does, and
        // a null session gives false.
        return selected != null ? selected == CountryRoute.NL_RESERVE
            : current != null && current.nlReserve;
    }

    static ManagedSession selectEntry(Context context, ManagedSession current, CountryRoute route) throws Exception {
        // Set before fetching nodes so proxy() on this thread uses the requested route; the
        // finally block clears it even when node lookup fails.
        loginRoute.set(route);
        try {
            String protocol = CountryRoute.initialProtocol(route, current.protocol);
            JSONArray nodes = ManagedProtocols.nodesFor(context, current, protocol);
            ManagedSession selected = ManagedSession.protocol(
                context,
                current,
                protocol,
                choose(nodes, route, current.node)
            );
            // The choice is saved only after a matching node was found and the session was
            // updated.
            prefs(context).edit().putString("choice", route.name()).apply();
            return selected;
        } finally {
            end();
        }
    }

    static CountryRoute begin(Context context) throws IOException {
        // A route the user chose is kept, so a sign-in with "DE via NL" chosen is routed via NL;
        // without one the entry is raced.
        CountryRoute route = CountryRoute.explicit(prefs(context).getString("choice", null));
        // A stored "AUTO" is no route name or address, so explicit returns null and EntryHealth
        // picks the route.
        if (route == null) route = EntryHealth.select(context);
        loginRoute.set(route);
        return route;
    }

    static void end() {
        loginRoute.remove();
    }

    private static CountryRoute current(Context context) {
        // Priority: thread route, then the session's reserve flag, then its via-NL flag, then its
        // node's route, and DE when none applies or there is no session.
        CountryRoute active = loginRoute.get();
        if (active != null) return active;
        ManagedSession session = ManagedSession.get(context);
        if (session != null && session.nlReserve) return CountryRoute.NL_RESERVE;
        if (session != null && session.viaNl) return CountryRoute.DE_NL;
        CountryRoute sessionRoute = session == null ? null : forNode(context, session.node);
        return sessionRoute == null ? CountryRoute.DE : sessionRoute;
    }

    static Proxy proxy(Context context) {
        return current(context).proxy();
    }

    static void catalog(Context context, JSONArray nodes) throws JSONException {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            String id = node.getString("id");
            CountryRoute route = CountryRoute.fromRegion(node.optString("region"));
            // Nodes with an unrecognised region are stored as an empty string, which fromRegion
            // maps to no route; any saved entry still keeps forNode from reading the asset.
            editor.putString("node:" + id, route == null ? "" : route.name());
        }
        editor.apply();
    }

    private static synchronized String originalRegion(Context context, String node) {
        // Loaded once; if the asset cannot be read, the empty set is cached and every lookup
        // returns an empty region.
        if (originalNodes == null) {
            Properties loaded = new Properties();
            try (InputStream input = context.getAssets().open("legacy-node-countries.properties")) {
                loaded.load(input);
            } catch (IOException ignored) {
                Log.w("PPVPN-Login", "Legacy node catalog unavailable");
            }
            originalNodes = loaded;
        }
        return originalNodes.getProperty(node, "");
    }

    static CountryRoute forNode(Context context, String node) {
        if (node == null || node.isEmpty()) return null;
        String saved = prefs(context).getString("node:" + node, null);
        // A mapping written by catalog wins over the asset for the same node id.
        return CountryRoute.fromRegion(saved == null ? originalRegion(context, node) : saved);
    }

    static String choose(JSONArray nodes, CountryRoute route, String preferred) throws Exception {
        String first = null;
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            // fromRegion already returns an exit route, so a DE_NL request matches DE nodes and
            // NL_RESERVE matches NL nodes.
            if (CountryRoute.fromRegion(node.optString("region")) != route.exit()) continue;
            String id = node.getString("id");
            // The preferred id wins if it matches. Otherwise the first matching node is returned,
            // and no match throws node_unavailable with status 503.
            if (id.equals(preferred)) return id;
            if (first == null) first = id;
        }
        if (first == null) throw new ManagedApi.Failure("node_unavailable", 503);
        return first;
    }

    static void validateSelection(Context context, ManagedSession session, String node) throws Exception {
        CountryRoute current = loginRoute.get();
        CountryRoute exit = forNode(context, node);
        // Only when no route is active is the node's own exit route set for validation and removed
        // afterwards; an outer route is left untouched.
        if (current == null && exit != null) loginRoute.set(exit);
        try {
            ManagedProtocols.validateNode(context, session, node);
        } finally {
            if (current == null) loginRoute.remove();
        }
    }

    static void rememberSelection(Context context, String node) {
        // While a thread route is set, the stored choice stays unchanged; otherwise the node's
        // exit route is saved, so a DE node saves DE, not DE_NL.
        if (loginRoute.get() != null) return;
        CountryRoute route = forNode(context, node);
        if (route != null) prefs(context).edit().putString("choice", route.name()).apply();
    }

    static String forProtocol(Context context, JSONArray nodes) throws Exception {
        // The route is read before catalog rewrites node mappings, so it reflects the session's
        // node as previously known.
        CountryRoute route = current(context);
        catalog(context, nodes);
        return choose(nodes, route, "");
    }
}
