/*
 * Picks a working entry route by racing HTTPS health checks through each route's proxy on one
 * network, and caches the winner per network in a shared LRU of eight entries. select builds a
 * short-lived instance bound to the network, hands it to EntryRace as the probe, and closes it
 * afterward so that probes still running are disconnected. reachable and close coordinate through
 * the active list and its lock.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.LruCache;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/** Race-selects a reachable entry route, remembering the last choice per network. */
final class EntryHealth implements CountryRoute.Probe, AutoCloseable {
    /**
     * Shared across calls; the remembered route becomes the first candidate the next time the same
     * network is used.
     */
    private static final LruCache<Network, CountryRoute> recent = new LruCache<>(8);
    private final Network network;
    private final List<HttpsURLConnection> active = new ArrayList<>(2);
    private boolean closed;

    private EntryHealth(Network network) { this.network = network; }

    static CountryRoute select(Context context) throws IOException {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = LavkaVpnService.hasLiveService()
            ? ManagedApi.physicalNetwork(context)
            : manager.getActiveNetwork();
        if (network == null) throw new IOException("PPVPN entry unavailable");
        CountryRoute remembered = recent.get(network);
        try (EntryHealth health = new EntryHealth(network)) {
            CountryRoute selected = EntryRace.select(
                remembered == null ? CountryRoute.NL : remembered, health);
            recent.put(network, selected);
            return selected;
        }
    }

    @Override public boolean reachable(CountryRoute route) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) network.openConnection(
                new URL("https://health.example/control/healthz"), route.proxy());
            // Checking closed and registering under one lock means either close sees this
            // connection or this probe sees closed and gives up.
            synchronized (active) { if (closed) return false; active.add(connection); }
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(2_200);
            connection.setReadTimeout(2_200);
            // Only 200 counts; redirects are not followed, so a 3xx is treated as unreachable.
            return connection.getResponseCode() == 200;
        } catch (IOException ignored) {
            return false;
        } finally {
            if (connection != null) {
                synchronized (active) { active.remove(connection); }
                connection.disconnect();
            }
        }
    }

    /**
     * Disconnects a snapshot of live connections outside the lock, which aborts blocked probes so
     * they return false.
     */
    @Override public void close() {
        List<HttpsURLConnection> cancel;
        synchronized (active) {
            closed = true;
            cancel = new ArrayList<>(active);
        }
        for (HttpsURLConnection open : cancel) open.disconnect();
    }
}
