/*
 * Keeps at most one Wi-Fi low-latency lock, holding it while the given network is a Wi-Fi network
 * that is not a VPN and dropping it otherwise. The single static lock field is shared by update
 * and release.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

final class WifiLatency {
    private static WifiManager.WifiLock lock;

    private static boolean wifi(Context context, Network network) {
        // Returns false below API level 29, the level that introduced the low-latency lock mode,
        // so older devices always take the release path.
        if (context == null || network == null || Build.VERSION.SDK_INT < 29) return false;
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities =
            manager == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null
            && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    static void update(Context context, Network network) {
        if (!wifi(context, network)) {
            release();
            return;
        }
        // A lock that is already held is kept, so repeated updates never stack locks.
        if (lock != null) return;
        WifiManager manager = context.getSystemService(WifiManager.class);
        if (manager == null) return;
        try {
            WifiManager.WifiLock next = manager.createWifiLock(
                WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "PPVPN-foreground-latency");
            // Without reference counting, one release frees the lock however many times it was
            // acquired.
            next.setReferenceCounted(false);
            next.acquire();
            // The field is set only after acquire succeeds, so a failure leaves it null and the
            // next update tries again.
            lock = next;
        } catch (RuntimeException caught) {
            Log.w("PPVPN", "Wi-Fi low latency unavailable", caught);
        }
    }

    static void release() {
        WifiManager.WifiLock held = lock;
        // The field is cleared before releasing, so a failing release leaves no stale lock and
        // repeated calls do nothing.
        lock = null;
        if (held == null) return;
        try {
            held.release();
        } catch (RuntimeException caught) {
            Log.w("PPVPN", "Wi-Fi latency release failed", caught);
        }
    }

    private WifiLatency() {}
}
