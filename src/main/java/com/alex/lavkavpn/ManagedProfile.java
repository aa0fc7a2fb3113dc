package com.alex.lavkavpn;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds the core's config for a managed lease: VLESS TLS to the protected bridge, then the lease's transport. */
final class ManagedProfile {
    private ManagedProfile() { }

    /**
     * local is the SOCKS port the packet handler and the exit check use; system is the local port
     * of the protected upstream (bridge or engine), which dials the lease's server. profile is the
     * TLS fingerprint that connectCore is trying.
     */
    static String config(Context context, int local, int system, ManagedAccess.Lease lease,
            String profile) throws Exception {
        // A null lease fails here, before any AppState field changes.
        if (lease == null) throw new IOException("Managed lease missing");
        JSONObject user = new JSONObject().put("id", lease.id).put("encryption", "none");
        // The proxy dials the local protected port, not the server itself. serverName gives the
        // TLS name that is sent and checked, and allowInsecure false keeps certificate checks on.
        JSONObject proxy = new JSONObject()
                .put("tag", "proxy")
                .put("protocol", "vless")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                        .put("address", "127.0.0.1")
                        .put("port", system)
                        .put("users", new JSONArray().put(user)))))
                .put("streamSettings", new JSONObject()
                        .put("network", "tcp")
                        .put("security", "tls")
                        .put("tlsSettings", new JSONObject()
                                .put("serverName", lease.serverName)
                                .put("fingerprint", profile)
                                .put("allowInsecure", false)));
        // Only the port-53 rule is routed explicitly. Every other connection goes to the first
        // outbound, proxy.
        JSONObject root = new JSONObject()
                .put("inbounds", new JSONArray().put(new JSONObject()
                        .put("tag", "socks")
                        .put("listen", "127.0.0.1")
                        .put("port", local)
                        .put("protocol", "socks")
                        .put("settings", new JSONObject().put("auth", "noauth").put("udp", true))))
                .put("outbounds", new JSONArray()
                        .put(proxy)
                        .put(new JSONObject().put("tag", "dns-out").put("protocol", "dns")
                                .put("settings", new JSONObject())
                                .put("streamSettings", new JSONObject().put("sockopt", new JSONObject()))))
                .put("dns", new JSONObject())
                .put("routing", new JSONObject().put("rules", new JSONArray().put(new JSONObject()
                        .put("type", "field").put("port", "53").put("outboundTag", "dns-out"))));
        ManagedTransport.configure(root, lease.transport, lease.serverName);
        AppState.camouflage = lease.transport.label();
        AppState.log("Защита соединения: " + AppState.camouflage);
        boolean filtered = AdFilter.enabled(context);
        DnsFilterConfig.apply(root, filtered);
        // This stores the value read once above, so AppState matches what was written into this
        // config.
        AppState.appliedFilter = filtered;
        AppState.log(filtered ? "Фильтр рекламы: AdGuard DNS через VPN" : "Фильтр рекламы выключен");
        CoreLogConfig.apply(root, AppState.prepareCoreLog(context));
        // The tree is serialized only after all the calls above have been given root.
        return root.toString();
    }
}
