/*
 * Loads an optional JSON asset of extra transport profiles once per process, checks each one
 * against strict per-mode rules, and turns a chosen profile into the configuration text that a
 * local helper engine runs with. init fills the two static fields together under the class lock,
 * and available and profile both call it first, so either may be the first call. profile hands out
 * a deep copy, and config reads that copy to build JSON or key-value text. That text points the
 * engine at a loopback server port and opens a SOCKS listener on a local port. Any failure while
 * loading leaves no extra mode available rather than a partial set.
 */
package com.alex.lavkavpn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdditionalProfiles {
    /**
     * Accepted profiles keyed by mode name. The field stays null until init has run, and init
     * tests that null to run only once.
     */
    private static JSONObject profiles;
    /**
     * Read-only set of accepted mode names, in TransportModes.ADDITIONAL order. It is assigned
     * right after profiles and is only read once init returns.
     */
    private static Set<String> names;

    /**
     * Synchronized, so concurrent first calls load the asset only once and later calls return at
     * the null check. A missing asset is not an error and leaves both fields empty. Any other
     * exception discards everything loaded so far, so one bad profile disables every extra mode.
     * Only the exception's class name is logged, never the asset content.
     */
    private static synchronized void init(Context context) {
        if (profiles != null) return;
        JSONObject loaded = new JSONObject();
        Set<String> availableNames = new LinkedHashSet<>();
        try (InputStream input = context.getAssets().open("additional-profiles.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int read;
            while ((read = input.read(bytes)) != -1) {
                // Reads in 4096-byte chunks and rejects the asset once it would pass 131072 bytes.
                // The check runs before the write, so the buffer never grows past the cap.
                if (buffer.size() + read > 131072)
                    throw new IllegalArgumentException("Набор профилей слишком большой");
                buffer.write(bytes, 0, read);
            }
            JSONObject root = new JSONObject(new String(
                    buffer.toByteArray(), StandardCharsets.UTF_8));
            // The asset must declare schema 1 and the same fixed server host that the validators
            // check, or it is rejected as a whole.
            if (root.getInt("schema") != 1 || !"203.0.113.10".equals(root.getString("host")))
                throw new IllegalArgumentException("Несовместимый набор профилей");
            JSONObject source = root.getJSONObject("profiles");
            // Iterates the known mode list rather than the JSON keys. Unknown entries in the asset
            // are ignored, a listed mode absent from the asset is skipped, and names keep that
            // list's order.
            for (String name : TransportModes.ADDITIONAL) {
                if (!source.has(name)) continue;
                JSONObject profile = source.getJSONObject(name);
                // validate throws on any mismatch. The exception reaches the catch below and voids
                // the entire set.
                validate(name, profile);
                loaded.put(name, profile);
                availableNames.add(name);
            }
        } catch (FileNotFoundException ignored) {
        } catch (Exception e) {
            loaded = new JSONObject();
            availableNames.clear();
            AppState.log("Новые режимы не загружены: " + e.getClass().getSimpleName());
        }
        // Both fields are assigned even after a failure, so a rejected asset is not read again on
        // later calls.
        profiles = loaded;
        names = Collections.unmodifiableSet(availableNames);
    }

    /**
     * Turns a failed check into an IllegalArgumentException, so every rule violation in validate
     * and config surfaces as the same exception type.
     */
    private static void require(boolean value) {
        if (!value) throw new IllegalArgumentException("Неполный защищённый профиль");
    }

    /**
     * The top-level port check applies to every mode, and a name with no branch gets only that
     * check. Each branch then demands the exact engine, the expected endpoint fields and non-empty
     * credentials. A missing or wrongly typed key makes the org.json getter throw, so an absent
     * field fails just like a wrong value. optBoolean lets an absent insecure flag count as false.
     */
    private static void validate(String name, JSONObject profile) throws Exception {
        require(profile.getInt("port") == TransportModes.port(name));
        if ("masque".equals(name)) {
            require("xray".equals(profile.getString("engine")));
            JSONObject outbound = profile.getJSONObject("outbound");
            JSONObject settings = outbound.getJSONObject("settings");
            JSONObject stream = outbound.getJSONObject("streamSettings");
            JSONObject tls = stream.getJSONObject("tlsSettings");
            require("masque".equals(outbound.getString("protocol"))
                    && "proxy".equals(outbound.getString("tag")));
            require("203.0.113.10".equals(settings.getString("address"))
                    && settings.getInt("port") == TransportModes.port(name));
            require("masque".equals(stream.getString("network"))
                    && "tls".equals(stream.getString("security")));
            require(!tls.optBoolean("allowInsecure")
                    && "1.3".equals(tls.getString("minVersion")));
            // The pinned digest must be exactly 64 hex digits in either case, the length of a
            // SHA-256 hash written in hex.
            require(tls.getString("pinnedPeerCertSha256").matches("[0-9a-fA-F]{64}"));
            require(!stream.getJSONObject("masqueSettings").getString("pass").isEmpty());
        } else if ("naive".equals(name) || "tuic".equals(name)) {
            require("sing-box".equals(profile.getString("engine")));
            JSONObject outbound = profile.getJSONObject("outbound");
            JSONObject tls = outbound.getJSONObject("tls");
            require(name.equals(outbound.getString("type"))
                    && "203.0.113.10".equals(outbound.getString("server")));
            require(outbound.getInt("server_port") == TransportModes.port(name));
            // enabled must be present and true. insecure may be absent, but it must not be true.
            require(tls.getBoolean("enabled") && !tls.optBoolean("insecure")
                    && !outbound.getString("password").isEmpty());
            if ("tuic".equals(name)) {
                require("1.3".equals(tls.getString("min_version"))
                        && tls.getString("certificate").contains("BEGIN CERTIFICATE"));
                require(!outbound.optBoolean("zero_rtt_handshake"));
            } else require("203.0.113.10".equals(tls.getString("server_name")));
        } else if ("anytls".equals(name) || "shadowtls".equals(name)) {
            require("sing-box".equals(profile.getString("engine")));
            JSONObject outbound = profile.getJSONObject("outbound");
            JSONObject tls = outbound.getJSONObject("tls");
            require(name.equals(outbound.getString("type"))
                    && "203.0.113.10".equals(outbound.getString("server")));
            require(outbound.getInt("server_port") == TransportModes.port(name));
            require(tls.getBoolean("enabled") && !tls.optBoolean("insecure")
                    && "1.3".equals(tls.getString("min_version")));
            // The server name may be any non-empty value. The password needs at least 32
            // characters.
            require(!tls.getString("server_name").isEmpty()
                    && outbound.getString("password").length() >= 32);
            if ("anytls".equals(name)) {
                require(tls.getString("certificate").contains("BEGIN CERTIFICATE"));
                require(outbound.getString("client_metadata").isEmpty());
            } else {
                // The outer layer must be version 3. The inner layer's method and password sit at
                // the top level of the profile, and that key must decode to exactly 16 bytes.
                // Malformed Base64 makes the decoder throw, which fails the load the same way.
                require(outbound.getInt("version") == 3);
                require("2022-blake3-aes-128-gcm".equals(profile.getString("method")));
                require(Base64.getDecoder().decode(profile.getString("password")).length == 16);
            }
        } else if ("snell".equals(name)) {
            require("sing-box".equals(profile.getString("engine")));
            JSONObject outbound = profile.getJSONObject("outbound");
            require("snell".equals(outbound.getString("type"))
                    && outbound.getInt("version") == 6);
            require("203.0.113.10".equals(outbound.getString("server"))
                    && outbound.getInt("server_port") == TransportModes.port(name));
            // The pre-shared key length must fall between 32 and 255 characters, inclusive.
            require("default".equals(outbound.getString("mode"))
                    && outbound.getString("psk").length() >= 32
                    && outbound.getString("psk").length() <= 255);
        } else if ("sudoku".equals(name)) {
            require("sudoku".equals(profile.getString("engine")));
            require("203.0.113.10".equals(profile.getString("server"))
                    && "TCP".equals(profile.getString("transport")));
            require("chacha20-poly1305".equals(profile.getString("aead"))
                    && profile.getString("key").matches("[0-9a-f]{128}"));
        } else if ("mieru".equals(name)) {
            require("mieru".equals(profile.getString("engine")));
            require("203.0.113.10".equals(profile.getString("server"))
                    && "TCP".equals(profile.getString("transport")));
            require(!profile.getString("username").isEmpty()
                    && profile.getString("password").length() >= 32);
        } else if ("trust".equals(name)) {
            require("trusttunnel".equals(profile.getString("engine")));
            require(profile.getString("certificate").contains("BEGIN CERTIFICATE"));
            require(!profile.getString("hostname").isEmpty()
                    && !profile.getString("password").isEmpty());
        } else if ("awg".equals(name)) {
            require("wireproxy".equals(profile.getString("engine")));
            // Each of the three keys must decode from standard Base64 to 32 bytes. A bad encoding
            // throws from the decoder and also fails the load.
            for (String key : new String[]{"private_key", "public_key", "preshared_key"})
                require(Base64.getDecoder().decode(profile.getString(key)).length == 32);
            // Only one fixed tunnel address is accepted.
            require("10.77.0.2/32".equals(profile.getString("address")));
            JSONObject parameters = profile.getJSONObject("parameters");
            require(Base64.getDecoder().decode(parameters.getString("HeaderProtectionKey")).length == 32);
            require("on".equals(parameters.getString("RandomTrailers")));
        }
    }

    /**
     * Returns the same read-only set on every call. The set is empty when the asset is missing or
     * was rejected.
     */
    static Set<String> available(Context context) {
        init(context);
        return names;
    }

    /**
     * Rejects any name that did not load. Reserializing makes a deep copy, so callers may change
     * the result without touching the cached profile.
     */
    static JSONObject profile(Context context, String name) throws Exception {
        init(context);
        if (!names.contains(name)) throw new IllegalArgumentException("Режим не настроен на сервере");
        return new JSONObject(profiles.getJSONObject(name).toString());
    }

    /**
     * Builds an outbound tagged proxy that forwards to a SOCKS server on loopback at the given
     * port. It does not read the profile cache.
     */
    static JSONObject socksOutbound(int port) throws Exception {
        return new JSONObject().put("tag", "proxy").put("protocol", "socks")
                .put("settings", new JSONObject().put("servers", new JSONArray()
                        .put(new JSONObject().put("address", "127.0.0.1").put("port", port))));
    }

    /**
     * Picks the output format by mode name. Each custom-engine mode returns its own text, the five
     * listed remaining modes share one JSON layout, and any other name throws. Profile keys are
     * read with throwing getters, so a missing key aborts the build. snell_ech is passed to
     * ChainConfig.nativeConfig unchanged.
     */
    static String config(JSONObject p, String name, int localPort, int serverPort) throws Exception {
        if ("snell_ech".equals(name)) return ChainConfig.nativeConfig(p, localPort, serverPort);
        // The key is copied from the profile. The cipher is written as a literal that matches the
        // one validate requires.
        if ("sudoku".equals(name)) return new JSONObject()
                .put("mode", "client").put("transport", "tcp").put("local_port", localPort)
                .put("server_address", "127.0.0.1:" + serverPort).put("key", p.getString("key"))
                .put("aead", "chacha20-poly1305").put("ascii", "prefer_entropy")
                .put("padding_min", 5).put("padding_max", 15)
                .put("enable_pure_downlink", true).put("multiplex", "off")
                .put("httpmask", new JSONObject().put("disable", true))
                .put("rule_urls", new JSONArray().put("global"))
                .put("external_controller", "").toString();
        // The single profile's name doubles as the active profile, so both strings must stay
        // equal.
        if ("mieru".equals(name)) return new JSONObject()
                .put("profiles", new JSONArray().put(new JSONObject().put("profileName", "lavka")
                        .put("user", new JSONObject()
                                .put("name", p.getString("username"))
                                .put("password", p.getString("password")))
                        .put("servers", new JSONArray().put(new JSONObject()
                                .put("ipAddress", "127.0.0.1")
                                .put("portBindings", new JSONArray().put(new JSONObject()
                                        .put("port", serverPort).put("protocol", "TCP")))))
                        .put("handshakeMode", "HANDSHAKE_STANDARD")
                        .put("multiplexing", new JSONObject()
                                .put("level", "MULTIPLEXING_LOW"))))
                .put("activeProfile", "lavka").put("rpcPort", 0)
                .put("socks5Port", localPort).put("socks5ListenLAN", false)
                .put("loggingLevel", "FATAL")
                .put("advancedSettings", new JSONObject()
                        .put("noCheckUpdate", true)).toString();
        // Profile values pass through q, so quotes, backslashes and line breaks are escaped inside
        // the quoted strings. validate does not check username, so a profile without it fails here
        // instead.
        if ("trust".equals(name)) return "loglevel = \"warn\"\n"
                + "vpn_mode = \"general\"\n"
                + "killswitch_enabled = true\n"
                + "post_quantum_group_enabled = true\n"
                + "exclusions = []\n"
                + "exclusions_preresolve_enabled = false\n"
                + "[endpoint]\n"
                + "hostname = " + q(p.getString("hostname")) + "\n"
                + "addresses = [\"127.0.0.1:" + serverPort + "\"]\n"
                + "has_ipv6 = false\n"
                + "username = " + q(p.getString("username")) + "\n"
                + "password = " + q(p.getString("password")) + "\n"
                + "skip_verification = false\n"
                + "certificate = " + q(p.getString("certificate")) + "\n"
                + "upstream_protocol = \"http2\"\n"
                + "anti_dpi = false\n"
                + "dns_upstreams = [\"tcp://1.1.1.1:53\"]\n"
                + "[listener.socks]\n"
                + "address = \"127.0.0.1:" + localPort + "\"\n";
        if ("awg".equals(name)) {
            StringBuilder w = new StringBuilder("[Interface]\n");
            w.append("PrivateKey = ").append(p.getString("private_key"));
            w.append("\nAddress = ").append(p.getString("address"));
            w.append("\nDNS = 1.1.1.1\nMTU = 1280\n");
            JSONObject values = p.getJSONObject("parameters");
            // Every key must be present, or getString throws. The keys are written in this fixed
            // order.
            for (String key : new String[]{"Jc", "Jmin", "Jmax", "S1", "S2", "S3", "S4",
                    "H1", "H2", "H3", "H4", "HeaderProtectionKey",
                    "ContentPaddingAddition", "RekeyAfterTime", "RekeyTimeout",
                    "RejectAfterTime", "KeepaliveTimeout", "MaxHandshakeAttempts",
                    "RandomTrailers", "DisableCookies"}) {
                String value = values.getString(key);
                // Values are written unquoted, so a line break would start a new key or section.
                // Any value containing one is rejected.
                require(!value.contains("\n") && !value.contains("\r"));
                w.append(key).append(" = ").append(value).append('\n');
            }
            w.append("\n[Peer]\nPublicKey = ").append(p.getString("public_key"));
            w.append("\nPresharedKey = ").append(p.getString("preshared_key"));
            w.append("\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:").append(serverPort);
            w.append("\nPersistentKeepalive = 22-30\n\n[Socks5]\nBindAddress = 127.0.0.1:")
                    .append(localPort).append('\n');
            return w.toString();
        }
        // Only these five names reach the shared layout. Anything else is refused, including a
        // mode that loaded but has no branch above.
        if (!"naive".equals(name) && !"tuic".equals(name) && !"anytls".equals(name)
                && !"shadowtls".equals(name) && !"snell".equals(name))
            throw new IllegalArgumentException("Неизвестный движок");
        // Copies the outbound by reserializing, so the edits below never change p.
        JSONObject outbound = new JSONObject(p.getJSONObject("outbound").toString());
        outbound.put("tag", "proxy");
        JSONArray outbounds = new JSONArray().put(outbound);
        // naive keeps its stored server and port and is chained through a second SOCKS outbound at
        // loopback serverPort via detour. The other modes have their server and port rewritten to
        // loopback instead.
        if ("naive".equals(name)) {
            outbound.put("detour", "protected-server");
            outbounds.put(new JSONObject().put("type", "socks").put("tag", "protected-server")
                    .put("server", "127.0.0.1").put("server_port", serverPort)
                    .put("version", "5"));
        } else {
            outbound.put("server", "127.0.0.1").put("server_port", serverPort);
            // Here the stored outbound becomes the lower layer, renamed shadow-layer. A new
            // shadowsocks outbound takes the proxy tag and detours through it, so traffic routed
            // to proxy passes through both layers.
            if ("shadowtls".equals(name)) {
                outbound.put("tag", "shadow-layer");
                outbounds.put(new JSONObject()
                        .put("type", "shadowsocks").put("tag", "proxy")
                        .put("server", "127.0.0.1").put("server_port", serverPort)
                        .put("method", p.getString("method"))
                        .put("password", p.getString("password"))
                        .put("detour", "shadow-layer")
                        .put("udp_over_tcp", new JSONObject()
                                .put("enabled", true).put("version", 2)));
            }
        }
        // Logging is off, and every connection from the loopback SOCKS inbound is routed to
        // whichever outbound carries the proxy tag.
        return new JSONObject().put("log", new JSONObject().put("disabled", true))
                .put("inbounds", new JSONArray().put(new JSONObject().put("type", "socks")
                        .put("tag", "local").put("listen", "127.0.0.1")
                        .put("listen_port", localPort)))
                .put("outbounds", outbounds)
                .put("route", new JSONObject().put("final", "proxy")).toString();
    }

    // Quoted string literal using JSON escaping, with "\/" turned back into "/".
    private static String q(String value) {
        // Quote and backslash escaping means a value cannot end the quoted string early.
        return JSONObject.quote(value).replace("\\/", "/");
    }
}
