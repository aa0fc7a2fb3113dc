/*
 * Loads a bundled JSON asset of TLS transport profiles once, validates each against strict rules,
 * and serves copies by mode name. init fills the static profile and name pair under the class lock
 * on first use; a missing asset yields an empty set, while any rejected or malformed profile
 * discards the whole set rather than keeping the valid ones. outbound serves the masque mode from
 * AdditionalProfiles instead, available and selected defer to ManagedProtocols, and select stores
 * the chosen mode in preferences.
 */
package com.alex.lavkavpn;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/** Pinned TLS profiles bundled as an asset. */
final class SecureProfiles {
    /**
     * A non-null value marks loading as done; both fields are assigned together only at the end of
     * init.
     */
    private static JSONObject profiles;
    private static java.util.Set<String> names;

    private static synchronized void init(Context c) {
        // Once set, even to an empty set after a failure, the asset is never read again for the
        // life of the process.
        if (profiles != null) return;
        JSONObject loaded = new JSONObject();
        Set<String> loadedNames = new LinkedHashSet<>();
        try (java.io.InputStream in =
                     c.getAssets().open("secure-profiles.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) out.write(b, 0, n);
            JSONObject source = new JSONObject(
                    new String(out.toByteArray(), StandardCharsets.UTF_8));
            // The whole asset is rejected unless its schema is 1 and its host matches the expected
            // one.
            if (source.getInt("schema") != 1
                    || !"203.0.113.30".equals(source.getString("host")))
                throw new IllegalArgumentException("Несовместимый набор профилей");
            JSONObject sourceProfiles = source.getJSONObject("profiles");
            // Only modes in TransportModes.SECURE are read; modes absent from the asset are
            // skipped, and extra ones in the asset are ignored.
            for (String mode : TransportModes.SECURE) {
                if (!sourceProfiles.has(mode)) continue;
                JSONObject profile = sourceProfiles.getJSONObject(mode);
                JSONObject settings = profile.getJSONObject("settings");
                JSONObject stream = profile.getJSONObject("streamSettings");
                JSONObject tls = stream.getJSONObject("tlsSettings");
                boolean udp = TransportModes.udp(mode);
                // Each profile must match the host and the mode's port, carry the proxy tag, use
                // hysteria for UDP modes and vless otherwise, use TLS 1.3 without allowInsecure,
                // and pin a 64-hex-digit SHA-256 certificate hash.
                if (!"203.0.113.30".equals(settings.getString("address"))
                        || settings.getInt("port") != TransportModes.port(mode)
                        || !"proxy".equals(profile.getString("tag"))
                        || !(udp ? "hysteria" : "vless")
                        .equals(profile.getString("protocol"))
                        || !"tls".equals(stream.getString("security"))
                        || tls.optBoolean("allowInsecure", false)
                        || !"1.3".equals(tls.getString("minVersion"))
                        || !tls.getString("pinnedPeerCertSha256")
                        .matches("[0-9a-fA-F]{64}"))
                    throw new IllegalArgumentException("Неполный защищённый профиль");
                // ECH modes also need a non-empty echConfigList, and pq_ech additionally needs the
                // hybrid key-exchange encryption prefix.
                if (("pq_ech".equals(mode) || "hy_ech".equals(mode))
                        && tls.optString("echConfigList").isEmpty())
                    throw new IllegalArgumentException("Отсутствует ECH");
                if ("pq_ech".equals(mode)
                        && !settings.getString("encryption").startsWith(
                        "mlkem768x25519plus.native.1rtt."))
                    throw new IllegalArgumentException(
                            "Отсутствует гибридный обмен ключами");
                loaded.put(mode, profile);
                loadedNames.add(mode);
            }
        } catch (java.io.FileNotFoundException missing) {
            // No bundled profiles: keep the set empty.
        } catch (Exception rejected) {
            // Any failure, including a missing JSON key, resets both collections so a partial set
            // is never published; only the exception class name is logged.
            loaded = new JSONObject();
            loadedNames.clear();
            AppState.log("Дополнительные профили не загружены: " +
                    rejected.getClass().getSimpleName());
        }
        profiles = loaded;
        names = java.util.Collections.unmodifiableSet(loadedNames);
    }

    static JSONObject outbound(Context c, String mode) throws Exception {
        if ("masque".equals(mode))
            return AdditionalProfiles.profile(c, mode)
                    .getJSONObject("outbound");
        init(c);
        // A mode that was not loaded throws rather than returning null.
        if (!names.contains(mode))
            throw new IllegalArgumentException("Режим не настроен на сервере");
        // Round-trips through a string to hand out a deep copy, so callers can edit the result
        // without touching the cache.
        return new JSONObject(profiles.getJSONObject(mode).toString());
    }

    static java.util.Set<String> available(Context c) { return ManagedProtocols.available(c); }
    static String selected(Context c) { return ManagedProtocols.selected(c); }

    /**
     * Stores the mode without checking it and writes asynchronously through apply().
     */
    static void select(Context c, String mode) {
        c.getSharedPreferences("connection", Context.MODE_PRIVATE)
                .edit().putString("selected_mode", mode).apply();
    }
}
