// Stands in for the PPVPN control server: https://control.example/control/... (the API the app's
// ManagedApi calls, see shared notes CONTROL-API.md section 1) and https://health.example/control/
// healthz, HTTPS on 127.0.0.2:443. Everything is computed from the requests and kept in memory for
// the life of the process: accounts, sessions, devices, challenges (signatures checked against the
// key the client sent), leases (standin.Leases), redeemed codes, wheel rounds, purchases.
//
// Demo accounts, by access code (the only place they are defined):
//   DEMO-USER-2025     user "demo": vpn2 sessions, access for 30 days, weekly wheel on
//   DEMO-LEGACY-2025   user "legacy": legacy token + device enrolment (device list, limit 3)
//   DEMO-EXPIRED-2025  user "expired": signs in, but access has ended (leases: subscription_required)
//   DEMO-DELETE-2025   user "deleteme": vpn2, for deleting the account (gone for the process after)
//   DEMO-ADMIN-2025    role "admin": the app refuses it with customer_account_required
// Redeemable codes, each once per process: GIFT-7-DAYS (+7 days), GIFT-30-DAYS (+30 days).
// Google Play: purchase tokens that start with "paid-" (what a test hands the billing stand-in as
// BillingClient.testPurchaseToken) verify as an ACTIVE subscription of the account that sends them
// first; any other token is purchase_not_found.
// Refused credentials and tokens are answered 403, never 401: the app treats both alike (ManagedApi
// accessDenied), but this host's HttpURLConnection (the JDK's, not Android's) drops the body of a
// 401 answer to a POST sent in fixed-length streaming mode, so the app would never see the code.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

final class Control implements HttpHandler {
    static final String[] PROTOCOLS = {
        "vless-tls", "vless-reality", "trojan-tls", "vmess-tls", "shadowsocks-2022", "hysteria2",
        "vless-xhttp-tls", "hysteria2-salamander", "wireguard", "vless-xhttp-reality",
        "vless-xhttp-ech-mlkem", "hysteria2-gecko", "hysteria2-ech", "tuic", "anytls", "shadowtls3",
        "mieru", "naiveproxy", "snell6", "trusttunnel", "masque"};
    static final long DAY = 86_400, TTL = 300;
    static final String NL = "203.0.113.10", DE = "203.0.113.20", NL_RESERVE = "203.0.113.30";
    static final String SNI = "service.example", PRODUCT = "ppvpn_monthly";

    static final class Failure extends Exception {
        final int status; final String code;
        Failure(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    static final class Account {
        final String id, code, role, login, label;
        final boolean vpn2, wheel;
        Long trialUntil, paidUntil; Boolean paidVerified;
        long bonusUntil;
        final List<String> playStates = new ArrayList<>();
        final int deviceLimit, connectionLimit;
        final Map<String, Device> devices = new LinkedHashMap<>();
        int wheelRound = 1; String wheelLast = ""; long wheelNextAt;

        Account(String code, String role, String login, boolean vpn2, boolean wheel, int deviceLimit,
                long bonusUntil, Long trialUntil) {
            this.id = UUID.nameUUIDFromBytes(("ppvpn-account:" + login).getBytes(StandardCharsets.UTF_8)).toString();
            this.code = code; this.role = role; this.login = login; this.label = "PPVPN · " + login;
            this.vpn2 = vpn2; this.wheel = wheel; this.deviceLimit = deviceLimit; this.connectionLimit = 6;
            this.bonusUntil = bonusUntil; this.trialUntil = trialUntil;
        }

        long accessUntil() {
            return Math.max(bonusUntil, Math.max(trialUntil == null ? 0 : trialUntil, paidUntil == null ? 0 : paidUntil));
        }
    }

    static final class Device { final String id, label, key; boolean active = true;
        Device(String id, String label, String key) { this.id = id; this.label = label; this.key = key; } }

    static final class Session {
        final String token, device; final Account account; final PublicKey key; final boolean chain;
        Session(String token, Account account, String device, PublicKey key, boolean chain) {
            this.token = token; this.account = account; this.device = device; this.key = key; this.chain = chain;
        }
    }

    static final class Challenge {
        final String id, payload, token, device, node; final PublicKey key; final String purpose, label;
        final long expires;
        Challenge(String id, String payload, String token, String purpose, PublicKey key, String label,
                String device, String node) {
            this.id = id; this.payload = payload; this.token = token; this.purpose = purpose; this.key = key;
            this.label = label; this.device = device; this.node = node; this.expires = now() + 120;
        }
    }

    static final class Node { final String id, protocol, region, label;
        Node(String protocol, String region, String label) {
            this.protocol = protocol; this.region = region; this.label = label;
            this.id = UUID.nameUUIDFromBytes(("ppvpn-node:" + protocol + ":" + region).getBytes(StandardCharsets.UTF_8)).toString();
        } }

    /** A device's credentials on a node, kept across renewals until released or lapsed. */
    static final class Profile { final JSONObject json; final int generation; final Account account; final String device;
        Profile(JSONObject json, int generation, Account account, String device) {
            this.json = json; this.generation = generation; this.account = account; this.device = device; } }

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Account> byCode = new HashMap<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, Challenge> challenges = new HashMap<>();
    private static final Map<String, Node> nodes = new LinkedHashMap<>();
    private static final Map<String, Profile> profiles = new HashMap<>(); // device/node -> profile
    private static final Map<String, String> leaseProfiles = new HashMap<>(); // lease id -> profile id
    private static final Map<String, Integer> gifts = new HashMap<>();
    private static final Map<String, String> purchases = new HashMap<>(); // token -> account id
    private static final Map<String, Long> purchaseExpiry = new HashMap<>();

    static void start(SSLContext tls) throws IOException {
        long now = now();
        for (Account a : new Account[] {
                new Account("DEMO-USER-2025", "user", "demo", true, true, 3, now + 30 * DAY, null),
                new Account("DEMO-LEGACY-2025", "user", "legacy", false, false, 3, now + 30 * DAY, null),
                new Account("DEMO-EXPIRED-2025", "user", "expired", true, false, 3, now - DAY, now - 8 * DAY),
                new Account("DEMO-DELETE-2025", "user", "deleteme", true, false, 3, now + 30 * DAY, null),
                new Account("DEMO-ADMIN-2025", "admin", "admin", false, false, 3, now + 30 * DAY, null)}) {
            byCode.put(a.code, a);
        }
        gifts.put("GIFT-7-DAYS", 7);
        gifts.put("GIFT-30-DAYS", 30);
        for (String p : PROTOCOLS) {
            for (Node n : new Node[] {new Node(p, "NL", "Нидерланды · Амстердам"), new Node(p, "DE", "Германия · Франкфурт")}) {
                nodes.put(n.id, n);
            }
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new Control());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    @Override public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
            JSONObject body = body(ex, method);
            if ("health.example".equals(host)) {
                if (!"GET".equals(method) || !"/control/healthz".equals(path)) throw new Failure(404, "not_found");
                out = new JSONObject();
            } else if ("control.example".equals(host) && path.startsWith("/control/")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                synchronized (Control.class) {
                    out = route(method, path.substring("/control".length()), ex.getRequestURI().getRawQuery(), body,
                            auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
                }
            } else {
                throw new Failure(404, "not_found");
            }
        } catch (Failure f) {
            status = f.status;
            out = new JSONObject(Map.of("error", f.code));
        } catch (Exception e) {
            status = 400;
            out = new JSONObject(Map.of("error", "invalid_request"));
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(bytes); }
    }

    /** GET has no body; every other call carries a JSON object of at most 16384 bytes. */
    private static JSONObject body(HttpExchange ex, String method) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buffer.write(chunk, 0, n);
                if (buffer.size() > 16384) throw new Failure(413, "request_too_large");
            }
        }
        if ("GET".equals(method)) return new JSONObject();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("application/json")) throw new Failure(415, "invalid_request");
        return new JSONObject(buffer.toString(StandardCharsets.UTF_8));
    }

    private static JSONObject route(String method, String path, String query, JSONObject in, String token)
            throws Exception {
        String[] part = path.substring(1).split("/");
        String call = method + " " + path;
        if (call.equals("POST /v1/auth/code")) return login(in);
        if (call.equals("POST /v2/auth/code")) return chainLogin(in);
        Session s = session(token);
        Account a = s.account;
        if (call.equals("GET /v1/nodes")) return nodeList(query);
        if (call.equals("GET /v1/me")) return me(a);
        if (call.equals("POST /v1/devices/challenge")) return deviceChallenge(s, in);
        if (call.equals("POST /v1/devices")) return enroll(s, in);
        if (method.equals("DELETE") && part.length == 3 && path.startsWith("/v1/devices/")) return removeDevice(a, part[2]);
        if (method.equals("POST") && part.length == 4 && part[0].equals("v1") && part[1].equals("nodes") && part[3].equals("lease")) {
            Challenge c = proof(s, in, "lease");
            return lease(s, c.device, node(part[2]));
        }
        if (method.equals("POST") && part.length == 4 && part[0].equals("v2") && part[1].equals("nodes")) {
            Node node = node(part[2]);
            if (!s.token.startsWith("vpn2_")) throw new Failure(403, "session_changed");
            if (part[3].equals("challenge")) {
                String id = UUID.randomUUID().toString();
                String payload = new JSONObject().put("scope", "ppvpn-session-lease-v2").put("id", id)
                        .put("account", a.id).put("session", s.device).put("node", node.id).toString();
                challenges.put(id, new Challenge(id, payload, s.token, "session", s.key, "", s.device, node.id));
                return new JSONObject().put("id", id).put("payload", payload);
            }
            if (part[3].equals("lease")) {
                Challenge c = proof(s, in, "session");
                if (!node.id.equals(c.node)) throw new Failure(403, "invalid_proof");
                return lease(s, s.device, node);
            }
        }
        if (call.equals("POST /v2/vpn/release")) return release(s, in.getString("lease_id"));
        if (call.equals("POST /v1/codes/redeem")) return redeem(a, in.getString("code"));
        if (call.equals("POST /v1/auth/logout")) { end(s); return new JSONObject(); }
        if (call.equals("DELETE /v1/account")) return deleteAccount(a, in.optString("code"));
        if (path.equals("/v1/wheel") && (method.equals("GET") || method.equals("POST"))) {
            return wheel(a, method.equals("POST") ? in.getInt("round") : 0);
        }
        if (call.equals("GET /v1/billing/google/config")) {
            return new JSONObject().put("package_name", "com.alex.lavkavpn").put("configured", true)
                    .put("product_id", PRODUCT).put("obfuscated_account_id", hex(sha256("ppvpn-play:" + a.id)));
        }
        if (call.equals("POST /v1/billing/google/verify")) return verifyPurchase(a, in.getString("purchase_token"));
        throw new Failure(404, "not_found");
    }

    private static Session session(String token) throws Exception {
        if (token == null) throw new Failure(403, "authentication_required");
        Session s = sessions.get(token);
        if (s == null) throw new Failure(403, "invalid_token");
        return s;
    }

    private static Account account(String code) throws Exception {
        Account a = code == null ? null : byCode.get(code);
        if (a == null) throw new Failure(403, "invalid_credentials");
        return a;
    }

    private static JSONObject user(Account a) throws Exception {
        return new JSONObject().put("id", a.id).put("role", a.role).put("login", a.login).put("label", a.label);
    }

    private static JSONObject login(JSONObject in) throws Exception {
        Account a = account(in.optString("code", null));
        if (!"api".equals(in.optString("client"))) throw new Failure(400, "invalid_request");
        JSONObject out = new JSONObject().put("user", user(a)).put("entitlement", entitlement(a));
        if (a.vpn2 && in.optInt("vpn_session_version") == 2) {
            String sessionId = uuid(in.getString("session_id"));
            PublicKey key = p256(in.getString("public_key"));
            String token = "vpn2_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32));
            a.devices.put(sessionId, new Device(sessionId, "Android · сессия", in.getString("public_key")));
            sessions.put(token, new Session(token, a, sessionId, key, false));
            JSONArray tls = new JSONArray();
            for (Node n : nodes.values()) if (n.protocol.equals("vless-tls")) tls.put(json(n));
            return out.put("token", token).put("session_id", sessionId).put("nodes", tls);
        }
        String token = "ppk1_" + hex(bytes(24));
        sessions.put(token, new Session(token, a, "", null, false));
        return out.put("token", token);
    }

    /** The chain carrier device's own vpn2 session for the account the code belongs to. */
    private static JSONObject chainLogin(JSONObject in) throws Exception {
        Account a = account(in.optString("code", null));
        if (!a.vpn2 || !"user".equals(a.role)) throw new Failure(403, "customer_account_required");
        String sessionId = uuid(in.getString("session_id"));
        PublicKey key = p256(in.getString("public_key"));
        String token = "vpn2_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32));
        a.devices.put(sessionId, new Device(sessionId, "Android · цепочка", in.getString("public_key")));
        sessions.put(token, new Session(token, a, sessionId, key, true));
        return new JSONObject().put("user", user(a)).put("token", token).put("session_id", sessionId);
    }

    private static JSONObject json(Node n) throws Exception {
        return new JSONObject().put("id", n.id).put("label", n.label).put("protocol", n.protocol).put("region", n.region);
    }

    private static JSONObject nodeList(String query) throws Exception {
        // The query is not parsed as form fields. It must be exactly "protocol=" plus a name,
        // taken raw without percent-decoding. So "protocol=tuic&x=1" looks for the protocol
        // "tuic&x=1", finds no node and gives 400, where a standard query parser would read tuic.
        // A query with no "protocol=" at its start looks for the empty name and also gives 400; no
        // query at all lists vless-tls.
        String protocol = query == null ? "vless-tls" : query.startsWith("protocol=") ? query.substring(9) : "";
        JSONArray list = new JSONArray();
        for (Node n : nodes.values()) if (n.protocol.equals(protocol)) list.put(json(n));
        if (list.length() == 0) throw new Failure(400, "invalid_request");
        return new JSONObject().put("nodes", list);
    }

    private static Node node(String id) throws Exception {
        Node n = nodes.get(id);
        if (n == null) throw new Failure(404, "node_unavailable");
        return n;
    }

    private static JSONObject entitlement(Account a) throws Exception {
        return new JSONObject().put("active", a.accessUntil() > now()).put("expires_at", a.accessUntil())
                .put("device_limit", a.deviceLimit).put("connection_limit", a.connectionLimit);
    }

    private static JSONObject me(Account a) throws Exception {
        long now = now();
        JSONArray devices = new JSONArray();
        for (Device d : a.devices.values()) {
            devices.put(new JSONObject().put("id", d.id).put("label", d.label).put("active", d.active ? 1 : 0));
        }
        String trial = a.trialUntil == null ? "not_issued" : a.trialUntil > now ? "active" : "expired";
        boolean paid = a.paidUntil != null && a.paidUntil > now;
        JSONObject status = new JSONObject().put("as_of", now)
                .put("trial", new JSONObject().put("state", trial).put("expires_at", nullable(a.trialUntil))
                        .put("eligible", JSONObject.NULL))
                .put("subscription", new JSONObject().put("active", paid).put("access_expires_at", nullable(a.paidUntil))
                        .put("paid_verified", nullable(a.paidVerified)).put("states", new JSONArray(a.playStates)))
                .put("referral", new JSONObject().put("active", false).put("expires_at", JSONObject.NULL)
                        .put("earned_days", 0).put("revoked_days", 0).put("pending_count", 0)
                        .put("legacy_rewards", false).put("reward_days", 30).put("requires_own_verified_payment", true));
        return new JSONObject().put("user", user(a)).put("entitlement", entitlement(a)).put("devices", devices)
                .put("weekly_wheel", a.wheel).put("account_status_v1", status);
    }

    private static Object nullable(Object value) { return value == null ? JSONObject.NULL : value; }

    /** Legacy device proof: the payload binds the account, the purpose, the key and (lease) the device. */
    private static JSONObject deviceChallenge(Session s, JSONObject in) throws Exception {
        String purpose = in.getString("purpose"), keyText = in.getString("public_key");
        String label = in.optString("label", "Android");
        if (!purpose.equals("enroll") && !purpose.equals("lease") || label.length() > 80) throw new Failure(400, "invalid_request");
        PublicKey key = p256(keyText);
        String id = UUID.randomUUID().toString(), device = null;
        JSONObject payload = new JSONObject().put("scope", "lavka-device-proof-v1").put("id", id)
                .put("account", s.account.id).put("purpose", purpose)
                .put("key", hex(MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(keyText))));
        if (purpose.equals("lease")) {
            device = in.optString("device_id");
            Device d = s.account.devices.get(device);
            if (d == null || !d.active || !d.key.equals(keyText)) throw new Failure(403, "device_unavailable");
            payload.put("device", device);
        }
        challenges.put(id, new Challenge(id, payload.toString(), s.token, purpose, key, label, device, null));
        return new JSONObject().put("id", id).put("payload", payload.toString());
    }

    /** Takes the challenge named by proof_id once, and checks its signature with the kept key. */
    private static Challenge proof(Session s, JSONObject in, String purpose) throws Exception {
        Challenge c = challenges.remove(in.getString("proof_id"));
        if (c == null || !c.token.equals(s.token) || !c.purpose.equals(purpose) || c.expires < now()) {
            throw new Failure(403, "invalid_proof");
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(c.key);
        verifier.update(c.payload.getBytes(StandardCharsets.UTF_8));
        boolean valid;
        try { valid = verifier.verify(Base64.getDecoder().decode(in.getString("signature"))); }
        catch (Exception e) { valid = false; }
        if (!valid) throw new Failure(403, "invalid_proof");
        return c;
    }

    private static JSONObject enroll(Session s, JSONObject in) throws Exception {
        Challenge c = proof(s, in, "enroll");
        String key = Base64.getEncoder().encodeToString(c.key.getEncoded());
        for (Device d : s.account.devices.values()) {
            if (d.key.equals(key)) { d.active = true; return new JSONObject().put("id", d.id); }
        }
        long live = s.account.devices.values().stream().filter(d -> d.active).count();
        if (live >= s.account.deviceLimit) throw new Failure(409, "device_limit");
        Device d = new Device(UUID.randomUUID().toString(), c.label, key);
        s.account.devices.put(d.id, d);
        return new JSONObject().put("id", d.id);
    }

    private static JSONObject removeDevice(Account a, String id) throws Exception {
        Device d = a.devices.get(id);
        if (d == null) throw new Failure(404, "not_found");
        d.active = false;
        for (Session s : new ArrayList<>(sessions.values())) if (s.account == a && s.device.equals(id)) end(s);
        releaseAll(a, id);
        return new JSONObject();
    }

    /** The id of the profile whose "password" (or WireGuard "preshared_key") this is (the VPN
     *  server stand-in's lookup), or null. */
    static synchronized String profileOfPassword(String password) throws Exception { for (Profile p : profiles.values()) if (password.equals(p.json.optString("password", null)) || password.equals(p.json.optString("preshared_key", null))) return p.json.getString("id"); return null; }

    private static JSONObject lease(Session s, String device, Node node) throws Exception {
        Account a = s.account;
        long now = now();
        if (a.accessUntil() <= now) throw new Failure(403, "subscription_required");
        Device d = a.devices.get(device);
        if (d == null || !d.active) throw new Failure(403, "device_unavailable");
        java.util.Set<String> connected = new java.util.HashSet<>();
        for (Profile p : profiles.values()) {
            Leases.Entry e = Leases.find(p.json.getString("id"));
            if (p.account == a && !p.device.equals(device) && e != null && e.live(now)) connected.add(p.device);
        }
        if (connected.size() >= a.connectionLimit) throw new Failure(409, "connection_limit");
        String key = device + "/" + node.id;
        Profile p = profiles.get(key);
        Leases.Entry last = p == null ? null : Leases.find(p.json.getString("id"));
        if (last == null || !last.live(now)) {
            p = new Profile(profile(node, s.chain), p == null ? 1 : p.generation + 1, a, device);
            profiles.put(key, p);
        }
        String leaseId = UUID.randomUUID().toString(), profileId = p.json.getString("id");
        Leases.put(new Leases.Entry(leaseId, profileId, node.protocol, p.json.getString("host"),
                p.json.getInt("port"), now + TTL, false));
        leaseProfiles.put(leaseId, profileId);
        return new JSONObject().put("lease_id", leaseId).put("profile", new JSONObject(p.json.toString()))
                .put("device_id", device).put("generation", p.generation)
                .put("issued_at", now).put("expires_at", now + TTL);
    }

    private static JSONObject release(Session s, String leaseId) throws Exception {
        String profileId = leaseProfiles.get(leaseId);
        Profile owner = null;
        for (Profile p : profiles.values()) if (p.json.getString("id").equals(profileId)) owner = p;
        if (owner == null || owner.account != s.account) throw new Failure(404, "not_found");
        Leases.release(profileId, leaseId);
        return new JSONObject();
    }

    private static void releaseAll(Account a, String device) throws Exception {
        for (Profile p : profiles.values()) {
            Leases.Entry e = Leases.find(p.json.getString("id"));
            if (p.account == a && (device == null || p.device.equals(device)) && e != null) Leases.release(e.profileId, e.leaseId);
        }
    }

    private static void end(Session s) throws Exception {
        sessions.remove(s.token);
        if (!s.device.isEmpty() && s.key != null) releaseAll(s.account, s.device);
    }

    private static JSONObject redeem(Account a, String code) throws Exception {
        Integer days = gifts.remove(code.trim());
        if (days == null) throw new Failure(409, "code_unavailable");
        a.bonusUntil = Math.max(a.bonusUntil, now()) + days * DAY;
        return new JSONObject().put("entitlement", entitlement(a));
    }

    private static JSONObject deleteAccount(Account a, String code) throws Exception {
        if (!a.code.equals(code.trim())) throw new Failure(403, "invalid_credentials");
        byCode.remove(a.code);
        for (Session s : new ArrayList<>(sessions.values())) if (s.account == a) end(s);
        releaseAll(a, null);
        return new JSONObject();
    }

    private static final String[] PRIZES = {"24", "168", "336", "month"};
    private static final int[] WEIGHTS = {50, 30, 15, 5};

    /** round 0 reads; a POST spins only with the current round and after the cool-down. */
    private static JSONObject wheel(Account a, int round) throws Exception {
        if (!a.wheel) throw new Failure(403, "wheel_unavailable");
        long now = now();
        if (round != 0 && round == a.wheelRound && now >= a.wheelNextAt) {
            int pick = random.nextInt(100), i = 0;
            while (pick >= WEIGHTS[i]) pick -= WEIGHTS[i++];
            a.wheelLast = PRIZES[i];
            a.wheelRound++;
            boolean month = "month".equals(a.wheelLast);
            a.bonusUntil = Math.max(a.bonusUntil, now) + (month ? 30 * DAY : Long.parseLong(a.wheelLast) * 3600);
            a.wheelNextAt = now + (month ? 30 : 7) * DAY;
        }
        JSONArray prizes = new JSONArray();
        for (int i = 0; i < PRIZES.length; i++) prizes.put(new JSONObject().put("id", PRIZES[i]).put("weight", WEIGHTS[i]));
        return new JSONObject().put("round", a.wheelRound).put("prizes", prizes).put("last", a.wheelLast)
                .put("next_at", a.wheelNextAt).put("now", now);
    }

    private static JSONObject verifyPurchase(Account a, String token) throws Exception {
        if (!token.startsWith("paid-") || token.length() > 4096) throw new Failure(404, "purchase_not_found");
        String owner = purchases.putIfAbsent(token, a.id);
        if (owner != null && !owner.equals(a.id)) throw new Failure(409, "purchase_account_mismatch");
        // The Play Developer API is never asked here. A paid- token's expiry is fixed at its first
        // verification, 30 days on, and every later call with that token returns the same time, so
        // the subscription never renews, unlike a Play auto-renewing subscription. The state is
        // always ACTIVE and needs_ack always false, with no acknowledgement step.
        long expires = purchaseExpiry.computeIfAbsent(token, t -> now() + 30 * DAY);
        a.paidUntil = expires; a.paidVerified = true;
        a.playStates.clear(); a.playStates.add("ACTIVE");
        return new JSONObject().put("product_id", PRODUCT).put("state", "ACTIVE").put("expires_at", expires)
                .put("needs_ack", false).put("entitlement", entitlement(a));
    }

    // ---- lease profiles: host, port and the protocol's own fields, with fresh random secrets ----

    /** Chain carrier sessions get the NL ingress; other hosts and ports as the app's checks want. */
    private static JSONObject profile(Node n, boolean chain) throws Exception {
        String p = n.protocol;
        String host = n.region.equals("DE") ? DE : NL;
        int port = 35448;
        if (chain && n.region.equals("NL") && !p.equals("hysteria2")) port = 35454;
        if (p.equals("vless-xhttp-reality") && n.region.equals("DE")) port = 35452;
        JSONObject o = new JSONObject().put("protocol", p).put("host", host).put("server_name", SNI)
                .put("id", UUID.randomUUID().toString());
        switch (p) {
            case "vless-tls": break;
            case "vless-reality": reality(o).put("flow", "xtls-rprx-vision"); break;
            case "trojan-tls": o.put("password", "pptj_" + hex(bytes(32))); break;
            case "vmess-tls": o.put("security", "auto"); break;
            case "shadowsocks-2022": o.put("method", "2022-blake3-aes-128-gcm").put("password", b64(16) + ":" + b64(16)); break;
            case "hysteria2": o.put("password", "pph2_" + hex(bytes(32))); break;
            case "vless-xhttp-tls": xhttp(o); break;
            case "hysteria2-salamander": o.put("password", "pph2s_" + hex(bytes(32))).put("obfs_password", "ppsala_" + hex(bytes(32))); break;
            case "wireguard": {
                byte[] secret = raw(x25519().getPrivate());
                secret[0] &= (byte) 248; secret[31] = (byte) ((secret[31] & 127) | 64);
                o.put("server_name", host).put("public_key", Base64.getEncoder().encodeToString(raw(x25519().getPublic())))
                        .put("private_key", Base64.getEncoder().encodeToString(secret)).put("preshared_key", b64(32))
                        .put("address", "10.203." + (1 + random.nextInt(254)) + "." + (2 + random.nextInt(250)) + "/32").put("mtu", 1280);
                break;
            }
            case "vless-xhttp-reality": xhttp(reality(o)); break;
            case "vless-xhttp-ech-mlkem": xhttp(o).put("ech_config", ech())
                    .put("encryption", "mlkem768x25519plus.native.1rtt." + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(1184)));
                break;
            case "hysteria2-gecko": o.put("password", "pph2g_" + hex(bytes(32))).put("obfs_password", "ppsala_" + hex(bytes(32)))
                    .put("packet_size", "512-1200"); break;
            case "hysteria2-ech": o.put("password", "pph2e_" + hex(bytes(32))).put("ech_config", ech()); break;
            case "tuic": o.put("password", "pptuic_" + hex(bytes(32))).put("version", 5).put("congestion_control", "bbr")
                    .put("udp_relay_mode", "native").put("zero_rtt", false); break;
            case "anytls": o.put("password", "ppany_" + hex(bytes(32))); break;
            case "shadowtls3": o.put("password", "ppst3_" + hex(bytes(32))).put("version", 3)
                    .put("method", "2022-blake3-aes-128-gcm").put("ss_password", b64(16) + ":" + b64(16))
                    .put("handshake_server", SNI).put("handshake_port", 443); break;
            case "mieru": port = 35462; o.put("server_name", "").put("password", "ppmieru_" + hex(bytes(28))).put("transport", "TCP"); break;
            case "naiveproxy": port = 35456; o.put("password", "ppnv_" + hex(bytes(32))); break;
            case "snell6": port = 35460; o.put("server_name", host).put("password", "ppsn6_" + hex(bytes(32)))
                    .put("psk", "ppsnp_" + hex(bytes(32))).put("version", 6).put("mode", "default"); break;
            case "trusttunnel": port = 35461; o.put("password", "pptrust_" + hex(bytes(32))).put("upstream_protocol", "http2"); break;
            case "masque": port = 35463; o.put("password", "ppmq_" + hex(bytes(32))).put("path", "/.well-known/masque/ip/*/*/")
                    .put("mode", "http2"); break;
            default: throw new Failure(404, "node_unavailable");
        }
        return o.put("port", port);
    }

    private static JSONObject reality(JSONObject o) throws Exception {
        return o.put("public_key", Base64.getUrlEncoder().withoutPadding().encodeToString(raw(x25519().getPublic())))
                .put("short_id", hex(bytes(8))).put("fingerprint", "chrome");
    }

    private static JSONObject xhttp(JSONObject o) throws Exception {
        return o.put("path", "/ppvpn/" + hex(bytes(16)) + "/").put("mode", "stream-up");
    }

    /** One ECHConfig (version 0xfe0d, X25519 key, HKDF-SHA256/AES-128-GCM) in an ECHConfigList. */
    private static String ech() throws Exception {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(random.nextInt(256));
        u16(c, 0x0020); u16(c, 32); c.write(raw(x25519().getPublic()));
        u16(c, 4); u16(c, 1); u16(c, 1);
        c.write(0);
        byte[] name = SNI.getBytes(StandardCharsets.US_ASCII);
        c.write(name.length); c.write(name);
        u16(c, 0);
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        u16(list, c.size() + 4); u16(list, 0xfe0d); u16(list, c.size()); c.writeTo(list);
        return Base64.getEncoder().encodeToString(list.toByteArray());
    }

    private static void u16(ByteArrayOutputStream o, int v) { o.write(v >> 8); o.write(v & 255); }

    private static KeyPair x25519() throws Exception { return KeyPairGenerator.getInstance("X25519").generateKeyPair(); }

    /** Raw 32-byte little-endian X25519 value of a key. */
    private static byte[] raw(java.security.Key key) {
        if (key instanceof XECPrivateKey) return ((XECPrivateKey) key).getScalar().orElseThrow().clone();
        BigInteger u = ((XECPublicKey) key).getU();
        byte[] big = u.toByteArray(), out = new byte[32];
        for (int i = 0; i < 32 && i < big.length; i++) out[i] = big[big.length - 1 - i];
        return out;
    }

    // ---- small helpers ----

    private static final ECParameterSpec P256;
    static {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("secp256r1"));
            P256 = params.getParameterSpec(ECParameterSpec.class);
        } catch (Exception e) { throw new ExceptionInInitializerError(e); }
    }

    /** A base64 X.509 SubjectPublicKeyInfo of a P-256 key, else invalid_public_key. */
    private static PublicKey p256(String text) throws Exception {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(text)));
            ECParameterSpec spec = ((ECPublicKey) key).getParams();
            if (spec.getOrder().equals(P256.getOrder()) && spec.getGenerator().equals(P256.getGenerator())) return key;
        } catch (Exception ignored) { }
        throw new Failure(400, "invalid_public_key");
    }

    private static String uuid(String text) throws Exception {
        // The text must already be the canonical lower-case form, because it is compared with
        // UUID.toString(). An upper-case id such as "0F…" fails here with invalid_request even
        // though RFC 4122 treats UUID text as case-insensitive, and so does UUID.fromString.
        try { if (UUID.fromString(text).toString().equals(text)) return text; } catch (Exception ignored) { }
        throw new Failure(400, "invalid_request");
    }

    private static byte[] bytes(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b; }

    private static String b64(int n) {
        byte[] b = bytes(n);
        b[0] |= 1;
        return Base64.getEncoder().encodeToString(b);
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 255));
        return s.toString();
    }
}
