/*
 * Decides whether an external protocol can run on this device and turns a lease or transport into
 * the JSON profile handed to its native engine. supported looks for an executable core and runner
 * in the app's native library directory, and for naiveproxy also requires the core's SHA-256 to
 * match one of two fixed digests, cached per file identity. profile(Context, Lease) checks the
 * lease, builds TrustTunnel profiles itself from platform trust, and passes every other protocol
 * to the five-argument profile, which validates the identity and emits a per-protocol engine
 * description. The three-argument overload is for callers without an endpoint and rejects
 * naiveproxy.
 */
package com.alex.lavkavpn;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

final class ManagedNativeProfile {
    /**
     * Compared against the lowercase hex digest built in naiveCapability.
     */
    private static final String NAIVE_CORE_SHA256 =
            "e042357c2ba98e0edf3241471594d281d4809847e64538d0c70461e9987eaa43";
    /**
     * File identity of the last core hashed and its result; both fields are written together only
     * inside synchronized naiveCapability.
     */
    private static String checkedNaiveCore = "";
    private static boolean checkedNaiveCapability;

    /**
     * The seven protocols run by a native engine; supported, check and legacyMode all reject
     * anything outside this set.
     */
    static boolean isExternal(String protocol) {
        return "tuic".equals(protocol)
                || "anytls".equals(protocol)
                || "shadowtls3".equals(protocol)
                || "mieru".equals(protocol)
                || "naiveproxy".equals(protocol)
                || "snell6".equals(protocol)
                || "trusttunnel".equals(protocol);
    }

    static boolean supported(Context context) {
        // Shortcut that asks about tuic, so it reports whether libsingbox.so and the runner are
        // present and executable.
        return supported(context, "tuic");
    }

    static boolean supported(Context context, String protocol) {
        if (!isExternal(protocol)) return false;
        if (context == null || context.getApplicationInfo() == null) return false;
        String nativeDir = context.getApplicationInfo().nativeLibraryDir;
        if (nativeDir == null) return false;
        // mieru and trusttunnel have their own cores; the other five share libsingbox.so, so
        // anytls, for example, resolves to libsingbox.so.
        String coreName = "mieru".equals(protocol) ? "libmieru.so"
                : "trusttunnel".equals(protocol)
                        ? "libtrusttunnel.so"
                        : "libsingbox.so";
        File core = new File(nativeDir, coreName);
        File runner = new File(nativeDir, "libengine_runner.so");
        if (!core.isFile() || !core.canExecute()
                || !runner.isFile() || !runner.canExecute()) {
            return false;
        }
        // Only naiveproxy adds a content check; the other protocols pass once both files are
        // present and executable.
        return !"naiveproxy".equals(protocol) || naiveCapability(core);
    }

    /**
     * The identity changes whenever path, size or modification time changes, which forces a
     * re-hash, for example after the library is replaced by a build of another size.
     */
    private static synchronized boolean naiveCapability(File core) {
        String identity = core.getAbsolutePath() + "|" + core.length()
                + "|" + core.lastModified();
        if (identity.equals(checkedNaiveCore)) return checkedNaiveCapability;
        boolean matched = false;
        try (FileInputStream input = new FileInputStream(core)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            // Reads in 64 KiB chunks so the whole library never sits in memory at once.
            for (int count; (count = input.read(buffer)) != -1;) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // High nibble first, then low, giving lowercase hex in the same form as the
                // constants.
                hex.append(Character.forDigit((value >> 4) & 0x0f, 16));
                hex.append(Character.forDigit(value & 0x0f, 16));
            }
            String value = hex.toString();
            matched = NAIVE_CORE_SHA256.equals(value)
                    || "c17dcca38c53557659e95b325f7051ccf52edcb942cd9c4abf1471615c03d1ae"
                            .equals(value);
        } catch (Exception ignored) {
            // An unreadable or unknown core counts as unsupported.
        }
        // The result is cached even when false or when reading failed, so an unsuitable core is
        // not read again until its identity changes.
        checkedNaiveCore = identity;
        checkedNaiveCapability = matched;
        return matched;
    }

    /**
     * Gives the engine mode name for a transport; tuic, anytls and mieru keep their names, the
     * others are shortened, e.g. shadowtls3 becomes "shadowtls". profile uses the result as the
     * outbound type for tuic and anytls.
     */
    static String legacyMode(ManagedTransport transport) {
        if (transport == null) {
            throw new IllegalArgumentException("Missing managed native transport");
        }
        if ("tuic".equals(transport.protocol)) return "tuic";
        if ("anytls".equals(transport.protocol)) return "anytls";
        if ("shadowtls3".equals(transport.protocol)) return "shadowtls";
        if ("mieru".equals(transport.protocol)) return "mieru";
        if ("naiveproxy".equals(transport.protocol)) return "naive";
        if ("snell6".equals(transport.protocol)) return "snell";
        if ("trusttunnel".equals(transport.protocol)) return "trust";
        throw new IllegalArgumentException(
                "Unsupported managed native transport");
    }

    /**
     * Throws unless the lease is present, valid for this context, carries an external transport,
     * and that transport's engine is available; the TrustTunnel path calls it twice.
     */
    static void check(Context context, ManagedAccess.Lease lease) throws Exception {
        if (lease == null || !lease.valid(context) || lease.transport == null
                || !isExternal(lease.transport.protocol)) {
            throw new IllegalStateException("Managed native lease is no longer current");
        }
        if (!supported(context, lease.transport.protocol)) {
            throw new IllegalStateException("Native transport unavailable on this device");
        }
    }

    static JSONObject profile(Context context, ManagedAccess.Lease lease) throws Exception {
        check(context, lease);
        // TrustTunnel is handled here because the five-argument overload rejects it: its profile
        // needs the platform PEM loaded below.
        if ("trusttunnel".equals(lease.transport.protocol)) {
            // Validate the lease fields with the strict parser before loading platform trust.
            ManagedTransport.parse(new JSONObject()
                    .put("protocol", "trusttunnel")
                    .put("host", GermanEntry.peerHost(lease))
                    .put("port", lease.port)
                    .put("server_name", lease.serverName)
                    .put("id", lease.id)
                    .put("password", lease.transport.password)
                    .put("upstream_protocol", "http2"));
            String certificate = ManagedTrustAnchors.platformPem();
            // Re-check the lease, since it may have changed while trust was loading.
            check(context, lease);
            // Unlike the other engines, no server address or port goes into this profile; the
            // hostname is the lease's TLS server name and the username its id.
            return new JSONObject()
                    .put("engine", "trusttunnel")
                    .put("hostname", lease.serverName)
                    .put("username", lease.id)
                    .put("password", lease.transport.password)
                    .put("certificate", certificate);
        }
        // Other protocols get the peer host and port from the lease, which only the naiveproxy
        // branch reads.
        return profile(lease.transport, lease.id, lease.serverName,
                GermanEntry.peerHost(lease), lease.port);
    }

    static JSONObject profile(ManagedTransport transport, String id, String serverName)
            throws Exception {
        // Naive needs the lease's real endpoint, so it cannot use this overload.
        if (transport != null && "naiveproxy".equals(transport.protocol)) {
            throw new IllegalArgumentException(
                    "Naive requires the current lease endpoint");
        }
        // Passes a null server and port 0, which only the naiveproxy branch would read, and that
        // branch is blocked above.
        return profile(transport, id, serverName, null, 0);
    }

    static JSONObject profile(ManagedTransport transport, String id, String serverName,
            String server, int port) throws Exception {
        // legacyMode runs first, so a null transport or an unknown protocol fails before any of
        // its fields are read.
        String mode = legacyMode(transport);
        ManagedTransport.uuid(id);
        if ("trusttunnel".equals(transport.protocol)) {
            throw new IllegalArgumentException(
                    "TrustTunnel requires current platform trust");
        }
        if ("mieru".equals(transport.protocol)) {
            // Mieru requires the server name to be exactly empty; null or any text is rejected,
            // and its profile carries no TLS section.
            if (serverName == null || !serverName.isEmpty()) {
                throw new IllegalArgumentException("Invalid native Mieru identity");
            }
            return new JSONObject()
                    .put("engine", "mieru")
                    .put("username", id)
                    .put("password", transport.password);
        }
        if ("snell6".equals(transport.protocol)) {
            // Snell v6 carries two secrets, nativeTransportKey as psk and password as userkey, and
            // returns before the TLS identity check, so it needs no server name.
            JSONObject outbound = new JSONObject()
                    .put("type", "snell")
                    .put("server", "127.0.0.1")
                    .put("server_port", 1)
                    .put("version", 6)
                    .put("mode", "default")
                    .put("psk", transport.nativeTransportKey)
                    .put("userkey", transport.password)
                    .put("reuse", false)
                    .put("tcp_multi_path", false);
            return new JSONObject()
                    .put("engine", "sing-box")
                    .put("outbound", outbound);
        }
        // Every remaining protocol (naiveproxy, tuic, anytls, shadowtls3) uses TLS and therefore
        // needs a non-empty server name.
        if (serverName == null || serverName.isEmpty()) {
            throw new IllegalArgumentException("Missing native TLS identity");
        }
        if ("naiveproxy".equals(transport.protocol)) {
            // As in the TrustTunnel branch, the endpoint and credentials go through the strict
            // parser and the parsed result is discarded.
            ManagedTransport.parse(new JSONObject()
                    .put("protocol", transport.protocol)
                    .put("host", server)
                    .put("port", port)
                    .put("server_name", serverName)
                    .put("id", id)
                    .put("password", transport.password));
            // Naive runs over TCP only: QUIC is off and UDP is carried inside TCP with version 2
            // of that scheme.
            JSONObject outbound = new JSONObject()
                    .put("type", "naive")
                    .put("server", server)
                    .put("server_port", port)
                    .put("username", id)
                    .put("password", transport.password)
                    .put("quic", false)
                    .put("udp_over_tcp", new JSONObject()
                            .put("enabled", true)
                            .put("version", 2))
                    .put("tls", new JSONObject()
                            .put("enabled", true)
                            .put("server_name", serverName));
            return new JSONObject()
                    .put("engine", "sing-box")
                    .put("outbound", outbound);
        }
        // Shared by tuic, anytls and ShadowTLS: certificate checks stay on and both bounds pin TLS
        // 1.3.
        JSONObject tls = new JSONObject()
                .put("enabled", true)
                .put("server_name", serverName)
                .put("insecure", false)
                .put("min_version", "1.3")
                .put("max_version", "1.3");
        JSONObject outbound = new JSONObject()
                .put("type", mode)
                .put("server", "127.0.0.1")
                .put("server_port", 1)
                .put("tcp_multi_path", false);
        JSONObject root = new JSONObject().put("engine", "sing-box");
        if ("tuic".equals(transport.protocol)) {
            // tuic also adds the h3 ALPN to the shared TLS object; the object is used only in this
            // branch, so the change reaches no other protocol.
            outbound.put("uuid", id)
                    .put("password", transport.password)
                    .put("congestion_control", "bbr")
                    .put("udp_relay_mode", "native")
                    .put("zero_rtt_handshake", false)
                    .put("tls", tls.put("alpn", new JSONArray().put("h3")));
        } else if ("anytls".equals(transport.protocol)) {
            outbound.put("password", transport.password).put("tls", tls);
        } else {
            // ShadowTLS v3: the inner Shadowsocks method and password sit at the profile root.
            outbound.put("version", 3).put("password", transport.password).put("tls", tls);
            // The root password is nativePayloadPassword, separate from the outbound's
            // transport.password.
            root.put("method", transport.method)
                    .put("password", transport.nativePayloadPassword);
        }
        return root.put("outbound", outbound);
    }
}
