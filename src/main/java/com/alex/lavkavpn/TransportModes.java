/*
 * Names the transport modes as string constants and classifies them: secure, UDP-based, known,
 * external, plus each mode's default port and display label. The candidates overloads build the
 * ordered list of modes to try. An explicit mode is returned alone; for AUTO the list is the
 * allowed secure modes, then the allowed additional modes, then four base fallbacks, optionally
 * with a pinned mode moved to the front. Part of the classification is delegated to
 * ManagedProtocols.
 */
package com.alex.lavkavpn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

final class TransportModes {
    static final String XHTTP = "xhttp", DISORDER = "disorder";
    static final String DIRECT = "direct", SSH = "ssh";
    static final String PQ_ECH = "pq_ech";
    static final String HY_GECKO = "hy_gecko", HY_SALAMANDER = "hy_salamander", HY_ECH = "hy_ech";
    static final String TUIC = "tuic", AWG = "awg";
    static final String MASQUE = "masque", NAIVE = "naive", TRUST = "trust", ANYTLS = "anytls";
    static final String SHADOWTLS = "shadowtls", MIERU = "mieru", SNELL = "snell", SUDOKU = "sudoku";
    static final String SNELL_ECH = "snell_ech", MANAGED_TLS = "managed_tls", AUTO = "auto";
    static final String[] COMBINED = {SNELL_ECH};
    static final String[] ADDITIONAL = {
            MASQUE, NAIVE, TUIC, AWG, TRUST, ANYTLS, SHADOWTLS, MIERU, SNELL, SUDOKU};
    static final String[] SECURE = {PQ_ECH, HY_GECKO, HY_ECH, HY_SALAMANDER};

    /**
     * The flag only swaps SSH and DIRECT; XHTTP always leads and DISORDER is always last.
     */
    static String[] candidates(boolean sshIsLastResort) {
        return sshIsLastResort
                ? new String[] {XHTTP, SSH, DIRECT, DISORDER}
                : new String[] {XHTTP, DIRECT, SSH, DISORDER};
    }

    static String[] candidates(boolean sshIsLastResort, Set<String> allowed, String mode) {
        if (!AUTO.equals(mode)) {
            // An explicit mode must be known, and a secure mode must also be present in allowed.
            // DIRECT, SSH, DISORDER and XHTTP pass without being allowed.
            if (!known(mode) || secure(mode) && !allowed.contains(mode))
                throw new IllegalArgumentException("Выбранный режим ещё не настроен");
            return new String[] {mode};
        }
        List<String> result = new ArrayList<>();
        // The AUTO list follows array order, not set order. For allowed {tuic, hy_ech} it gives
        // hy_ech, tuic, xhttp, direct, ssh, disorder. SNELL_ECH and managed modes are not added
        // here even when allowed.
        for (String candidate : SECURE) if (allowed.contains(candidate)) result.add(candidate);
        for (String candidate : ADDITIONAL) if (allowed.contains(candidate)) result.add(candidate);
        Collections.addAll(result, candidates(sshIsLastResort));
        return result.toArray(new String[0]);
    }

    // Закреплённый режим возвращается первым, остальные остаются резервами.
    static String[] candidates(boolean sshIsLastResort, Set<String> allowed,
                               String mode, String pinned) {
        String[] result = candidates(sshIsLastResort, allowed, mode);
        // Pinning applies only in AUTO and only when the pinned mode already appears in the list.
        // Starting at index 1 skips a mode that is already first. For example, pinning ssh in
        // [xhttp, direct, ssh, disorder] gives [ssh, xhttp, direct, disorder].
        if (AUTO.equals(mode) && pinned != null) {
            for (int index = 1; index < result.length; index++) {
                if (pinned.equals(result[index])) {
                    // Shifts the entries before the pinned one right by one, overwriting its old
                    // slot, so the other modes keep their relative order.
                    System.arraycopy(result, 0, result, 1, index);
                    result[0] = pinned;
                    break;
                }
            }
        }
        return result;
    }

    static boolean additional(String mode) {
        for (String candidate : ADDITIONAL) if (candidate.equals(mode)) return true;
        return false;
    }

    static boolean external(String mode) {
        // Covers SNELL_ECH and every additional mode except MASQUE.
        return SNELL_ECH.equals(mode) || additional(mode) && !MASQUE.equals(mode);
    }

    static boolean secure(String mode) {
        // Returns true for managed modes, managed_reality, SECURE, ADDITIONAL, SNELL_ECH and
        // MANAGED_TLS. It returns false for DIRECT, SSH, DISORDER, XHTTP and AUTO.
        if (ManagedProtocols.isManagedMode(mode)) return true;
        if ("managed_reality".equals(mode)) return true;
        for (String candidate : SECURE) if (candidate.equals(mode)) return true;
        return additional(mode) || SNELL_ECH.equals(mode) || MANAGED_TLS.equals(mode);
    }

    static boolean udp(String mode) {
        if (ManagedProtocols.isManagedUdpMode(mode)) return true;
        return HY_GECKO.equals(mode) || HY_SALAMANDER.equals(mode) || HY_ECH.equals(mode)
                || TUIC.equals(mode) || AWG.equals(mode);
    }

    static boolean known(String mode) {
        // AUTO is not known, which is why the three-argument candidates handles AUTO before
        // calling this.
        return secure(mode) || DIRECT.equals(mode) || SSH.equals(mode) || DISORDER.equals(mode) || XHTTP.equals(mode);
    }

    /**
     * Returns default server ports, some of which are shared: SNELL_ECH, PQ_ECH and HY_SALAMANDER
     * all use 8443. Any mode not listed, managed ones included, gets 443, except SSH, which gets
     * 22.
     */
    static int port(String mode) {
        if (SNELL_ECH.equals(mode)) return 8443;
        if (ANYTLS.equals(mode)) return 30443;
        if (SHADOWTLS.equals(mode)) return 31443;
        if (MIERU.equals(mode)) return 32443;
        if (SNELL.equals(mode)) return 33443;
        if (SUDOKU.equals(mode)) return 34443;
        if (MASQUE.equals(mode) || TUIC.equals(mode)) return 10443;
        if (NAIVE.equals(mode) || AWG.equals(mode)) return 20443;
        if (TRUST.equals(mode)) return 9443;
        if (PQ_ECH.equals(mode) || HY_SALAMANDER.equals(mode)) return 8443;
        if (HY_ECH.equals(mode)) return 9443;
        return SSH.equals(mode) ? 22 : 443;
    }

    static String label(String mode) {
        // The managed label takes precedence. A null from ManagedProtocols falls through to the
        // fixed labels, and any unmatched mode gets the direct label.
        String managed = ManagedProtocols.modeLabel(mode);
        if (managed != null) return managed;
        if ("managed_reality".equals(mode)) return "VLESS + REALITY · Vision";
        if (MANAGED_TLS.equals(mode)) return "VLESS · TLS · персональный ключ";
        if (AUTO.equals(mode)) return "Автоматически · с резервными режимами";
        if (SNELL_ECH.equals(mode)) return "Snell v6 поверх Xray ECH + ML-KEM";
        if (PQ_ECH.equals(mode)) return "Xray · ECH + ML-KEM · XHTTP";
        if (HY_GECKO.equals(mode)) return "Hysteria 2 + Gecko";
        if (HY_SALAMANDER.equals(mode)) return "Hysteria 2 + Salamander";
        if (HY_ECH.equals(mode)) return "Hysteria 2 + ECH";
        if (MASQUE.equals(mode)) return "MASQUE · HTTP/2";
        if (NAIVE.equals(mode)) return "NaïveProxy · Chromium HTTPS";
        if (TUIC.equals(mode)) return "TUIC v5 · QUIC";
        if (AWG.equals(mode)) return "AmneziaWG 3.1";
        if (TRUST.equals(mode)) return "TrustTunnel · HTTP/2";
        if (ANYTLS.equals(mode)) return "AnyTLS · TLS 1.3";
        if (SHADOWTLS.equals(mode)) return "ShadowTLS v3 + Shadowsocks 2022";
        if (MIERU.equals(mode)) return "Mieru · TCP";
        if (SNELL.equals(mode)) return "Snell v6 · маскировка трафика";
        if (SUDOKU.equals(mode)) return "Sudoku · ChaCha20-Poly1305";
        if (XHTTP.equals(mode)) return "XHTTP + REALITY · HTTP/2";
        if (DISORDER.equals(mode)) return "VLESS/REALITY · Disorder (резерв)";
        return SSH.equals(mode) ? "Резерв для SIM · VLESS/REALITY внутри SSH" : "VLESS/REALITY напрямую";
    }
}
