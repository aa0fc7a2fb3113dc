/*
 * Rewrites an Xray JSON config in place so its dns section and every dns-protocol outbound use
 * either a plain resolver or the filtering resolvers, all over TCP and dialed through the outbound
 * tagged proxy. getJSONObject and getJSONArray throw when a required object is missing, and the
 * method fails when no dns outbound exists.
 */
package com.alex.lavkavpn;

import org.json.JSONArray;
import org.json.JSONObject;

/** Switches Xray DNS between the plain and the filtering resolvers. */
final class DnsFilterConfig {
    static void apply(JSONObject root, boolean enabled) throws Exception {
        JSONArray servers = new JSONArray().put(
            enabled ? "tcp://94.140.14.14" : "tcp://1.1.1.1");
        // Filtering mode lists a second server and allows fallback; plain mode has one server and
        // disables fallback.
        if (enabled) servers.put("tcp://94.140.15.15");
        root.getJSONObject("dns")
            .put("servers", servers)
            .put("disableFallback", !enabled);
        JSONArray outbounds = root.getJSONArray("outbounds");
        boolean found = false;
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if (!"dns".equals(outbound.optString("protocol"))) continue;
            outbound.getJSONObject("settings")
                .put("address", enabled ? "94.140.14.14" : "1.1.1.1")
                .put("network", "tcp")
                .put("port", 53);
            // Every DNS outbound is dialed over TCP through the proxy.
            outbound.getJSONObject("streamSettings").getJSONObject("sockopt")
                .put("dialerProxy", "proxy");
            found = true;
        }
        // The dns section is already changed when this throws, so the caller's object stays
        // modified.
        if (!found) throw new IllegalArgumentException("DNS-транспорт не настроен");
    }
}
