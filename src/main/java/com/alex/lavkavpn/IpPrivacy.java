/*
 * Keeps a "hide_ip" flag in the "privacy" preferences; when it is set, display passes text through
 * IpRedactor with the server host and exit IP.
 */
package com.alex.lavkavpn;

import android.content.Context;

final class IpPrivacy {
    static boolean hidden(Context context) {
        // A null context counts as not hidden.
        return context != null && context.getSharedPreferences("privacy", Context.MODE_PRIVATE)
                .getBoolean("hide_ip", false);
    }

    static boolean toggle(Context context) {
        boolean hide = !hidden(context);
        context.getSharedPreferences("privacy", Context.MODE_PRIVATE).edit()
                .putBoolean("hide_ip", hide).apply();
        return hide;
    }

    static String display(Context context, String text) {
        return hidden(context)
                ? IpRedactor.redact(text, LavkaVpnService.serverHost(), AppState.exitIp)
                : (text == null ? "" : text);
    }
}
