/*
 * Wraps the managed account's server calls (nodes, profile, device enrollment, code redemption,
 * device removal, logout) and turns a lease response into a checked Lease. acquire resolves the
 * node id and, unless CodeVpn handles leasing, obtains a signed device proof first. It then
 * verifies the response and re-checks that the session is still current before building the Lease.
 * A Lease records its transport, endpoint, optional relay and a LeaseWindow; its valid and
 * accessValid checks depend on the current session and clock, so they must be re-run rather than
 * cached. Node selection runs while holding the ManagedSession class lock.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

final class ManagedAccess {
    /**
     * Parsed lease for one node; relayHost and relayPort stay null and 0 when the profile has no
     * relay object.
     */
    static final class Lease {
        final ManagedSession session;
        final String node;
        final ManagedTransport transport;
        final LeaseExits exits;
        final String host, serverName, id, device;
        final int generation, port;
        String relayHost;
        int relayPort;
        LeaseWindow window;
        Lease carrier;

        /**
         * Missing JSON keys throw from org.json, and failed checks throw IllegalArgumentException,
         * so a Lease exists only if every field passed. requested and received are elapsedRealtime
         * readings taken around the lease request.
         */
        Lease(ManagedSession session, String node, JSONObject value,
              long requested, long received) throws Exception {
            this.session = session;
            this.node = node;
            JSONObject profile = value.getJSONObject("profile");
            transport = ManagedTransport.parse(profile);
            // The lease must use the session's protocol, so a response cannot switch the transport
            // type.
            if (!session.protocol.equals(transport.protocol)) {
                throw new IllegalArgumentException("Unsupported managed transport");
            }
            host = profile.getString("host");
            exits = LeaseExits.read(node, host, value);
            serverName = profile.getString("server_name");
            // Round-tripping through UUID rejects a malformed id and normalises case, e.g. an
            // upper-case id is stored in lower case.
            id = UUID.fromString(profile.getString("id")).toString();
            device = value.getString("device_id");
            generation = value.getInt("generation");
            JSONObject relay = profile.optJSONObject("relay");
            if (relay != null) {
                String candidate = relay.getString("host");
                int relayPort;
                // The port is only read once the host has passed the IPv4 check
                if (!candidate.matches("^[0-9]{1,3}(\\.[0-9]{1,3}){3}$")
                        || (relayPort = relay.getInt("port")) < 1024 || relayPort > 65535
                        || candidate.equals(host)) {
                    throw new IllegalArgumentException("Invalid relay");
                }
                relayHost = candidate;
                this.relayPort = relayPort;
            }
            port = profile.getInt("port");
            // The host may contain only hex digits, colons and dots and be 3 to 45 characters
            // long, so IPv4 and IPv6 literals pass but names with letters beyond f do not. The
            // generation must be at least 1, and the device id must match this session's device.
            if (!host.matches("[0-9a-fA-F:.]{3,45}") || port < 1024
                    || port > 65535 || generation < 1
                    || !session.device.equals(device)) {
                throw new IllegalArgumentException("Invalid managed profile");
            }
            // Combines the server's issued and expiry times with the local clock readings taken
            // around the request.
            window = new LeaseWindow(value.getLong("issued_at"), value.getLong("expires_at"), requested, received);
        }

        /**
         * Requires both a network match through GermanChain and continued access.
         */
        boolean valid(Context context) {
            return GermanChain.networkMatches(this, context)
                    && accessValid(context);
        }

        /**
         * Every endpoint field, the relay and the generation must match, so a reissued lease with
         * a higher generation counts as a different transport.
         */
        boolean sameTransport(Lease other) {
            return GermanChain.sameCarrier(this, other)
                    && other != null && exits.same(other.exits)
                    && transport.same(other.transport)
                    && node.equals(other.node) && id.equals(other.id)
                    && host.equals(other.host) && port == other.port
                    && serverName.equals(other.serverName)
                    && Objects.equals(relayHost, other.relayHost)
                    && relayPort == other.relayPort
                    && generation == other.generation;
        }

        /**
         * elapsedRealtime is monotonic, so changing the wall clock does not extend or shorten the
         * window.
         */
        boolean accessValid(Context context) {
            return ManagedSession.isCurrent(context, session)
                    && window.valid(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions escape without a throws clause.
     */
    @SneakyThrows
    static JSONArray nodes(Context context, ManagedSession session) {
        return ManagedProtocols.nodes(context, session);
    }

    static JSONObject me(Context context, ManagedSession session)
            throws Exception {
        return ManagedApi.call(context, "GET", "/v1/me", null, session);
    }

    /**
     * Requests a server challenge, checks that its payload is bound to this account, purpose,
     * challenge id and key, then signs the payload. The returned proof_id and signature become the
     * body of the enroll or lease request.
     */
    private static JSONObject proof(Context context, ManagedSession session,
                                    String purpose) throws Exception {
        // Stops before any network call when the session was replaced.
        if (!ManagedSession.isCurrent(context, session)) {
            throw new ManagedApi.Failure("session_changed", 401);
        }
        String key = ManagedKeys.publicKey(session.account);
        String label = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        if (label.length() > 80) label = label.substring(0, 80);
        JSONObject request = new JSONObject().put("public_key", key)
                .put("label", label).put("purpose", purpose);
        if ("lease".equals(purpose)) request.put("device_id", session.device);
        JSONObject challenge = ManagedApi.call(context, "POST", "/v1/devices/challenge", request, session);
        String payload = challenge.getString("payload");
        // Caps the payload size before parsing it as JSON.
        if (payload.length() > 4096) {
            throw new IllegalArgumentException("Oversized challenge");
        }
        JSONObject proof = new JSONObject(payload);
        // The key must be Base64; its SHA-256 digest is compared as lowercase hex. Masking with
        // 0xff turns a byte of -1 into "ff" rather than a sign-extended value.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                Base64.getDecoder().decode(key));
        StringBuilder expected = new StringBuilder();
        for (byte value : digest) expected.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // Because && binds tighter than ||, the device comparison applies only when the purpose is
        // "lease".
        if (!"lavka-device-proof-v1".equals(proof.getString("scope"))
                || !session.account.equals(proof.getString("account"))
                || !purpose.equals(proof.getString("purpose"))
                || !challenge.getString("id").equals(proof.getString("id"))
                || !expected.toString().equals(proof.getString("key"))
                || "lease".equals(purpose)
                && !session.device.equals(proof.getString("device"))) {
            throw new IllegalArgumentException("Challenge binding rejected");
        }
        return new JSONObject().put("proof_id", challenge.getString("id"))
                .put("signature", ManagedKeys.sign(session.account, payload));
    }

    /**
     * The device id returned by the server is normalised through UUID and stored on the session.
     */
    static ManagedSession enroll(Context context, ManagedSession session)
            throws Exception {
        JSONObject response = ManagedApi.call(context, "POST", "/v1/devices",
                proof(context, session, "enroll"), session);
        return ManagedSession.device(context, session,
                UUID.fromString(response.getString("id")).toString());
    }

    /**
     * Validates the id format and the country selection, then takes the locked path.
     */
    static ManagedSession selectNode(Context context, ManagedSession session,
                                     String id) throws Exception {
        id = UUID.fromString(id).toString();
        CountryEntry.validateSelection(context, session, id);
        return selectListedNode(context, session, id);
    }

    @SneakyThrows
    static ManagedSession selectListedNode(
            Context context, ManagedSession session, String id) {
        synchronized (ManagedSession.class) {
            if (!ManagedSession.isCurrent(context, session)) {
                throw new ManagedApi.Failure("session_changed", 401);
            }
            // Returns the unchanged session only when the node is already selected, neither
            // nlReserve nor viaNl is set, and RomaniaEntry reports the same selection.
            if (id.equals(session.node)
                    && !session.nlReserve && !session.viaNl
                    && RomaniaEntry.sameSelection(context, id)) {
                return session;
            }
            // Stores the node, records the selection and notifies the service. When the service is
            // wanted, it also sends a RECONNECT intent so the new node takes effect.
            ManagedSession updated = ManagedSession.node(context, session,
                    id);
            CountryEntry.rememberSelection(context, id);
            LavkaVpnService.accountChanged();
            if (AppState.serviceWanted) {
                context.startForegroundService(new Intent(context,
                        LavkaVpnService.class)
                        .setAction("com.alex.lavkavpn.RECONNECT"));
            }
            return updated;
        }
    }

    static Lease acquire(Context context, ManagedSession session,
                         String requested) throws Exception {
        context = CountryCatalog.directControl(context, session);
        if (session == null) {
            throw new ManagedApi.Failure("authentication_required", 401);
        }
        if (session.device.isEmpty()) {
            throw new ManagedApi.Failure("device_required", 400);
        }
        // Fallback order is the explicit argument, then the session's node, then the first listed
        // node. An empty node list fails with 503.
        if (requested == null) requested = session.node;
        if (requested.isEmpty()) {
            JSONArray nodes = nodes(context, session);
            if (nodes.length() == 0) {
                throw new ManagedApi.Failure("node_unavailable", 503);
            }
            requested = nodes.getJSONObject(0).getString("id");
        }
        requested = UUID.fromString(requested).toString();
        long before;
        JSONObject response;
        // before is taken after the proof exchange, so only the lease request itself is counted in
        // the window's timing.
        if (CodeVpn.enabled(session)) {
            before = SystemClock.elapsedRealtime();
            response = CodeVpn.lease(context, session, requested);
        } else {
            JSONObject leaseProof = proof(context, session, "lease");
            before = SystemClock.elapsedRealtime();
            response = ManagedApi.call(context, "POST",
                    "/v1/nodes/" + requested + "/lease",
                    leaseProof, session);
        }
        // The session is checked again after verification so that a lease obtained for a session
        // replaced meanwhile is discarded.
        ManagedProtocols.verifyLease(session, response);
        if (!ManagedSession.isCurrent(context, session)) {
            throw new ManagedApi.Failure("session_changed", 401);
        }
        return new Lease(session, requested, response, before, SystemClock.elapsedRealtime());
    }

    static JSONObject redeem(Context context, ManagedSession session,
                             String code) throws Exception {
        // Surrounding whitespace is removed from the code before it is sent.
        return ManagedApi.call(context, "POST", "/v1/codes/redeem",
                new JSONObject().put("code", code.trim()), session);
    }

    static void removeDevice(Context context, ManagedSession session,
                             String id) throws Exception {
        // Parsing the id as a UUID rejects malformed input before it is placed in the path. The
        // local device is cleared only when the removed id equals this session's device.
        ManagedApi.call(context, "DELETE", "/v1/devices/" + UUID.fromString(id), null, session);
        if (id.equals(session.device)) ManagedSession.device(context, session, "");
    }

    static void logout(Context context, ManagedSession session)
            throws Exception {
        // The local session is cleared even when the logout call throws.
        try {
            ManagedApi.call(context, "POST", "/v1/auth/logout", null, session);
        } finally {
            ManagedSession.clearIfCurrent(context, session);
        }
    }

    @SneakyThrows
    static ManagedSession login(Context context, String code, String ignored) {
        return CodeVpn.login(context, code);
    }

}
