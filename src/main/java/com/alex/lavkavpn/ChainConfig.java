package com.alex.lavkavpn;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChainConfig {
    /**
     * CARRIER tags both the sing-box SOCKS outbound and the Xray SOCKS inbound; OUTER and BLOCK
     * tag the Xray outbounds that carrier traffic is routed to.
     */
    static final String OUTER = "snell-ech-outer", CARRIER = "snell-ech-carrier", BLOCK = "snell-ech-block";

        /**
         * Every failed check throws the same generic message, so a caller cannot tell which
         * condition failed.
         */
        private static void require(boolean value) {
        if (!value) throw new IllegalArgumentException("Связка Snell + ECH не настроена безопасно");
    }

        /**
         * Accepts 1 to 65535; 0 and negative values are rejected.
         */
        private static void port(int value) { require(value > 0 && value <= 65535); }

        static String nativeConfig(JSONObject config, int localPort, int carrierPort) throws Exception {
        port(localPort);
        port(carrierPort);
        require(localPort != carrierPort);
        JSONObject outbound = config.getJSONObject("outbound");
        // Accepts only a sing-box Snell version 6 outbound in default mode aimed at the fixed
        // server and the Snell port from TransportModes.
        require("sing-box".equals(config.getString("engine"))
                && "snell".equals(outbound.getString("type"))
                && outbound.getInt("version") == 6
                && "default".equals(outbound.getString("mode"))
                && "203.0.113.10".equals(outbound.getString("server"))
                && outbound.getInt("server_port") == TransportModes.port("snell"));
        // outbounds[0] of the generated config is treated as the Snell outbound, and its server
        // and port are set again to the validated values.
        JSONObject native_ = new JSONObject(AdditionalProfiles.config(config, "snell", localPort, carrierPort));
        native_.getJSONArray("outbounds").getJSONObject(0)
                .put("server", "203.0.113.10")
                .put("server_port", TransportModes.port("snell"))
                // Snell traffic leaves through the local SOCKS carrier.
                .put("detour", CARRIER);
        // This SOCKS5 outbound reaches the Xray inbound that apply opens on the same carrierPort.
        native_.getJSONArray("outbounds").put(new JSONObject()
                .put("type", "socks")
                .put("tag", CARRIER)
                .put("server", "127.0.0.1")
                .put("server_port", carrierPort)
                .put("version", "5"));
        return native_.toString();
    }

        /**
         * Changes xray in place. outer is deep-copied through a toString round trip, so the
         * caller's outer object keeps its original address and port.
         */
        static void apply(JSONObject xray, JSONObject outer, int localPort, int carrierPort) throws Exception {
        port(localPort);
        port(carrierPort);
        require(localPort != carrierPort);
        JSONObject out = new JSONObject(outer.toString());
        JSONObject settings = out.getJSONObject("settings");
        JSONObject stream = out.getJSONObject("streamSettings");
        JSONObject tls = stream.getJSONObject("tlsSettings");
        // The outer leg must be VLESS over XHTTP with TLS 1.3 and no insecure flag. It also needs
        // a non-empty ECH list, a 64-hex-digit pinned certificate hash, the fixed server on the
        // pq_ech port, and encryption with the mlkem768x25519plus prefix.
        require("vless".equals(out.getString("protocol"))
                && "xhttp".equals(stream.getString("network"))
                && "tls".equals(stream.getString("security"))
                && "1.3".equals(tls.getString("minVersion"))
                && !tls.optBoolean("allowInsecure", false)
                && !tls.getString("echConfigList").isEmpty()
                && tls.getString("pinnedPeerCertSha256").matches("[0-9a-fA-F]{64}")
                && "203.0.113.10".equals(settings.getString("address"))
                && settings.getInt("port") == TransportModes.port("pq_ech")
                && settings.getString("encryption").startsWith("mlkem768x25519plus.native.1rtt."));

        JSONArray inbounds = xray.getJSONArray("inbounds");
        JSONArray outbounds = xray.getJSONArray("outbounds");
        // No existing inbound may already use carrierPort.
        for (int i = 0; i < inbounds.length(); i++) {
            require(inbounds.getJSONObject(i).getInt("port") != carrierPort);
        }
        // The first outbound must be SOCKS, and its first server must not point at carrierPort, so
        // the default SOCKS path never targets the new carrier listener.
        require("socks".equals(outbounds.getJSONObject(0).getString("protocol")));
        JSONArray servers = outbounds.getJSONObject(0).getJSONObject("settings").getJSONArray("servers");
        require(servers.getJSONObject(0).getInt("port") != carrierPort);

        out.put("tag", OUTER);
        settings.put("address", "127.0.0.1").put("port", localPort);
        // Both outbounds are appended, so outbounds[0] stays first.
        outbounds.put(out).put(new JSONObject().put("tag", BLOCK).put("protocol", "blackhole"));
        // The carrier inbound needs no auth and relays no UDP.
        inbounds.put(new JSONObject()
                .put("tag", CARRIER)
                .put("listen", "127.0.0.1")
                .put("port", carrierPort)
                .put("protocol", "socks")
                .put("settings", new JSONObject().put("auth", "noauth").put("udp", false)));

        // Xray uses the first matching rule. The first rule sends carrier TCP bound for the server
        // IP and Snell port to OUTER; the second sends any other carrier traffic to BLOCK.
        JSONArray rules = new JSONArray()
                .put(new JSONObject().put("type", "field")
                        .put("inboundTag", new JSONArray().put(CARRIER))
                        .put("network", "tcp")
                        .put("ip", new JSONArray().put("203.0.113.10/32"))
                        .put("port", String.valueOf(TransportModes.port("snell")))
                        .put("outboundTag", OUTER))
                .put(new JSONObject().put("type", "field")
                        .put("inboundTag", new JSONArray().put(CARRIER))
                        .put("outboundTag", BLOCK));
        JSONArray old = xray.getJSONObject("routing").getJSONArray("rules");
        // Existing rules are copied after the new ones, so they cannot catch carrier traffic
        // first.
        for (int i = 0; i < old.length(); i++) rules.put(old.getJSONObject(i));
        xray.getJSONObject("routing").put("rules", rules);
    }
}
