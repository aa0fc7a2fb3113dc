/*
 * Stores the diagnostics on/off flag in private shared preferences, defaulting to off.
 */
package com.alex.lavkavpn;

import android.content.Context;

/** Локальный флаг самоочищающейся диагностики. */
final class DiagnosticSettings {
    static boolean enabled(Context context) {
        return context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
            .getBoolean("enabled", false);
    }
    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    static boolean save(Context context, boolean value) {
        return context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", value).commit();
    }
}
