/*
 * Validates a JSON description of a managed proxy transport, producing an immutable
 * ManagedTransport, and later rewrites the first outbound of a client JSON configuration to use
 * it. parse first checks what every entry shares: protocol, host, server name, port and id. It
 * then branches by protocol: each branch limits the allowed keys, demands exact option values or
 * prefixed hex credentials, decodes keys to check their byte lengths, and fills only the fields
 * that protocol uses, leaving the rest empty. configure edits the outbound in place from a parsed
 * transport and the server name. Every protocol except vless-tls and REALITY requires that
 * outbound to already target 127.0.0.1.
 */
package com.alex.lavkavpn;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances are created only inside this class, by parse and its helper nativeTransport, and every
 * field is final, so a transport cannot change after it passes validation.
 */
final class ManagedTransport {

    /**
     * Protocol identifiers as they appear in the JSON "protocol" field; parse, label and configure
     * compare against these constants in some places and against identical string literals in
     * others, so changing a value means changing both.
     */
    static final String TLS = "vless-tls", XHTTP = "vless-xhttp-tls";
    static final String REALITY = "vless-reality", XHTTP_REALITY = "vless-xhttp-reality";
    static final String XHTTP_ECH = "vless-xhttp-ech-mlkem";
    static final String TROJAN = "trojan-tls";
    static final String VMESS = "vmess-tls";
    static final String SHADOWSOCKS = "shadowsocks-2022";
    static final String SALAMANDER = "hysteria2-salamander";
    static final String WIREGUARD = "wireguard";
    static final String GECKO = "hysteria2-gecko";
    static final String HYSTERIA_ECH = "hysteria2-ech";
    static final String TUIC = "tuic";
    static final String ANYTLS = "anytls";
    static final String SHADOWTLS3 = "shadowtls3";
    static final String MIERU = "mieru";
    static final String NAIVE = "naiveproxy";
    static final String TRUST = "trusttunnel";
    static final String MASQUE = "masque";
    static final String SNELL6 = "snell6";
    /**
     * parse accepts this exact string for MASQUE and nothing else, and configure copies it
     * unchanged into masqueSettings.path.
     */
    static final String MASQUE_PATH = "/.well-known/masque/ip/*/*/";
    /**
     * parse rejects a MASQUE entry whose port differs from this, and configure appends this port,
     * not the bridge port, to the MASQUE authority.
     */
    static final int MASQUE_PORT = 35463;
    static final String HYSTERIA = "hysteria2";

    /**
     * The whitelist protocol() checks; label has a case for each of these 21 values, so
     * label(protocol) throws only for values outside this array.
     */
    static final String[] PROTOCOLS = {
        "vless-tls", REALITY, "trojan-tls", "vmess-tls", "shadowsocks-2022",
        HYSTERIA, "vless-xhttp-tls", "hysteria2-salamander", "wireguard",
        XHTTP_REALITY, XHTTP_ECH, GECKO, HYSTERIA_ECH, TUIC, ANYTLS,
        SHADOWTLS3, MIERU, NAIVE, SNELL6, TRUST, MASQUE
    };
    /**
     * Each protocol fills only some fields, and every unused one is "" (mtu 0). publicKey holds
     * the REALITY key or the WIREGUARD peer key; password holds most credentials, and for
     * shadowsocks-2022 it is two keys joined by ':'; path and mode serve XHTTP and MASQUE, and
     * mode also holds "default" for SNELL6.
     */
    final String protocol, publicKey, shortId, fingerprint, flow;
    final String password, method, security, path, mode, obfsPassword;
    final String privateKey, presharedKey, address;
    final int mtu;
    /**
     * echConfig is shared by XHTTP_ECH and HYSTERIA_ECH; encryption is the 1610-character
     * XHTTP_ECH string; packetSize is used only by GECKO; nativePayloadPassword holds the
     * SHADOWTLS3 ss_password pair and nativeTransportKey the SNELL6 psk.
     */
    final String echConfig, encryption, packetSize, nativePayloadPassword;
    final String nativeTransportKey;

    /**
     * The constructors form a chain. Each shorter form passes "" for the trailing string fields it
     * omits and forwards the call, ending at the 20-argument form, which alone assigns the fields.
     */
    private ManagedTransport(String p, String k, String i, String f, String fl,
                             String pd, String md, String sc, String pt, String mo,
                             String ob, String pr, String ps, String adr, int m) {
        this(p, k, i, f, fl, pd, md, sc, pt, mo, ob, pr, ps, adr, m, "", "", "");
    }

    private ManagedTransport(String p, String k, String i, String f, String fl,
            String pd, String md, String sc, String pt, String mo, String ob,
            String pr, String ps, String adr, int m, String e, String n, String ps2) {
        this(p, k, i, f, fl, pd, md, sc, pt, mo, ob, pr, ps, adr, m, e, n, ps2, "");
    }

    private ManagedTransport(String p, String k, String i, String f, String fl,
            String pd, String md, String sc, String pt, String mo, String ob,
            String pr, String ps, String adr, int m, String e, String n,
            String ps2, String payload) {
        this(p, k, i, f, fl, pd, md, sc, pt, mo, ob, pr, ps, adr, m, e, n,
                ps2, payload, "");
    }

    /**
     * Argument order follows the field declarations, so a value placed one slot off compiles
     * silently into the wrong field; the call sites in parse count the empty strings by position.
     */
    private ManagedTransport(String p, String k, String i, String f, String fl,
            String pd, String md, String sc, String pt, String mo, String ob,
            String pr, String ps, String adr, int m, String e, String n,
            String ps2, String payload, String transportKey) {
        protocol = p; publicKey = k; shortId = i; fingerprint = f; flow = fl;
        password = pd; method = md; security = sc; path = pt; mode = mo;
        obfsPassword = ob; privateKey = pr; presharedKey = ps; address = adr;
        mtu = m; echConfig = e; encryption = n; packetSize = ps2;
        nativePayloadPassword = payload; nativeTransportKey = transportKey;
    }

    /**
     * Five-argument form used for vless-tls and REALITY; everything after flow is empty and mtu is
     * 0.
     */
    private ManagedTransport(String p, String k, String i, String f, String fl) {
        this(p, k, i, f, fl, "", "", "");
    }

    /**
     * Eight-argument form: protocol, three key fields, flow, password, method, security; used by
     * the simple password, VMess and Shadowsocks branches.
     */
    private ManagedTransport(String p, String k, String i, String f, String fl, String pd, String md, String sc) {
        this(p, k, i, f, fl, pd, md, sc, "", "", "", "", "", "", 0);
    }

    /**
     * JSONObject.get throws when the key is absent, so this both requires the field and rejects
     * numbers, booleans and JSON null; an empty string is accepted here and left to the caller's
     * pattern.
     */
    static String text(JSONObject object, String field) throws Exception {
        Object value = object.get(field);
        if (!(value instanceof String)) throw new IllegalArgumentException("Invalid managed transport field");
        return (String) value;
    }

    /**
     * Exact, case-sensitive match against PROTOCOLS: "VLESS-TLS" or a value with trailing spaces
     * fails.
     */
    static String protocol(String value) {
        for (String item : PROTOCOLS) if (item.equals(value)) return value;
        throw new IllegalArgumentException("Unsupported managed transport");
    }

    /**
     * UUID.fromString accepts some spellings that are not canonical, such as uppercase hex, and
     * its toString always prints lowercase 8-4-4-4-12 groups; requiring equality keeps only that
     * canonical form.
     */
    static String uuid(String value) {
        String canonical = UUID.fromString(value).toString();
        if (!canonical.equals(value)) throw new IllegalArgumentException("Invalid managed identifier");
        return canonical;
    }

    private static void dnsName(String host) {
        if (host.length() > 253 || host.indexOf('.') < 0 || host.matches("[0-9.]+") || !host.matches("[a-zA-Z0-9](?:[a-zA-Z0-9.-]*[a-zA-Z0-9])?")) {
            throw new IllegalArgumentException("Invalid managed server name");
        }
        // The -1 limit keeps empty labels, so "a..b" yields an empty middle label that fails the
        // length check; per-label limits are 1 to 63 characters with no hyphen at either end.
        for (String label : host.split("\\.", -1)) {
            if (label.length() < 1 || label.length() > 63 || label.startsWith("-") || label.endsWith("-")) {
                throw new IllegalArgumentException("Invalid managed server name");
            }
        }
    }

    /**
     * Accepts only a literal address, never a name to resolve: a colon selects the IPv6 path,
     * anything else must be dotted-quad IPv4.
     */
    private static void numericHost(String host) throws Exception {
        if (host.indexOf(':') >= 0) {
            // The character class and 3–45 length limit are checked before InetAddress.getByName,
            // so only a hex-and-colon literal reaches parsing, and the result must be a 16-byte
            // address.
            if (!host.matches("[0-9a-fA-F:]{3,45}") || InetAddress.getByName(host).getAddress().length != 16) {
                throw new IllegalArgumentException("Invalid managed host");
            }
            return;
        }
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) throw new IllegalArgumentException("Invalid managed host");
        for (String part : parts)
            if (!part.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(part) > 255)
                throw new IllegalArgumentException("Invalid managed host");
    }

    /**
     * Only rejects unknown keys; it does not require the listed ones, which are enforced later
     * when text or exactInteger reads them. The five common keys are always permitted.
     */
    private static void allowedFields(JSONObject object, String... protocolFields) {
        Set<String> allowed = new HashSet<>(Arrays.asList(
                "protocol", "host", "port", "server_name", "id"));
        allowed.addAll(Arrays.asList(protocolFields));
        Iterator<String> keys = object.keys();
        while (keys.hasNext())
            if (!allowed.contains(keys.next()))
                throw new IllegalArgumentException("Unexpected managed transport field");
    }

    /**
     * 22 Base64 characters plus "==" make 24 characters, which decode to exactly 16 bytes.
     */
    private static String psk(String value) {
        if (!value.matches("[A-Za-z0-9+/]{22}==")) throw new IllegalArgumentException("Invalid Shadowsocks key");
        byte[] bytes = Base64.getDecoder().decode(value);
        // Re-encoding must reproduce the input, which rejects strings whose last character carries
        // non-zero unused bits and so has a second spelling for the same 16 bytes.
        if (bytes.length != 16 || !Base64.getEncoder().encodeToString(bytes).equals(value))
            throw new IllegalArgumentException("Invalid Shadowsocks key");
        return value;
    }

    /**
     * 43 characters plus one '=' are 44 characters, which decode to 32 bytes; the re-encode
     * comparison below requires the canonical spelling as in psk.
     */
    private static String wireguardKey(String value) {
        if (!value.matches("[A-Za-z0-9+/]{43}=")) {
            throw new IllegalArgumentException("Invalid WireGuard key");
        }
        byte[] bytes = Base64.getDecoder().decode(value);
        if (bytes.length != 32 || !Base64.getEncoder().encodeToString(bytes).equals(value)) {
            throw new IllegalArgumentException("Invalid WireGuard key");
        }
        return value;
    }

    private static String wireguardAddress(String value) throws Exception {
        if (!value.endsWith("/32")) throw new IllegalArgumentException("Invalid WireGuard address");
        String host = value.substring(0, value.length() - 3);
        // numericHost would accept an IPv6 literal, but such a string splits into one part on '.'
        // and fails the four-octet check below.
        numericHost(host);
        String[] octets = host.split("\\.", -1);
        if (octets.length != 4 || !"10".equals(octets[0]) || !"203".equals(octets[1])) {
            throw new IllegalArgumentException("Invalid WireGuard address");
        }
        int host3 = Integer.parseInt(octets[2]);
        int host4 = Integer.parseInt(octets[3]);
        int low = host3 * 256 + host4;
        if (low < 2 || low > 65534) throw new IllegalArgumentException("Invalid WireGuard address");
        return value;
    }

    /**
     * 43 unpadded base64url characters hold 258 bits; decoding yields 32 bytes, and the re-encode
     * check requires the two leftover bits to be zero.
     */
    private static String realityKey(String value) {
        if (!value.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Invalid REALITY public key");
        }
        byte[] bytes = java.util.Base64.getUrlDecoder().decode(value);
        if (bytes.length != 32 || !java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString(bytes).equals(value)) {
            throw new IllegalArgumentException("Invalid REALITY public key");
        }
        return value;
    }

    private static final String MLKEM_PREFIX =
            "mlkem768x25519plus.native.1rtt.";

    /**
     * The prefix is 31 characters, so 1610 total leaves 1579 unpadded base64url characters, which
     * decode to exactly 1184 bytes; the canonical re-encode check rejects non-zero leftover bits.
     */
    private static String mlkemEncryption(String value) {
        if (value.length() != 1610 || !value.startsWith(MLKEM_PREFIX)) {
            throw new IllegalArgumentException("Invalid managed hybrid encryption");
        }
        String encoded = value.substring(MLKEM_PREFIX.length());
        if (!encoded.matches("[A-Za-z0-9_-]{1579}")) {
            throw new IllegalArgumentException("Invalid managed hybrid encryption");
        }
        byte[] bytes = Base64.getUrlDecoder().decode(encoded);
        if (bytes.length != 1184 || !Base64.getUrlEncoder().withoutPadding()
                .encodeToString(bytes).equals(encoded)) {
            throw new IllegalArgumentException("Invalid managed hybrid encryption");
        }
        return value;
    }

    /**
     * 5464 characters is the Base64 length of 4096 bytes (1366 groups of four), matching the
     * decoded limit; the minimum of 8 characters guarantees at least the six header bytes read
     * first.
     */
    private static String echConfiguration(String value) {
        if (value.length() < 8 || value.length() > 5464
                || !value.matches("[A-Za-z0-9+/]+={0,2}")) {
            throw new IllegalArgumentException("Invalid managed ECH configuration");
        }
        byte[] bytes = Base64.getDecoder().decode(value);
        if (bytes.length > 4096
                || !Base64.getEncoder().encodeToString(bytes).equals(value)) {
            throw new IllegalArgumentException("Invalid managed ECH configuration");
        }
        // The cursor reads big-endian fields in order and throws as soon as a read would run past
        // the end, so every later length check can trust that the bytes exist.
        EchCursor cursor = new EchCursor(bytes);
        int list = cursor.u16();
        // The outer 16-bit length must cover everything after itself: a 70-byte input needs 68
        // here, and the inner contents length below must then be 64 (70 minus the six header
        // bytes).
        if (list != bytes.length - 2) {
            throw new IllegalArgumentException("Invalid managed ECH configuration");
        }
        // Only one configuration is allowed, because its contents must run to the very end of the
        // buffer rather than leaving room for a second entry.
        int version = cursor.u16();
        int contents = cursor.u16();
        if (version != 0xfe0d || contents != bytes.length - 6) {
            throw new IllegalArgumentException("Invalid managed ECH configuration");
        }
        // One byte is consumed without any check, then two 16-bit fields must each equal 32, and
        // 32 key bytes follow.
        cursor.u8();
        if (cursor.u16() != 32 || cursor.u16() != 32) {
            throw new IllegalArgumentException("Invalid managed ECH configuration");
        }
        int publicKeyNonZero = 0;
        // OR-ing all 32 key bytes gives 0 only when every byte is zero, so an all-zero key is
        // rejected.
        for (int i = 0; i < 32; i++) publicKeyNonZero |= cursor.u8();
        if (publicKeyNonZero == 0) {
            throw new IllegalArgumentException("Invalid managed ECH configuration");
        }
        int cipherBytes = cursor.u16();
        // The suite list length must be a multiple of four between 4 and 36, i.e. one to nine
        // pairs of 16-bit ids.
        if (cipherBytes < 4 || cipherBytes > 36 || cipherBytes % 4 != 0) {
            throw new IllegalArgumentException("Invalid managed ECH configuration");
        }
        Set<Integer> ciphers = new HashSet<>();
        for (int i = 0; i < cipherBytes; i += 4) {
            int kdf = cursor.u16(), aead = cursor.u16();
            // Both ids must be 1–3, and the pair is packed into one int so the set detects
            // repeats: kdf 1 with aead 2 becomes 0x10002, and listing it twice throws.
            if (kdf < 1 || kdf > 3 || aead < 1 || aead > 3
                    || !ciphers.add((kdf << 16) | aead)) {
                throw new IllegalArgumentException("Invalid managed ECH configuration");
            }
        }
        if (cursor.u8() != 0) {
            throw new IllegalArgumentException("Invalid managed ECH configuration");
        }
        // The name length byte is checked against the remaining bytes before any byte of the name
        // is read.
        int nameLength = cursor.u8();
        cursor.need(nameLength);
        for (int i = 0; i < nameLength; i++) {
            // Bytes above 0x7F are rejected first, so the US-ASCII decode below never has to
            // replace an invalid character; dnsName then applies the hostname rules to the result.
            if ((bytes[cursor.position + i] & 0xff) > 0x7f) {
                throw new IllegalArgumentException("Invalid managed ECH configuration");
            }
        }
        String name = new String(bytes, cursor.position, nameLength,
                StandardCharsets.US_ASCII);
        cursor.position += nameLength;
        dnsName(name);
        // The trailing 16-bit extensions length must be zero and must be the final two bytes; any
        // extra byte fails the position check.
        if (cursor.u16() != 0 || cursor.position != bytes.length) {
            throw new IllegalArgumentException("Invalid managed ECH configuration");
        }
        return value;
    }

    /**
     * Minimal reader over a byte array; position only moves forward and is also advanced directly
     * when the caller reads the name bytes.
     */
    private static final class EchCursor {
        final byte[] bytes;
        int position;

        EchCursor(byte[] bytes) { this.bytes = bytes; }

        /**
         * bytes.length - position is never negative because position only grows after need
         * succeeds, so this comparison cannot overflow.
         */
        void need(int count) {
            if (count < 0 || count > bytes.length - position) {
                throw new IllegalArgumentException("Invalid managed ECH configuration");
            }
        }

        int u8() {
            need(1);
            // Masking with 0xff turns Java's signed byte into 0–255.
            return bytes[position++] & 0xff;
        }

        int u16() {
            // Java evaluates the left operand first, so the first byte read becomes the high byte:
            // 0xFE then 0x0D yields 0xfe0d.
            return (u8() << 8) | u8();
        }
    }

    /**
     * Accepts only JSON integers decoded as Integer or Long, so 443.0 or "443" fail even though
     * their value matches; a missing field throws from get.
     */
    private static void exactInteger(JSONObject object, String field, int expected) throws Exception {
        Object value = object.get(field);
        if ((!(value instanceof Integer) && !(value instanceof Long)) || ((Number) value).longValue() != expected) {
            throw new IllegalArgumentException("Invalid managed native option");
        }
    }

    /**
     * Handles the seven protocols parse sends here. host has already passed numericHost, so
     * getByName parses a literal without a lookup. Each branch fixes the port and option values
     * and keeps only the credential fields needed.
     */
    private static ManagedTransport nativeTransport(JSONObject object, String protocol, String host, String sni)
            throws Exception {
        InetAddress address = InetAddress.getByName(host);
        // Wildcard, loopback, multicast and link-local endpoints are rejected for every native
        // protocol before any per-protocol check.
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isMulticastAddress() || address.isLinkLocalAddress()) {
            throw new IllegalArgumentException("Invalid managed native endpoint");
        }
        // NAIVE adds an IPv4-only rule to the shared address checks, and its port must be exactly
        // 35456.
        if (NAIVE.equals(protocol)) {
            allowedFields(object, "password");
            exactInteger(object, "port", 35456);
            if (address.getAddress().length != 4) {
                throw new IllegalArgumentException("Naive protected bridge requires IPv4");
            }
            String password = text(object, "password");
            if (!password.matches("ppnv_[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid managed Naive credential");
            }
            return new ManagedTransport(protocol, "", "", "", "", password,
                    "", "");
        }
        // SNELL6 requires server_name to repeat the host literal exactly, with version 6 and mode
        // "default".
        if (SNELL6.equals(protocol)) {
            allowedFields(object, "password", "version", "mode", "psk");
            exactInteger(object, "port", 35460);
            exactInteger(object, "version", 6);
            if (!host.equals(sni) || !"default"
                    .equals(text(object, "mode"))) {
                throw new IllegalArgumentException(
                        "Invalid managed Snell transport");
            }
            String password = text(object, "password"), psk = text(object, "psk");
            if (!password.matches("ppsn6_[0-9a-f]{64}")
                    || !psk.matches("ppsnp_[0-9a-f]{64}")) {
                throw new IllegalArgumentException(
                        "Invalid managed Snell credential");
            }
            // Positional mapping: password goes to password, "default" to mode, and psk to the
            // last argument, nativeTransportKey; every other field stays empty.
            return new ManagedTransport(protocol, "", "", "", "", password,
                    "", "", "", "default", "", "", "", "", 0, "", "", "",
                    "", psk);
        }
        // TRUST repeats the hostname check parse already made on server_name, then fixes
        // upstream_protocol to "http2".
        if (TRUST.equals(protocol)) {
            allowedFields(object, "password", "upstream_protocol");
            exactInteger(object, "port", 35461);
            dnsName(sni);
            if (!"http2".equals(text(object, "upstream_protocol"))) {
                throw new IllegalArgumentException("Invalid managed TrustTunnel transport");
            }
            String password = text(object, "password");
            if (!password.matches("pptrust_[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid managed TrustTunnel credential");
            }
            return new ManagedTransport(protocol, "", "", "", "", password,
                    "", "");
        }
        // MIERU requires an empty server_name and a "TCP" transport option; its credential has 56
        // hex digits instead of 64.
        if (MIERU.equals(protocol)) {
            allowedFields(object, "password", "transport");
            exactInteger(object, "port", 35462);
            if (!sni.isEmpty() || !"TCP".equals(text(object, "transport"))) {
                throw new IllegalArgumentException("Invalid managed Mieru transport");
            }
            String password = text(object, "password");
            if (!password.matches("ppmieru_[0-9a-f]{56}")) {
                throw new IllegalArgumentException("Invalid managed Mieru credential");
            }
            return new ManagedTransport(protocol, "", "", "", "", password, "", "");
        }
        // TUIC, ANYTLS and SHADOWTLS3 set only their prefix, plus method and payload for
        // SHADOWTLS3, and share the password check after the chain.
        String prefix, password, method = "", payload = "";
        // TUIC is checked against neither a fixed port nor host rules beyond the common ones;
        // zero_rtt must be a JSON boolean false, not "false" or 0.
        if (TUIC.equals(protocol)) {
            allowedFields(object, "password", "version",
                    "congestion_control", "udp_relay_mode", "zero_rtt");
            exactInteger(object, "version", 5);
            if (!"bbr".equals(text(object, "congestion_control"))
                    || !"native".equals(text(object, "udp_relay_mode"))
                    || !Boolean.FALSE.equals(object.get("zero_rtt"))) {
                throw new IllegalArgumentException("Invalid managed TUIC options");
            }
            prefix = "pptuic_";
        } else if (ANYTLS.equals(protocol)) {
            allowedFields(object, "password");
            prefix = "ppany_";
        } else if (SHADOWTLS3.equals(protocol)) {
            allowedFields(object, "password", "version", "method",
                    "ss_password", "handshake_server", "handshake_port");
            // The ShadowTLS handshake target must be port 443 on the same DNS name given as
            // server_name.
            exactInteger(object, "version", 3);
            exactInteger(object, "handshake_port", 443);
            dnsName(sni);
            if (!sni.equals(text(object, "handshake_server"))) {
                throw new IllegalArgumentException("Invalid ShadowTLS identity");
            }
            method = text(object, "method");
            if (!"2022-blake3-aes-128-gcm".equals(method)) {
                throw new IllegalArgumentException("Invalid ShadowTLS payload");
            }
            payload = text(object, "ss_password");
            // The -1 limit keeps empty pieces, so "a:" or "a:b:c" fail the two-part count before
            // psk checks each key.
            String[] parts = payload.split(":", -1);
            if (parts.length != 2) throw new IllegalArgumentException(
                    "Invalid ShadowTLS credential");
            psk(parts[0]);
            psk(parts[1]);
            // Each key must contain at least one non-zero byte
            for (String part : parts) {
                int nonzero = 0;
                for (byte item : Base64.getDecoder().decode(part)) nonzero |= item;
                if (nonzero == 0) throw new IllegalArgumentException(
                        "Invalid ShadowTLS credential");
            }
            prefix = "ppst3_";
        } else {
            throw new IllegalArgumentException("Unsupported managed native transport");
        }
        // Reached only by TUIC, ANYTLS and SHADOWTLS3; the prefix plus exactly 64 lowercase hex
        // digits, for example "ppany_" followed by 64 of [0-9a-f].
        password = text(object, "password");
        if (!password.matches(prefix + "[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid managed native credential");
        }
        // method and payload are non-empty only for SHADOWTLS3; payload fills
        // nativePayloadPassword.
        return new ManagedTransport(protocol, "", "", "", "", password, method,
                "", "", "", "", "", "", "", 0, "", "", "", payload);
    }

    /**
     * Checks run in a fixed order: protocol, host literal, server_name, port, id, forbidden secret
     * keys, then the per-protocol branch. The first failing check throws, so a malformed entry
     * never yields a partial transport.
     */
    static ManagedTransport parse(JSONObject object) throws Exception {
        String protocol = protocol(text(object, "protocol"));
        String host = text(object, "host"), sni = text(object, "server_name");
        numericHost(host);
        if (MIERU.equals(protocol)) {
            if (!sni.isEmpty()) {
                throw new IllegalArgumentException("Invalid managed Mieru identity");
            }
        } else if (TRUST.equals(protocol)) {
            dnsName(sni);
        } else if ("vless-tls".equals(protocol)) {
            // vless-tls uses a looser pattern that allows colons and up to 253 characters without
            // per-label checks.
            if (!sni.matches("[a-zA-Z0-9][a-zA-Z0-9.:-]{0,252}")) {
                throw new IllegalArgumentException("Invalid managed server name");
            }
        } else if (!REALITY.equals(protocol) && !XHTTP_REALITY.equals(protocol)
                && !XHTTP_ECH.equals(protocol) && !HYSTERIA_ECH.equals(protocol)
                && (sni.indexOf(':') >= 0 || sni.matches("[0-9.]+"))) {
            // A server_name with a colon, or made only of digits and dots, must be a valid IP
            // literal; anything else falls to dnsName below.
            numericHost(sni);
        } else {
            dnsName(sni);
        }
        // Only Integer or Long count, so 8443.0 or "8443" are rejected; the accepted range is
        // 1024–65535, and native and MASQUE branches narrow it to one fixed port.
        Object rawPort = object.get("port");
        if (!(rawPort instanceof Integer)
                && !(rawPort instanceof Long)) {
            throw new IllegalArgumentException("Invalid managed port");
        }
        long value = ((Number) rawPort).longValue();
        if (value < 1024 || value > 65535) {
            throw new IllegalArgumentException("Invalid managed port");
        }
        // The id must be a canonical lowercase UUID.
        uuid(text(object, "id"));
        // "privateKey" is never allowed, and "private_key" only for WIREGUARD, even for protocols
        // that never call allowedFields.
        if (object.has("privateKey") || (!WIREGUARD.equals(protocol)
                && object.has("private_key"))) {
            throw new IllegalArgumentException("Unexpected managed secret");
        }
        // These seven protocols share the endpoint-address checks in nativeTransport.
        if (TUIC.equals(protocol) || ANYTLS.equals(protocol)
                || SHADOWTLS3.equals(protocol) || MIERU.equals(protocol)
                || NAIVE.equals(protocol) || SNELL6.equals(protocol)
                || TRUST.equals(protocol)) {
            return nativeTransport(object, protocol, host, sni);
        }
        if (MASQUE.equals(protocol)) {
            allowedFields(object, "password", "path", "mode");
            // Besides MASQUE_PORT, the host literal must be IPv4 and not wildcard, loopback,
            // multicast or link-local.
            exactInteger(object, "port", MASQUE_PORT);
            InetAddress resolved = InetAddress.getByName(host);
            if (resolved.getAddress().length != 4 || resolved.isAnyLocalAddress()
                    || resolved.isLoopbackAddress()
                    || resolved.isMulticastAddress()
                    || resolved.isLinkLocalAddress()) {
                throw new IllegalArgumentException("Invalid managed MASQUE endpoint");
            }
            String password = text(object, "password");
            String masquePath = text(object, "path"), masqueMode = text(object, "mode");
            if (!password.matches("ppmq_[0-9a-f]{64}") || !MASQUE_PATH.equals(masquePath)
                    || !"http2".equals(masqueMode)) {
                throw new IllegalArgumentException("Invalid managed MASQUE transport");
            }
            return new ManagedTransport(protocol, "", "", "", "", password, "", "",
                    masquePath, masqueMode, "", "", "", "", 0);
        }
        // Everything except vless-tls and REALITY is handled inside this block, each branch
        // returning; the final Shadowsocks section is reached only by shadowsocks-2022, the one
        // PROTOCOLS value left.
        if (!"vless-tls".equals(protocol) && !"vless-reality".equals(protocol)) {
            if (XHTTP_REALITY.equals(protocol)) {
                allowedFields(object, "public_key", "short_id", "fingerprint", "path", "mode");
                String publicKey = realityKey(text(object, "public_key"));
                String shortId = text(object, "short_id"), fingerprint = text(object, "fingerprint");
                String xhttpPath = text(object, "path"), xhttpMode = text(object, "mode");
                // short_id is 16 lowercase hex digits and path is "/ppvpn/", 32 lowercase hex
                // digits, then a slash; fingerprint and mode are fixed.
                if (!shortId.matches("[0-9a-f]{16}")
                        || !"chrome".equals(fingerprint)
                        || !xhttpPath.matches("/ppvpn/[0-9a-f]{32}/")
                        || !"stream-up".equals(xhttpMode)) {
                    throw new IllegalArgumentException("Invalid managed XHTTP REALITY settings");
                }
                return new ManagedTransport(protocol, publicKey, shortId, fingerprint,
                        "", "", "", "", xhttpPath, xhttpMode, "", "", "", "", 0);
            }
            if (XHTTP_ECH.equals(protocol)) {
                allowedFields(object, "path", "mode", "ech_config", "encryption");
                String xhttpPath = text(object, "path"), xhttpMode = text(object, "mode");
                if (!xhttpPath.matches("/ppvpn/[0-9a-f]{32}/")
                        || !"stream-up".equals(xhttpMode)) {
                    throw new IllegalArgumentException("Invalid managed XHTTP settings");
                }
                // Both the ECH list and the hybrid encryption string are fully validated before
                // the transport is built; the last three constructor arguments map to echConfig,
                // encryption and packetSize.
                String ech = echConfiguration(text(object, "ech_config"));
                String hybrid = mlkemEncryption(text(object, "encryption"));
                return new ManagedTransport(protocol, "", "", "", "", "", "", "",
                        xhttpPath, xhttpMode, "", "", "", "", 0,
                        ech, hybrid, "");
            }
            // GECKO is the salamander layout plus a fixed packet_size, stored in packetSize for
            // configure.
            if (GECKO.equals(protocol)) {
                allowedFields(object, "password", "obfs_password", "packet_size");
                String password = text(object, "password");
                String obfsPassword = text(object, "obfs_password");
                String packetSize = text(object, "packet_size");
                if (!password.matches("pph2g_[0-9a-f]{64}")
                        || !obfsPassword.matches("ppsala_[0-9a-f]{64}")
                        || !"512-1200".equals(packetSize)) {
                    throw new IllegalArgumentException("Invalid managed Gecko settings");
                }
                return new ManagedTransport(protocol, "", "", "", "", password,
                        "", "", "", "", obfsPassword, "", "", "", 0, "", "", packetSize);
            }
            if (HYSTERIA_ECH.equals(protocol)) {
                allowedFields(object, "password", "ech_config");
                String password = text(object, "password");
                if (!password.matches("pph2e_[0-9a-f]{64}")) {
                    throw new IllegalArgumentException("Invalid managed Hysteria credential");
                }
                String ech = echConfiguration(text(object, "ech_config"));
                return new ManagedTransport(protocol, "", "", "", "",
                        password, "", "", "", "", "", "", "", "", 0, ech, "", "");
            }
            if ("vless-xhttp-tls".equals(protocol)) {
                allowedFields(object, "path", "mode");
                String path = text(object, "path"), mode = text(object, "mode");
                if (!path.matches("/ppvpn/[0-9a-f]{32}/") || !"stream-up".equals(mode)) {
                    throw new IllegalArgumentException("Invalid managed XHTTP settings");
                }
                return new ManagedTransport(protocol, "", "", "", "", "", "", "",
                        path, mode, "", "", "", "", 0);
            }
            if ("hysteria2-salamander".equals(protocol)) {
                allowedFields(object, "password", "obfs_password");
                String password = text(object, "password");
                String obfsPassword = text(object, "obfs_password");
                if (!password.matches("pph2s_[0-9a-f]{64}")
                        || !obfsPassword.matches("ppsala_[0-9a-f]{64}")) {
                    throw new IllegalArgumentException("Invalid managed Hysteria credential");
                }
                return new ManagedTransport(protocol, "", "", "", "",
                        password, "", "", "", "", obfsPassword, "", "", "", 0);
            }
            // The WIREGUARD host must appear again, identically, as server_name, and all three
            // keys use the 32-byte padded Base64 form.
            if (WIREGUARD.equals(protocol)) {
                allowedFields(object, "public_key", "private_key",
                        "preshared_key", "address", "mtu");
                if (!host.equals(sni)) {
                    throw new IllegalArgumentException("Invalid WireGuard endpoint metadata");
                }
                String publicKey = wireguardKey(text(object, "public_key"));
                String privateKey = wireguardKey(text(object, "private_key"));
                String presharedKey = wireguardKey(text(object, "preshared_key"));
                String wireguardAddress = wireguardAddress(text(object, "address"));
                // mtu must be the JSON integer 1280; 1280.0 or a string fails.
                Object mtuValue = object.get("mtu");
                if ((!(mtuValue instanceof Integer)
                        && !(mtuValue instanceof Long))
                        || ((Number) mtuValue).longValue() != 1280) {
                    throw new IllegalArgumentException("Invalid WireGuard MTU");
                }
                byte[] decodedPrivate = Base64.getDecoder().decode(privateKey);
                // The secret key must already be clamped as an X25519 scalar
                boolean clamped = (decodedPrivate[0] & 7) == 0
                        && (decodedPrivate[31] & 0xc0) == 0x40;
                // The decoded copy is zeroed before the result is tested, so it is cleared whether
                // or not the check throws. Example: first byte 0x48 (low three bits clear) and
                // last byte 0x7F (top bits 01) pass; a last byte of 0xFF fails.
                Arrays.fill(decodedPrivate, (byte) 0);
                if (!clamped) {
                    throw new IllegalArgumentException("Invalid WireGuard secret key");
                }
                return new ManagedTransport(protocol, publicKey, "", "", "",
                        "", "", "", "", "", "", privateKey, presharedKey,
                        wireguardAddress, 1280);
            }
            // trojan-tls and HYSTERIA differ only in the credential prefix, chosen by protocol.
            if ("trojan-tls".equals(protocol) || HYSTERIA.equals(protocol)) {
                allowedFields(object, "password");
                String password = text(object, "password");
                String prefix = "trojan-tls".equals(protocol) ? "pptj_" : "pph2_";
                if (!password.matches(prefix + "[0-9a-f]{64}")) {
                    throw new IllegalArgumentException("Invalid managed credential");
                }
                return new ManagedTransport(protocol, "", "", "", "", password,
                        "", "");
            }
            // VMess carries no credential of its own; only the security option, which must be
            // "auto", is stored.
            if ("vmess-tls".equals(protocol)) {
                allowedFields(object, "security");
                String security = text(object, "security");
                if (!"auto".equals(security)) throw new IllegalArgumentException("Unsupported VMess security");
                return new ManagedTransport(protocol, "", "", "", "", "", "", security);
            }
            allowedFields(object, "method", "password");
            String method = text(object, "method"), password = text(object, "password");
            if (!"2022-blake3-aes-128-gcm".equals(method)) {
                throw new IllegalArgumentException("Unsupported Shadowsocks method");
            }
            // The stored password keeps the full "key:key" string; each half must be a canonical
            // 16-byte Base64 key.
            String[] parts = password.split(":", -1);
            if (parts.length != 2) throw new IllegalArgumentException("Invalid Shadowsocks credential");
            psk(parts[0]);
            psk(parts[1]);
            return new ManagedTransport(protocol, "", "", "", "", password, method, "");
        }
        // vless-tls and REALITY skip allowedFields; instead these credential and TLS override keys
        // are explicitly forbidden for both.
        for (String field : new String[]{
            "password", "method", "security", "allowInsecure", "pinned_peer_cert_sha256"
        }) {
            if (object.has(field)) {
                throw new IllegalArgumentException("Mixed managed transports");
            }
        }
        // vless-tls also may not carry REALITY fields, and its transport has every field empty
        // except protocol.
        if ("vless-tls".equals(protocol)) {
            for (String field : new String[]{"public_key", "short_id", "fingerprint", "flow"})
                if (object.has(field))
                    throw new IllegalArgumentException("Mixed managed transports");
            return new ManagedTransport(protocol, "", "", "", "");
        }
        if (object.has("relay")) throw new IllegalArgumentException("REALITY relay is not supported");
        String publicKey = text(object, "public_key");
        String shortId = text(object, "short_id"), fingerprint = text(object, "fingerprint");
        String flow = text(object, "flow");
        // Same 32-byte base64url rule as realityKey, written out inline.
        if (!publicKey.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Invalid REALITY public key");
        }
        byte[] bytes = Base64.getUrlDecoder().decode(publicKey);
        if (bytes.length != 32 || !Base64.getUrlEncoder().withoutPadding()
                .encodeToString(bytes).equals(publicKey)) {
            throw new IllegalArgumentException("Invalid REALITY public key");
        }
        if (!shortId.matches("[0-9a-f]{16}")) throw new IllegalArgumentException("Invalid REALITY short id");
        if (!"chrome".equals(fingerprint) || !"xtls-rprx-vision".equals(flow)) {
            throw new IllegalArgumentException("Unsupported REALITY settings");
        }
        // Only REALITY reaches this point, with fixed fingerprint "chrome" and flow
        // "xtls-rprx-vision".
        return new ManagedTransport(protocol, publicKey, shortId, fingerprint, flow);
    }

    /**
     * Compares all 20 fields by value; fields are never null because every constructor call passes
     * literals or validated strings, so the equals calls cannot fail. A null argument returns
     * false.
     */
    boolean same(ManagedTransport other) {
        return other != null && protocol.equals(other.protocol)
                && publicKey.equals(other.publicKey)
                && shortId.equals(other.shortId)
                && fingerprint.equals(other.fingerprint) && flow.equals(other.flow)
                && password.equals(other.password) && method.equals(other.method)
                && security.equals(other.security) && path.equals(other.path)
                && mode.equals(other.mode)
                && obfsPassword.equals(other.obfsPassword)
                && privateKey.equals(other.privateKey)
                && presharedKey.equals(other.presharedKey)
                && address.equals(other.address) && mtu == other.mtu
                && echConfig.equals(other.echConfig)
                && encryption.equals(other.encryption)
                && packetSize.equals(other.packetSize)
                && nativePayloadPassword.equals(other.nativePayloadPassword)
                && nativeTransportKey.equals(other.nativeTransportKey);
    }

    /**
     * Maps a protocol id to fixed display text; any value outside PROTOCOLS throws.
     */
    static String label(String protocol) {
        if (MASQUE.equals(protocol)) return "MASQUE · HTTP/2";
        if ("vless-tls".equals(protocol)) return "VLESS · TLS";
        if (REALITY.equals(protocol)) return "VLESS · REALITY · Vision";
        if ("trojan-tls".equals(protocol)) return "Trojan · TLS";
        if ("vmess-tls".equals(protocol)) return "VMess · TLS";
        if ("shadowsocks-2022".equals(protocol)) return "Shadowsocks 2022";
        if (HYSTERIA.equals(protocol)) return "Hysteria 2 · QUIC";
        if ("vless-xhttp-tls".equals(protocol)) return "VLESS · XHTTP · TLS";
        if ("hysteria2-salamander".equals(protocol)) return "Hysteria 2 + Salamander";
        if (WIREGUARD.equals(protocol)) return "WireGuard · IPv4";
        if (XHTTP_REALITY.equals(protocol)) return "VLESS · XHTTP · REALITY";
        if (XHTTP_ECH.equals(protocol)) return "VLESS · XHTTP · ECH + ML-KEM";
        if (GECKO.equals(protocol)) return "Hysteria 2 + Gecko";
        if (HYSTERIA_ECH.equals(protocol)) return "Hysteria 2 · ECH";
        if (TUIC.equals(protocol)) return "TUIC v5 · QUIC";
        if (ANYTLS.equals(protocol)) return "AnyTLS";
        if (SHADOWTLS3.equals(protocol)) return "ShadowTLS v3 + Shadowsocks 2022";
        if (MIERU.equals(protocol)) return "Mieru · TCP + UDP";
        if (NAIVE.equals(protocol)) return "NaiveProxy";
        if (SNELL6.equals(protocol)) return "Snell v6";
        if (TRUST.equals(protocol)) return "TrustTunnel";
        throw new IllegalArgumentException("Unsupported managed transport");
    }

    String label() { return label(protocol); }

    static void configure(JSONObject config, ManagedTransport transport, String sni)
            throws Exception {
        if (transport == null) throw new IllegalArgumentException("Missing managed transport");
        if ("vless-tls".equals(transport.protocol)) return;
        // outbounds[0] must exist with tag "proxy" and protocol "vless", and vnext[0], users[0]
        // and streamSettings are fetched before branching, so a config missing any of them throws
        // even for branches that later discard them.
        JSONObject outbound = config.getJSONArray("outbounds").getJSONObject(0);
        if (!"proxy".equals(text(outbound, "tag")) || !"vless".equals(text(outbound, "protocol"))) {
            throw new IllegalArgumentException("Unexpected managed outbound");
        }
        JSONObject vnext = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        JSONObject user = vnext.getJSONArray("users").getJSONObject(0);
        JSONObject stream = outbound.getJSONObject("streamSettings");
        // Replaces TLS with REALITY over TCP; server_name is supplied by the caller, not stored in
        // the transport.
        if (REALITY.equals(transport.protocol)) {
            user.put("flow", transport.flow);
            stream.remove("tlsSettings");
            stream.put("network", "tcp").put("security", "reality");
            stream.put("realitySettings", new JSONObject().put("serverName", sni)
                    .put("publicKey", transport.publicKey).put("shortId", transport.shortId)
                    .put("fingerprint", transport.fingerprint).put("spiderX", "/"));
            return;
        }
        // The endpoint and port are read before any branch replaces settings, since those branches
        // drop the vnext array they come from.
        String endpoint = text(vnext, "address");
        int port = vnext.getInt("port");
        if (!"127.0.0.1".equals(endpoint) || port < 1 || port > 65535) {
            throw new IllegalArgumentException("Managed transport must use the protected bridge");
        }
        // This bridge address object becomes the settings or server entry for MASQUE, Trojan,
        // Shadowsocks and the Hysteria family.
        JSONObject server = new JSONObject().put("address", endpoint).put("port", port);
        // For protocols ManagedNativeProfile.isExternal accepts, the outbound becomes a SOCKS
        // client of the bridge, dropping stream settings and mux.
        if (ManagedNativeProfile.isExternal(transport.protocol)) {
            outbound.put("protocol", "socks").put("settings", new JSONObject()
                    .put("servers", new JSONArray().put(server)));
            outbound.remove("streamSettings");
            outbound.remove("mux");
            return;
        }
        if (MASQUE.equals(transport.protocol)) {
            String id = uuid(text(user, "id"));
            String authority;
            if (sni.indexOf(':') >= 0) {
                numericHost(sni);
                authority = "[" + sni + "]:" + MASQUE_PORT;
            } else if (sni.matches("[0-9.]+")) {
                numericHost(sni);
                authority = sni + ":" + MASQUE_PORT;
            } else {
                dnsName(sni);
                authority = sni + ":" + MASQUE_PORT;
            }
            JSONObject tls = new JSONObject().put("serverName", sni)
                    .put("allowInsecure", false).put("minVersion", "1.3")
                    .put("alpn", new JSONArray().put("h2"));
            JSONObject masqueSettings = new JSONObject()
                    .put("user", id + "@managed.invalid")
                    .put("pass", transport.password)
                    .put("host", authority)
                    .put("path", transport.path);
            // streamSettings is replaced wholesale rather than edited, so earlier TLS options in
            // the config do not carry over.
            outbound.put("protocol", "masque").put("settings", server)
                    .put("streamSettings", new JSONObject().put("network", "masque")
                            .put("security", "tls").put("tlsSettings", tls)
                            .put("masqueSettings", masqueSettings));
            outbound.remove("mux");
            return;
        }
        if (XHTTP_REALITY.equals(transport.protocol)) {
            // REALITY variant of XHTTP: flow is removed, VLESS encryption is "none", and
            // tlsSettings is deleted in favour of realitySettings.
            user.remove("flow");
            user.put("encryption", "none");
            stream.remove("tlsSettings");
            stream.put("network", "xhttp").put("security", "reality");
            stream.put("realitySettings", new JSONObject().put("serverName", sni)
                    .put("publicKey", transport.publicKey).put("shortId", transport.shortId)
                    .put("fingerprint", transport.fingerprint).put("spiderX", "/"));
            stream.put("xhttpSettings", new JSONObject().put("host", sni)
                    .put("path", transport.path).put("mode", transport.mode));
        } else if (XHTTP_ECH.equals(transport.protocol)) {
            // The XHTTP_ECH transport puts its hybrid string in the VLESS user's encryption field;
            // the existing tlsSettings object must be present and is edited, losing its
            // fingerprint.
            user.remove("flow");
            user.put("encryption", transport.encryption);
            stream.put("network", "xhttp").put("security", "tls");
            JSONObject tls = stream.getJSONObject("tlsSettings");
            tls.remove("fingerprint");
            tls.put("serverName", sni).put("allowInsecure", false)
                    .put("minVersion", "1.3")
                    .put("alpn", new JSONArray().put("h2"))
                    .put("curvePreferences", new JSONArray()
                            .put("X25519MLKEM768"))
                    .put("echConfigList", transport.echConfig);
            stream.put("xhttpSettings", new JSONObject().put("host", sni)
                    .put("path", transport.path).put("mode", transport.mode));
        } else if ("vless-xhttp-tls".equals(transport.protocol)) {
            user.remove("flow");
            user.put("encryption", "none");
            // Same XHTTP layout as the ECH form but with plain TLS, minimum version 1.2.
            stream.put("network", "xhttp").put("security", "tls");
            stream.getJSONObject("tlsSettings").put("serverName", sni)
                    .put("allowInsecure", false).put("minVersion", "1.2")
                    .put("alpn", new JSONArray().put("h2"));
            stream.put("xhttpSettings", new JSONObject().put("host", sni)
                    .put("path", transport.path).put("mode", transport.mode));
        } else if (WIREGUARD.equals(transport.protocol)) {
            // The WIREGUARD peer endpoint is the local bridge, not the remote host, and routes all
            // IPv4 traffic.
            JSONObject peer = new JSONObject()
                    .put("endpoint", endpoint + ":" + port)
                    .put("publicKey", transport.publicKey)
                    .put("preSharedKey", transport.presharedKey)
                    .put("allowedIPs", new JSONArray().put("0.0.0.0/0"));
            // The settings object replaces vnext entirely; mtu is written as the literal 1280,
            // matching the only value parse accepts, and two fixed resolver addresses are set as
            // remote DNS.
            JSONObject settings = new JSONObject()
                    .put("secretKey", transport.privateKey)
                    .put("address", new JSONArray().put(transport.address))
                    .put("mtu", 1280)
                    .put("noKernelTun", true)
                    .put("remoteDNS", new JSONArray()
                            .put("1.1.1.1").put("9.9.9.9"))
                    .put("peers", new JSONArray().put(peer));
            outbound.put("protocol", "wireguard").put("settings", settings);
            outbound.remove("streamSettings");
        } else if ("vmess-tls".equals(transport.protocol)) {
            // VMess edits the existing user and keeps vnext and streamSettings; only the protocol
            // name and user security change.
            user.remove("encryption");
            user.remove("flow");
            user.put("security", transport.security);
            outbound.put("protocol", "vmess");
        } else if ("trojan-tls".equals(transport.protocol)) {
            // Trojan keeps streamSettings but replaces vnext with a servers list holding the
            // bridge and password.
            server.put("password", transport.password);
            outbound.put("protocol", "trojan").put("settings", new JSONObject()
                    .put("servers", new JSONArray().put(server)));
        } else if ("shadowsocks-2022".equals(transport.protocol)) {
            // Shadowsocks drops streamSettings, so no TLS wraps this outbound.
            server.put("method", transport.method).put("password", transport.password);
            outbound.put("protocol", "shadowsocks").put("settings", new JSONObject()
                    .put("servers", new JSONArray().put(server)));
            outbound.remove("streamSettings");
        } else if (HYSTERIA.equals(transport.protocol)
                || "hysteria2-salamander".equals(transport.protocol)
                || GECKO.equals(transport.protocol)
                || HYSTERIA_ECH.equals(transport.protocol)) {
            // All four Hysteria variants share one layout: QUIC over TLS 1.3 with ALPN h3 and the
            // password as auth, on the existing tlsSettings.
            server.put("version", 2);
            outbound.put("protocol", "hysteria").put("settings", server);
            stream.put("network", "hysteria").put("security", "tls");
            stream.getJSONObject("tlsSettings").put("serverName", sni)
                    .put("allowInsecure", false).put("minVersion", "1.3")
                    .put("alpn", new JSONArray().put("h3"));
            stream.put("hysteriaSettings", new JSONObject()
                    .put("version", 2).put("auth", transport.password)
                    .put("udpIdleTimeout", 60));
            if ("hysteria2-salamander".equals(transport.protocol) || GECKO.equals(transport.protocol)) {
                JSONObject salamanderSettings = new JSONObject()
                        .put("password", transport.obfsPassword);
                if (GECKO.equals(transport.protocol)) {
                    salamanderSettings.put("packetSize", transport.packetSize);
                }
                JSONObject salamander = new JSONObject()
                        .put("type", "salamander")
                        .put("settings", salamanderSettings);
                stream.put("finalmask", new JSONObject()
                        .put("udp", new JSONArray().put(salamander)));
            } else if (HYSTERIA_ECH.equals(transport.protocol)) {
                // HYSTERIA_ECH instead drops the fingerprint and adds the ECH list and the hybrid
                // curve preference.
                JSONObject tls = stream.getJSONObject("tlsSettings");
                tls.remove("fingerprint");
                tls.put("echConfigList", transport.echConfig)
                        .put("curvePreferences", new JSONArray()
                                .put("X25519MLKEM768"));
            }
        } else {
            // Any protocol not matched above throws, including a native protocol that
            // ManagedNativeProfile.isExternal does not accept.
            throw new IllegalArgumentException("Unsupported managed transport");
        }
    }

}
