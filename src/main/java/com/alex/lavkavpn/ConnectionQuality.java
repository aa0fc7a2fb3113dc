/*
 * Turns VPN readiness and two latency strings into a Sample holding a state, a source,
 * milliseconds and a 0–5 bar level. read reports OFF or CONNECTING when the VPN is not ready.
 * Otherwise it prefers a parseable TCP latency over an HTTPS one and grades each against its own
 * threshold table. With neither it reports UNKNOWN.
 */
package com.alex.lavkavpn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ConnectionQuality {
    enum State { OFF, CONNECTING, UNKNOWN, MEASURED }
    enum Source { NONE, TCP, HTTPS }

    static final class Sample {
        final State state;
        final Source source;
        final int millis;
        final int bars;

        private Sample(State state, Source source, int millis, int bars) {
            this.state = state;
            this.source = source;
            this.millis = millis;
            this.bars = bars;
        }
    }

    /**
     * Upper bounds in milliseconds for 5, 4, 3 and 2 bars; anything above the last gets 1. The
     * HTTPS limits are larger, so the same delay earns more bars over HTTPS.
     */
    private static final int[] TCP_LIMITS = {60, 120, 220, 400};
    private static final int[] HTTPS_LIMITS = {300, 700, 1500, 3000};
    /**
     * The whole trimmed string must be one to nine digits plus a Russian or English millisecond
     * suffix, so "42 ms" gives 42 and anything else gives -1.
     */
    private static final Pattern LATENCY = Pattern.compile("([0-9]{1,9})\\s*(?:мс|ms)");

    private ConnectionQuality() {
    }

    private static int millis(String value) {
        if (value == null) return -1;
        Matcher matcher = LATENCY.matcher(value.trim());
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    /**
     * Example with the TCP table: 150 ms fails 60 and 120 and passes 220, so it returns 3; 500 ms
     * passes none and returns 1.
     */
    private static int level(int millis, int[] limits) {
        int bars = 5;
        for (int limit : limits) {
            if (millis <= limit) return bars;
            bars--;
        }
        return bars;
    }

    private static Sample absent(State state) {
        return new Sample(state, Source.NONE, -1, 0);
    }

    static Sample read(boolean vpnReady, boolean connecting, String tcpLatency, String httpsLatency) {
        if (!vpnReady) {
            return absent(connecting ? State.CONNECTING : State.OFF);
        }

        int tcp = millis(tcpLatency);
        if (tcp >= 0) {
            return new Sample(State.MEASURED, Source.TCP, tcp, level(tcp, TCP_LIMITS));
        }

        int https = millis(httpsLatency);
        if (https >= 0) {
            return new Sample(State.MEASURED, Source.HTTPS, https, level(https, HTTPS_LIMITS));
        }
        return absent(State.UNKNOWN);
    }
}
