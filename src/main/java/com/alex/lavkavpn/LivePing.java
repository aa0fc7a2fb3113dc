/*
 * Measures round-trip time to the route returned by the current Probe about every 3 seconds while
 * an activity is resumed, and exposes the latest fresh result as display text. A 250 ms tick on
 * the main looper detects route changes and starts at most one measurement on a single daemon
 * worker thread. Each measurement also gets a 4 s timeout that cancels it. The worker posts its
 * result back to the main looper, and publish keeps it only if it is still the current request,
 * generation and route. The generation counter is bumped by stop, reset and route changes, which
 * voids in-flight and stored samples, and value() rechecks generation, route and a 6 s age limit
 * before showing a number.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

final class LivePing {
    /**
     * Minimum gap between measurement starts; the timeout and maximum age are longer, so a sample
     * measured at t=0 stays visible until t=6000 even if the round started at t=3000 has not
     * published yet.
     */
    private static final long INTERVAL_MS = 3_000L;
    private static final long TIMEOUT_MS = 4_000L;
    private static final long MAX_AGE_MS = 6_000L;
    /**
     * The fields below without volatile (currentRoute, nextAt, request) are read and written by
     * tick, publish, cancelRequest and the block reset posts, all of which run on this handler's
     * looper.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps measurements from overlapping; the daemon flag means this thread alone
     * does not keep the process's JVM running.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ppvpn-live-ping");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set when a job is queued and cleared in measure's finally, so a new job cannot start while
     * the worker is still inside probe.measure, even after cancelRequest has already dropped the
     * request.
     */
    private static final AtomicBoolean working = new AtomicBoolean();
    /**
     * Each Request and Sample records the value at creation; any bump makes them stale for publish
     * and value().
     */
    private static final AtomicLong generation = new AtomicLong();
    private static volatile Probe probe = new VpnPingProbe();
    private static volatile Activity owner;
    private static volatile Context context;
    private static volatile Sample sample;
    private static String currentRoute;
    private static long nextAt;
    private static Request request;

    interface Probe {
        String route();
        long measure(String route, NetworkProbe.Cancellation cancellation) throws Exception;
    }

    static Context context() {
        return context;
    }

    /**
     * Resuming the same activity twice is a no-op; a different activity first stops the previous
     * owner's loop, then the posted tick restarts it.
     */
    static void resume(Activity activity) {
        if (owner == activity) return;
        stop();
        owner = activity;
        context = activity.getApplicationContext();
        main.post(tick);
    }

    /**
     * Ignored for an activity that is not the owner, so a late pause from an old screen cannot
     * stop the loop of the newer one.
     */
    static void pause(Activity activity) {
        if (owner == activity) stop();
    }

    private static void stop() {
        WifiLatency.release();
        main.removeCallbacks(tick);
        cancelRequest();
        generation.incrementAndGet();
        owner = null;
        sample = null;
        context = null;
        currentRoute = null;
        nextAt = 0L;
    }

    /**
     * Generation and sample are cleared at once from any thread, so value() hides the old number
     * immediately; the looper-only fields are cleared in the posted block.
     */
    static void reset() {
        generation.incrementAndGet();
        sample = null;
        main.post(() -> {
            WifiLatency.release();
            cancelRequest();
            currentRoute = null;
            nextAt = 0L;
        });
    }

    private static String route() {
        // A null route stops new measurements and, compared with the last route, counts as a route
        // change in tick.
        if (owner == null || !AppState.active || !AppState.verified || AppState.checking) return null;
        return probe.route();
    }

    private static final Runnable tick = LivePing::tick;

    private static void tick() {
        if (owner == null) return;
        String route = route();
        // On a change, the old request is cancelled and generation bumped so its late result is
        // dropped; nextAt=0 lets the new route be measured on this same tick.
        if (!Objects.equals(route, currentRoute)) {
            updateWifi(route);
            cancelRequest();
            generation.incrementAndGet();
            sample = null;
            currentRoute = route;
            nextAt = 0L;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: a tick at now=10000 starts a request and sets nextAt=13000; even if the result
        // publishes at 10400, the ticks until 13000 start nothing.
        if (route != null && request == null && now >= nextAt && working.compareAndSet(false, true)) {
            Request probe = new Request(route);
            request = probe;
            nextAt = now + INTERVAL_MS;
            // If this fires first, the cancellation makes the probe or its later check throw, and
            // measure publishes -1.
            main.postDelayed(probe.timeout, TIMEOUT_MS);
            worker.execute(() -> measure(probe));
        }
        main.postDelayed(tick, 250L);
    }

    private static void updateWifi(String route) {
        LavkaVpnService service = route == null ? null : LavkaVpnService.forPing();
        WifiLatency.update(context, service == null ? null : service.pingNetwork());
    }

    private static void measure(Request probe) {
        long rtt = -1L;
        try {
            probe.cancellation.check();
            rtt = LivePing.probe.measure(probe.route, probe.cancellation);
            probe.cancellation.check();
        } catch (Exception expected) {
            // A failed or cancelled probe is published as -1 (no sample).
        } finally {
            working.set(false);
        }
        // Copied into an effectively final local so the lambda can capture it.
        long measured = rtt;
        main.post(() -> publish(probe, measured));
    }

    private static void publish(Request probe, long rtt) {
        // The timeout is removed before the staleness checks, so it does not stay queued after a
        // dropped result.
        main.removeCallbacks(probe.timeout);
        if (request != probe) return;
        request = null;
        if (generation.get() != probe.generation || !probe.route.equals(route())) return;
        try {
            // Catches a timeout that fired after the worker's last check but before this ran; the
            // result is then discarded rather than shown.
            probe.cancellation.check();
            sample = rtt >= 0L ? new Sample(probe, rtt) : null;
        } catch (IOException cancelled) {
            sample = null;
        }
    }

    private static void cancelRequest() {
        Request probe = request;
        if (probe == null) return;
        main.removeCallbacks(probe.timeout);
        probe.cancellation.cancel();
        request = null;
    }

    static String value() {
        Sample result = sample;
        // Example: a sample measured at 20000 is shown when read at 25999 and replaced by the dash
        // at 26000; a changed route or generation also gives the dash.
        if (result == null || generation.get() != result.generation
                || !result.route.equals(route())
                || SystemClock.elapsedRealtime() - result.measuredAt >= MAX_AGE_MS) return "—";
        return result.millis + " мс";
    }

    static String details() {
        // Russian only when the effective language starts with "ru"; otherwise the English text is
        // used and the unit in value() is switched from "мс" to "ms".
        boolean ru = context != null && AppLanguage.effective(context).startsWith("ru");
        if (!ru) return "Live TCP ping to the VPN ingress: " + value().replace("мс", "ms")
                + ". Updated every 3 seconds while the home screen is open. Measures one connection handshake. With a UDP transport, uses a separate TCP connection to the same ingress server. The VPN service verifies the exit IP separately.";
        return "Живой TCP-пинг до входного VPN-сервера: " + value()
                + ". Обновляется каждые 3 секунды на открытом главном экране. Измеряет установление одного соединения. Для UDP-протокола используется отдельное TCP-соединение с тем же входным сервером. Выходной IP отдельно проверяет VPN-служба.";
    }

    private static final class Sample {
        final String route;
        final long generation;
        final long millis;
        final long measuredAt;
        Sample(Request probe, long millis) {
            route = probe.route;
            generation = probe.generation;
            this.millis = millis;
            // Timestamp is taken when publish runs on the main looper, not when the worker
            // finished measuring.
            measuredAt = SystemClock.elapsedRealtime();
        }
    }

    private static final class Request {
        final String route;
        final long generation;
        final NetworkProbe.Cancellation cancellation = new NetworkProbe.Cancellation();
        /**
         * Held as one Runnable instance so publish and cancelRequest can remove the exact callback
         * that tick posted.
         */
        final Runnable timeout = cancellation::cancel;
        Request(String route) {
            this.route = route;
            generation = LivePing.generation.get();
        }
    }

    private LivePing() {}
}
