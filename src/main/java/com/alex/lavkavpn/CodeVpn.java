/*
 * Signs a user in with an access code, gets signed per-node leases, and releases them when the VPN
 * stops. login brackets the flow with CountryEntry.begin/end. A fresh device id and key pair are
 * created per attempt, and the key is kept only for "vpn2_" sessions, which later sign lease
 * challenges. lease records each grant in the active or carrier slot under the class lock. stopped
 * bumps stopCount, so a lease that finishes after a stop is released instead of stored. openHome
 * and takeConnect pass a one-shot connect request to MainActivity through the pending device id.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CodeVpn {
    /**
     * active holds the lease of the main session and carrier that of a chain-carrier session; both
     * are read and written under the CodeVpn.class lock.
     */
    private static Grant active, carrier;
    /**
     * Counts stops; lease compares it before and after its network calls to spot a stop that
     * happened in between.
     */
    private static int stopCount;
    /**
     * Release is best-effort: the POST runs on its own thread and any failure is swallowed.
     */
    private static final class Grant {
        final ManagedSession session; final String leaseId;
        Grant(ManagedSession s, String l) { session = s; leaseId = l; }
        void release(Context c) {
            new Thread(() -> {
                try { ManagedApi.call(c, "POST", "/v2/vpn/release", new JSONObject().put("lease_id", leaseId), session); }
                catch (Exception ignored) {}
            }, "PPVPN-release").start();
        }
    }
    /**
     * "vpn2_" tokens mark sessions that use device keys and leases; a null session counts as not
     * enabled.
     */
    static boolean enabled(ManagedSession s) { return s != null && s.token.startsWith("vpn2_"); }
    private static String alias(String device) { return "ppvpn-session:" + device; }
    /**
     * CountryEntry.end runs whether or not the inner login or ChainAccount.login throws.
     */
    static ManagedSession login(Context c, String code) throws Exception {
        CountryRoute entry = CountryEntry.begin(c);
        ManagedSession s = null;
        try {
            s = login(c, code, entry);
            ChainAccount.login(c, code, s);
        } finally {
            CountryEntry.end();
        }
        return s;
    }

    private static ManagedSession login(Context c, String code, CountryRoute entry) throws Exception {
        // Each attempt gets a new random device id, which also names the key alias. step records
        // the stage reached so the log shows where a failure happened.
        String device = UUID.randomUUID().toString(), step = "auth";
        ManagedSession result;
        try {
            try {
                String trimmedCode = code.trim(), client = "api";
                JSONObject body = new JSONObject()
                        .put("code", trimmedCode).put("client", client).put("vpn_session_version", 2)
                        .put("session_id", device)
                        .put("public_key", ManagedKeys.publicKey(alias(device)));
                JSONObject auth = ManagedApi.call(c, "POST", "/v1/auth/code", body, null);
                ManagedSession current = ManagedSession.get(c);
                // The last node and protocol are reused only when the stored session belongs to
                // the same user id; otherwise they become "" and null.
                String lastNode = current != null && current.account.equals(auth.getJSONObject("user").getString("id"))
                        ? current.node : "";
                String previous = current != null && current.account.equals(auth.getJSONObject("user").getString("id"))
                        ? current.protocol : null;
                String preferred = CountryRoute.initialProtocol(entry, previous);
                // Accounts whose role is not "user" are refused with a 403 Failure.
                if (!"user".equals(auth.getJSONObject("user").getString("role"))) throw new ManagedApi.Failure("customer_account_required", 403);
                String token = auth.getString("token");
                // For vpn2 tokens the server must echo back the session id this attempt sent.
                if (token.startsWith("vpn2_") && !device.equals(auth.getString("session_id"))) {
                    throw new IllegalArgumentException("Invalid session");
                }
                // vless-tls nodes come with the auth response; other protocols are fetched separately.
                JSONArray nodes = ManagedProtocols.validateNodes("vless-tls".equals(preferred)
                        ? auth : ManagedApi.callWithToken(c, "GET", ManagedProtocols.nodesPath(preferred), null, token),
                        preferred);
                CountryEntry.catalog(c, nodes);
                String selectedNode = CountryEntry.choose(nodes, entry, lastNode);
                auth.put("protocol", preferred).put("node", selectedNode);
                // A vpn2 session keeps its device key to sign node leases later.
                if (token.startsWith("vpn2_")) return ManagedSession.login(c, auth);
                // A legacy token must not carry session_id. After login it goes through device
                // enrollment and node selection, and step is updated before each of those calls.
                if (auth.has("session_id")) throw new IllegalArgumentException("Invalid legacy response");
                ManagedSession s = ManagedSession.login(c, auth);
                step = "device";
                s = ManagedAccess.enroll(c, s);
                step = "catalog";
                result = ManagedAccess.selectNode(c, s, selectedNode);
            } catch (Exception e) {
                // The log keeps only the stage, the exception class and any HTTP status, not the
                // message; the exception is then rethrown.
                String message = e instanceof ManagedApi.Failure
                        ? " http=" + ((ManagedApi.Failure) e).status : "";
                Log.w("PPVPN-Login", "step=" + step + " error="
                        + e.getClass().getSimpleName() + message);
                throw e;
            }
        } catch (Throwable e) {
            // Any failure deletes the freshly created device key before propagating.
            ManagedKeys.forgetDevice(alias(device));
            throw e;
        }
        // A legacy login that succeeds also drops the device key; only the vpn2 return above keeps
        // it.
        ManagedKeys.forgetDevice(alias(device));
        return result;
    }
    /**
     * The protocol defaults to "vless-tls"; device and node are written only for vpn2 tokens.
     */
    static void loginFields(JSONObject o, JSONObject auth) throws Exception {
        o.put("via_nl", CountryEntry.savingRelay());
        o.put("nl_reserve", CountryEntry.savingReserve(null));
        o.put("protocol", auth.optString("protocol", "vless-tls"));
        String token = auth.getString("token");
        if (token.startsWith("vpn2_")) o.put("device", auth.getString("session_id")).put("node", auth.getString("node"));
    }
    static String limitError() { return I18n.t("Уже подключены шесть устройств. Отключите VPN на одном из них и повторите."); }

    /**
     * Returns "" when there is no entitlement or the limit is zero or less; for a limit of 6 it
     * formats the count into the message.
     */
    static String limitText(JSONObject auth) {
        JSONObject entitlement = auth.optJSONObject("entitlement");
        int limit = entitlement == null ? 0 : entitlement.optInt("connection_limit");
        return limit <= 0 ? "" : I18n.format("До {0} одновременных подключений VPN", limit);
    }
    /**
     * Acts only on vpn2 sessions, and errors while deleting the key are ignored.
     */
    static void forget(ManagedSession s) { if (enabled(s)) try { ManagedKeys.forgetDevice(alias(s.device)); } catch (Exception ignored) {} }
    /**
     * Device id of the session whose home screen was just opened; takeConnect consumes it once.
     */
    private static String pending;
    static void openHome(Activity a, ManagedSession s) {
        a.runOnUiThread(() -> {
            // Skips the hand-off if the activity is going away or the session has been replaced
            // meanwhile.
            if (a.isFinishing() || a.isDestroyed() || !ManagedSession.isCurrent(a, s)) return;
            pending = s.device;
            a.startActivity(new Intent().setClassName(a, "com.alex.lavkavpn.MainActivity").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            a.finish();
        });
    }
    /**
     * pending is cleared on every call. It returns true only when it matches the current session's
     * device and the app is not active, busy or already wanting the service.
     */
    static boolean takeConnect(Context c) { String p = pending; pending = null; ManagedSession s = ManagedSession.get(c); return p != null && s != null && p.equals(s.device) && !AppState.active && !AppState.busy && !AppState.serviceWanted; }
    /**
     * Increments the generation first, then releases the carrier and the main lease and clears
     * both slots.
     */
    static synchronized void stopped(Context c) {
        stopCount++;
        if (carrier != null) { carrier.release(c); carrier = null; }
        if (active != null) active.release(c.getApplicationContext());
        active = null;
    }
    static JSONObject lease(Context c, ManagedSession s, String node) throws Exception {
        // Snapshot of the stop generation, checked again once the lease arrives.
        int generation; synchronized (CodeVpn.class) { generation = stopCount; }
        // UUID.fromString rejects a malformed node id with IllegalArgumentException before any
        // request is made.
        String nodePath = "/v2/nodes/" + UUID.fromString(node);
        JSONObject ch = ManagedApi.call(c, "POST", nodePath + "/challenge", null, s);
        String payload = ch.getString("payload");
        // The payload is size-checked before parsing, then its claims must match this challenge
        // id, account, device session and node. The session must also still be current.
        if (payload.length() > 4096) throw new IllegalArgumentException("Oversized challenge");
        JSONObject claims = new JSONObject(payload);
        String challengeId = ch.getString("id");
        if (!"ppvpn-session-lease-v2".equals(claims.getString("scope"))
                || !challengeId.equals(claims.getString("id"))
                || !s.account.equals(claims.getString("account"))
                || !s.device.equals(claims.getString("session"))
                || !node.equals(claims.getString("node"))
                || !ManagedSession.isCurrent(c, s)) {
            throw new IllegalArgumentException("Invalid VPN challenge");
        }
        JSONObject proof = new JSONObject().put("proof_id", challengeId)
                .put("signature", ManagedKeys.sign(alias(s.device), payload));
        JSONObject v = ManagedApi.call(c, "POST", nodePath + "/lease", proof, s);
        Grant grant = new Grant(s, v.getString("lease_id"));
        synchronized (CodeVpn.class) {
            boolean carrierGrant = s.chainCarrier;
            // If a stop happened or the session changed during the requests, the new lease is
            // released at once and the call fails instead of storing a stale grant.
            if (generation != stopCount || !ManagedSession.isCurrent(c, s)) { grant.release(c.getApplicationContext()); throw new IllegalStateException("Connection changed"); }
            // chainCarrier decides which slot receives the grant.
            if (carrierGrant) carrier = grant; else active = grant;
        }
        return v;
    }
}
