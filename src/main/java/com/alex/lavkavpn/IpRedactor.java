package com.alex.lavkavpn;

import java.util.regex.Pattern;

/** Masks the server and exit addresses, and any other IP literal, for screenshots. */
final class IpRedactor {
    static final String MASK = "•••";
    private static final Pattern IPV4 =
            Pattern.compile("(?<![0-9.])(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?![0-9])");
    // A hex letter or "::" is required, so clock times such as 12:30:45 stay readable.
    private static final Pattern IPV6 = Pattern.compile("(?<![0-9A-Za-z:])"
            + "(?=[0-9A-Fa-f:]*(?:::|[A-Fa-f]))(?:[0-9A-Fa-f]{0,4}:){2,7}[0-9A-Fa-f]{0,4}"
            + "(?![0-9A-Za-z:])");

    private IpRedactor() { }

    static String redact(String text, String serverHost, String exitIp) {
        if (text == null) return "";
        text = literal(text, serverHost);
        text = literal(text, exitIp);
        text = IPV6.matcher(text).replaceAll(MASK);
        return IPV4.matcher(text).replaceAll(MASK);
    }

    /** The "—" placeholder and blank values are left alone. */
    private static String literal(String text, String value) {
        if (value == null || value.isBlank() || "—".equals(value)) return text;
        return text.replace(value, MASK);
    }
}
