/*
 * Keeps the signed-in account as an immutable snapshot persisted in an encrypted file, with a
 * process-wide cache guarded by the class lock. get loads and decrypts the file once; each
 * successful save or clear advances a revision counter. Callers pass the snapshot they started
 * from, and device, node, protocol and clearIfCurrent act only if its revision is still current.
 * Each change rebuilds JSON from that snapshot, seals it with ManagedKeys.encrypt, writes it
 * atomically, and only then replaces the cache.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ManagedSession {
    final String account;
    final String token;
    final String login;
    final String label;
    final String protocol;
    final String device;
    final String node;
    final boolean nlReserve;
    final boolean viaNl;
    /**
     * Transient flags are not part of json(), so a saved and reloaded session always has them
     * false.
     */
    transient boolean chainCarrier;
    // Set on the Hysteria substitute built by reserveHysteria.
    transient boolean lteFallback;
    /**
     * Kept only in memory and never written to the file; isCurrent compares snapshots by this
     * value alone.
     */
    final long revision;

    /**
     * getString throws if account, token, login or label is missing; device and node default to
     * empty. The account must be non-empty and the token 20 to 4096 characters long.
     */
    ManagedSession(JSONObject value, long revision) throws Exception {
        nlReserve = value.optBoolean("nl_reserve");
        viaNl = value.optBoolean("via_nl");
        account = value.getString("account");
        token = value.getString("token");
        login = value.getString("login");
        label = value.getString("label");
        protocol = ManagedProtocols.sessionProtocol(value);
        device = value.optString("device", "");
        node = value.optString("node", "");
        if (account.isEmpty() || token.length() < 20 || token.length() > 4096) {
            throw new IllegalArgumentException("Invalid account session");
        }
        this.revision = revision;
    }

    JSONObject json() throws Exception {
        JSONObject value = new JSONObject();
        value.put("nl_reserve", nlReserve);
        value.put("via_nl", viaNl);
        value.put("account", account)
                .put("token", token)
                .put("login", login)
                .put("label", label)
                .put("device", device)
                .put("node", node);
        return value.put("protocol", protocol);
    }

    private static AtomicFile file(Context context) {
        // The no-backup directory keeps the sealed session out of automatic backups, which could
        // not be opened anyway once the keystore key is gone.
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "ppvpn-account.bin"));
    }

    private static ManagedSession current;
    private static boolean loaded;
    /**
     * Only ever increases: a first load yields revision 1, and each save or clear adds one.
     */
    private static long nextRevision;

    synchronized static ManagedSession get(Context context) {
        if (!loaded) {
            // Set before reading, so a missing, oversized or undecryptable file is tried once; the
            // session then stays null until a save.
            loaded = true;
            try (FileInputStream input = file(context).openRead()) {
                byte[] encrypted = ManagedApi.readLimited(input, 64 * 1024);
                byte[] plain = ManagedKeys.decrypt(encrypted);
                current = new ManagedSession(new JSONObject(
                        new String(plain, StandardCharsets.UTF_8)), ++nextRevision);
            } catch (Exception ignored) {
                current = null;
            }
        }
        return current;
    }

    synchronized static boolean isCurrent(Context context, ManagedSession expected) {
        ManagedSession session = get(context);
        // Only the revision is compared, so a copy from reserveHysteria, which keeps its source's
        // revision, also counts as current.
        return session != null && expected != null
                && session.revision == expected.revision;
    }

    synchronized static ManagedSession peek() {
        return current;
    }

    /**
     * Callers hold the class lock. Example: with the counter at 4 the new snapshot gets revision
     * 5, but the counter and cache change only after the write succeeds, so a failure leaves both
     * as they were.
     */
    private static void save(Context context, JSONObject value) throws Exception {
        // Build and encrypt first: every account, device, or node transition
        // creates a new authority revision even when its JSON is identical.
        ManagedSession session = new ManagedSession(value, nextRevision + 1);
        byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = ManagedKeys.encrypt(plain);
        AtomicFile atomic = file(context);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(encrypted);
            atomic.finishWrite(output);
        } catch (Exception failure) {
            // failWrite discards the partial new file, leaving the previous contents in place.
            if (output != null) atomic.failWrite(output);
            throw failure;
        }
        current = session;
        ++nextRevision;
        loaded = true;
    }

    synchronized static ManagedSession login(Context context, JSONObject response)
            throws Exception {
        // Only accounts with the "user" role may sign in here.
        JSONObject user = response.getJSONObject("user");
        if (!"user".equals(user.getString("role"))) {
            throw new ManagedApi.Failure("customer_account_required", 403);
        }
        JSONObject saved = new JSONObject()
                .put("account", user.getString("id"))
                .put("login", user.getString("login"))
                .put("label", user.getString("label"));
        // The token is set after loginFields, so the token from the response is the one that is
        // saved.
        CodeVpn.loginFields(saved, response);
        saved.put("token", response.getString("token"));
        save(context, saved);
        return current;
    }

    synchronized static ManagedSession device(Context context, ManagedSession expected,
                                              String publicId) throws Exception {
        // Rejects with 401 if another change or a sign-out happened since the caller read its
        // snapshot.
        if (!isCurrent(context, expected)) throw new ManagedApi.Failure("session_changed", 401);
        save(context, expected.json().put("device", publicId));
        return current;
    }

    synchronized static ManagedSession node(Context context, ManagedSession expected,
                                            String publicNode) throws Exception {
        if (!isCurrent(context, expected)) throw new ManagedApi.Failure("session_changed", 401);
        boolean reserve = CountryEntry.savingReserve(null);
        JSONObject next = expected.json();
        // Reserve and relay flags are recomputed from CountryEntry at each node change rather than
        // copied from the old snapshot.
        next.put("nl_reserve", reserve);
        next.put("via_nl", CountryEntry.savingRelay());
        save(context, next.put("node", publicNode));
        return current;
    }

    static ManagedSession protocol(Context context, ManagedSession expected,
                                   String accountProtocol, String publicNode)
            throws Exception {
        // Normalize both values before taking the lock.
        String admitted = ManagedTransport.protocol(accountProtocol);
        String node = ManagedTransport.uuid(publicNode);
        synchronized (ManagedSession.class) {
            // isCurrent takes the same class lock again, which Java allows because the lock is
            // reentrant.
            if (!isCurrent(context, expected)) {
                throw new ManagedApi.Failure("session_changed", 401);
            }
            boolean reserve = CountryEntry.savingReserve(expected);
            JSONObject next = expected.json();
            next.put("nl_reserve", reserve);
            next.put("via_nl", CountryEntry.savingRelay());
            next.put("node", node);
            save(context, next.put("protocol", admitted));
            return current;
        }
    }

    synchronized static void clear(Context context) {
        // Both forget calls receive the session before current is nulled below, so they run first.
        ChainAccount.forget(context, current);
        file(context).delete();
        CodeVpn.forget(current);
        current = null;
        loaded = true;
        // Advancing the counter means the next login's revision differs from any snapshot issued
        // before the sign-out.
        ++nextRevision;
    }

    synchronized static void clearIfCurrent(Context context, ManagedSession expected) {
        if (isCurrent(context, expected)) clear(context);
    }

    /**
     * Builds an unsaved copy bound to the given node and the Hysteria protocol; keeping the same
     * revision lets it pass isCurrent as long as its source does.
     */
    ManagedSession reserveHysteria(String line) {
        try {
            JSONObject lte = json();
            lte.put("node", line);
            lte.put("protocol", ManagedTransport.HYSTERIA);
            // Without via_nl the copy reads it as false; the relay stays reserved.
            lte.remove("via_nl");
            lte.put("nl_reserve", true);
            ManagedSession fallback = new ManagedSession(
                    lte, revision);
            fallback.lteFallback = true;
            return fallback;
        } catch (Exception failure) {
            // JSONException is checked, so it is rethrown through sneakyThrow to keep this method
            // free of a throws clause.
            throw sneakyThrow(failure);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable failure) throws T {
        // T is inferred as RuntimeException at the call site, so the cast is unchecked and the
        // original exception is thrown unchanged.
        throw (T) failure;
    }
}
