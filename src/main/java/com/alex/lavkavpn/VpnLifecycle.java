package com.alex.lavkavpn;

/**
 * Единые политики VpnService для ручного старта и предварительно
 * разрешённого постоянного VPN Android.
 */
final class VpnLifecycle {
    static final String START = "com.alex.lavkavpn.START";
    static final String SYSTEM = "android.net.VpnService";

    static boolean shouldStart(String action, boolean storedEnabled,
                               boolean alwaysOn, boolean lockdown) {
        // START and SYSTEM always start. A null action starts only if the stored setting,
        // always-on or lockdown asks for it. Any other action never starts.
        return START.equals(action) || SYSTEM.equals(action)
                || (action == null
                        && (storedEnabled || alwaysOn || lockdown));
    }

    /** Повторные попытки разрешены всегда. */
    static boolean retryAllowed(boolean startingIntent, int failures) {
        return true;
    }

    /**
     * Задержка повтора: 10/20/30/40/50/60 секунд.
     */
    static long retryDelay(int attempt) {
        // The attempt is clamped to 1..6. Attempt 0 or a negative value gives 10 s, attempt 3
        // gives 30 s, and attempt 9 gives 60 s.
        return 10_000L * Math.max(1, Math.min(attempt, 6));
    }
}
