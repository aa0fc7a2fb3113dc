package com.alex.lavkavpn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class Profile {
    static final String HOST = "203.0.113.10";

    /**
     * Defaults privacyProfile and privacySeed to 0.
     */
    static String config(Context context, int socksPort, int httpPort, String camouflage, String transport) throws Exception {
        return config(context, socksPort, httpPort, camouflage, transport, 0, 0);
    }

    /**
     * The camouflage must be known even for secure transports, which ignore it; the check runs
     * before any asset is read.
     */
    static String config(Context context, int socksPort, int httpPort, String camouflage, String transport, int privacyProfile, int privacySeed) throws Exception {
        if (!TlsProfiles.known(camouflage)) {
            throw new IllegalArgumentException("Неизвестный TLS-профиль");
        }
        // xhttp reads its own template and every other transport reads profile.json; the whole
        // asset is copied in 4096-byte chunks.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = context.getAssets().open("xhttp".equals(transport)
                ? "profile-xhttp.json"
                : "profile.json")) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // The first outbound is replaced before it is read below, so outbound refers to the
        // substituted object.
        if (TransportModes.external(transport)) {
            root.getJSONArray("outbounds").put(0, AdditionalProfiles.socksOutbound(httpPort));
        } else if (TransportModes.secure(transport)) {
            root.getJSONArray("outbounds").put(0, SecureProfiles.outbound(context, transport));
        }
        JSONObject outbound = root.getJSONArray("outbounds").getJSONObject(0);
        if (TransportModes.secure(transport)) {
            AppState.camouflage = "pq_ech".equals(transport) ? "ECH · Firefox · ML-KEM-768 + X25519" : TransportModes.label(transport);
        } else {
            // The template must contain streamSettings.realitySettings, or getJSONObject throws.
            outbound.getJSONObject("streamSettings").getJSONObject("realitySettings").put("fingerprint", camouflage);
            AppState.camouflage = camouflage;
        }
        AppState.log("Защита соединения: " + AppState.camouflage);
        JSONObject settings = outbound.getJSONObject("settings");
        // The endpoint object sits in a different place for each outbound shape: servers[0],
        // settings itself, or vnext[0].
        JSONObject endpoint = TransportModes.external(transport)
                ? settings.getJSONArray("servers").getJSONObject(0)
                : TransportModes.secure(transport)
                ? settings
                : settings.getJSONArray("vnext").getJSONObject(0);
        endpoint.put("address", "127.0.0.1").put("port", httpPort);
        // Any inbounds in the template are discarded.
        root.put("inbounds", new JSONArray().put(new JSONObject()
                .put("tag", "socks")
                .put("listen", "127.0.0.1")
                .put("port", socksPort)
                .put("protocol", "socks")
                .put("settings", new JSONObject().put("auth", "noauth").put("udp", true))));
        boolean filtered = AdFilter.enabled(context);
        DnsFilterConfig.apply(root, filtered);
        // Records the filter state that was actually written, so AppState matches this
        // configuration.
        AppState.appliedFilter = filtered;
        if ("snell_ech".equals(transport)) {
            // snell_ech adds a pq_ech outbound as a chain, using the privacy profile and seed.
            ChainConfig.apply(root, SecureProfiles.outbound(context, "pq_ech"), privacyProfile, privacySeed);
        }
        AppState.log(filtered ? "Фильтр рекламы: AdGuard DNS через VPN" : "Фильтр рекламы выключен");
        CoreLogConfig.apply(root, AppState.prepareCoreLog(context));
        return root.toString();
    }
}
