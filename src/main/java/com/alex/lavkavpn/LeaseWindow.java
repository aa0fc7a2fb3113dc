/*
 * Turns a server lifetime (expires minus issued, 1 to 300) into a local deadline by adding that
 * many seconds, in milliseconds, to the observed time, and rejects it if it ends by
 * protectedUntil.
 */
package com.alex.lavkavpn;

final class LeaseWindow {
    private final long deadline;

    LeaseWindow(long issued, long expires, long observed, long protectedUntil) {
        long ttl = expires - issued;
        if (issued <= 0 || ttl < 1 || ttl > 300 || observed < 0 || protectedUntil < observed) {
            throw new IllegalArgumentException("Invalid authorization interval");
        }
        // For example, issued 1000 and expires 1300 with observed 50000 give ttl 300 and deadline
        // 350000.
        deadline = observed + ttl * 1_000L;
        if (deadline <= protectedUntil) throw new IllegalArgumentException("Authorization already expired");
    }

    boolean valid(long now) {
        return now >= 0 && now < deadline;
    }

    boolean refreshDue(long now) {
        // Refresh falls due 210 s before the deadline, 90 s after observed for a 300 s ttl; a ttl
        // under 210 is due at once.
        return now >= deadline - 210_000L;
    }

    long remainingMillis(long now) {
        return Math.max(0L, deadline - now);
    }
}
