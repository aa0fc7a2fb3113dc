/*
 * Keeps a second device credential used for sessions routed via NL. login registers a new device
 * id and key with a code via POST /v2/auth/code on the reserve catalog and validates the answer.
 * It then encrypts owner, account, device and token and writes them atomically to a no-backup file
 * named after the session device. ingress reads the file back into a session that uses that device
 * and token with the given node and protocol. forget drops the key and deletes the file, and every
 * read first checks that account and owner match the session.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/** Encrypted credentials of the chain carrier device, stored per session device. */
final class ChainAccount {
    private static AtomicFile file(Context context, ManagedSession source) {
        // UUID.fromString throws for a session device that is not a UUID, so the file name is
        // always "chain-" followed by a canonical UUID.
        return new AtomicFile(new File(context.getNoBackupFilesDir(),
                "chain-" + UUID.fromString(source.device)));
    }

    private static JSONObject credentials(Context context, ManagedSession source)
            throws Exception {
        // Throws if the file is missing or cannot be decrypted; a mismatch means the stored
        // credentials belong to another account or device.
        JSONObject value = new JSONObject(new String(ManagedKeys.decrypt(file(
                context, source).readFully()), StandardCharsets.UTF_8));
        if (!source.account.equals(value.getString("account")) ||
                !source.device.equals(value.getString("owner"))) {
            throw new IOException("VPN session changed");
        }
        return value;
    }

    static boolean available(Context context, ManagedSession source) {
        // Only existence is checked here; contents are verified when credentials are read.
        return CodeVpn.enabled(source) && file(context, source).getBaseFile().exists();
    }

    static ManagedSession ingress(Context context, ManagedSession source,
            String node, String protocol) throws Exception {
        JSONObject value = credentials(context, source);
        // via_nl and nl_reserve are cleared so the carrier session itself is a direct one.
        JSONObject relay = source.json().put("device", value.getString("device"))
                .put("token", value.getString("token"))
                .put("via_nl", false).put("nl_reserve", false)
                .put("node", node).put("protocol", protocol);
        ManagedSession result = new ManagedSession(relay, source.revision);
        result.chainCarrier = true;
        return result;
    }

    private static synchronized void register(Context context, ManagedSession source,
            String code) throws Exception {
        // Static synchronized, so only one registration runs at a time.
        if (!ManagedSession.isCurrent(context, source))
            throw new IOException("VPN session changed");
        AtomicFile file = file(context, source);
        // An existing file is verified, throwing if it belongs elsewhere, and is kept without
        // registering again.
        if (file.getBaseFile().exists()) {
            credentials(context, source);
            return;
        }
        String deviceId = UUID.randomUUID().toString();
        String owner = "ppvpn-session:" + deviceId;
        try {
            JSONObject request = new JSONObject().put("session_id", deviceId)
                    .put("code", code.trim()).put("public_key",
                            ManagedKeys.publicKey(owner));
            JSONObject response = ManagedApi.call(CountryCatalog.reserve(context),
                    "POST", "/v2/auth/code", request, null);
            // Rejects the answer if the session id differs, the token lacks the vpn2_ prefix, the
            // user is another account, or the session changed during the call.
            if (!deviceId.equals(response.getString("session_id")) ||
                    !response.getString("token").startsWith("vpn2_") ||
                    !source.account.equals(response.getJSONObject("user")
                            .getString("id")) ||
                    !ManagedSession.isCurrent(context, source)) {
                throw new IOException("Код не соответствует текущему аккаунту");
            }
            byte[] encrypted = ManagedKeys.encrypt(new JSONObject()
                    .put("owner", source.device).put("account", source.account)
                    .put("device", deviceId).put("token", response.getString("token"))
                    .toString().getBytes(StandardCharsets.UTF_8));
            // Re-check the session under the session lock before writing the file.
            synchronized (ManagedSession.class) {
                if (!ManagedSession.isCurrent(context, source))
                    throw new IOException("VPN session changed");
                // On a failed write, failWrite discards the partial data and leaves any previous
                // base file intact.
                FileOutputStream output = file.startWrite();
                try {
                    output.write(encrypted);
                    file.finishWrite(output);
                } catch (Exception failure) {
                    file.failWrite(output);
                    throw failure;
                }
            }
        } catch (Exception failure) {
            // The key created for owner is forgotten on every failure, so no key outlives a failed
            // registration.
            ManagedKeys.forgetDevice(owner);
            throw failure;
        }
    }

    static void login(Context context, String code, ManagedSession source)
            throws Exception {
        // Only sessions routed via NL get a carrier device.
        if (!source.viaNl) return;
        // Registration failures are ignored unless the session is no longer current.
        try { register(context, source, code); }
        catch (Exception failure) {
            // A failed registration does not stop login for a still-current session; only a
            // session change lets the error through.
            if (!ManagedSession.isCurrent(context, source)) throw failure;
        }
    }

    static void forget(Context context, ManagedSession source) {
        if (source == null || !CodeVpn.enabled(source)) return;
        // The file is deleted in finally, even when the credentials cannot be read or the key
        // cannot be forgotten.
        try { ManagedKeys.forgetDevice("ppvpn-session:" +
                credentials(context, source).getString("device")); }
        catch (Exception ignored) {}
        finally { file(context, source).delete(); }
    }
}
