/*
 * Stores the user's ad-filter on/off flag in a private "ad_filter" preferences file, where it
 * defaults to enabled.
 */
package com.alex.lavkavpn;

import android.content.Context;

/** Пользовательский переключатель фильтра рекламы. */
final class AdFilter {
    static boolean enabled(Context c) {
        return c.getSharedPreferences("ad_filter", 0).getBoolean("enabled", true);
    }

    static void setEnabled(Context c, boolean enabled) {
        c.getSharedPreferences("ad_filter", 0).edit().putBoolean("enabled", enabled).apply();
    }
}
