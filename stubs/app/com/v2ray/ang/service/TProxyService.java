// Stand-in for the native packet handler (hev-socks5-tunnel behind TProxyService), which no
// registry serves.
package com.v2ray.ang.service;

public final class TProxyService {
    private TProxyService() {
    }

    public static boolean TProxyStartService(String configPath, int fd) {
        return false;
    }

    public static void TProxyStopService() {
    }

    public static boolean TProxyIsRunning() {
        return false;
    }

    public static long[] TProxyGetStats() {
        return new long[0];
    }
}
