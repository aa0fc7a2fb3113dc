/*
 * Runs a single-use latency comparison of transport modes, one mode at a time, on a background
 * daemon thread. start keeps the selected names found in MODES, shuffles them and launches run.
 * For each mode, run creates an Attempt through the Host under a per-mode timeout, discards a
 * warm-up sample, takes three timed samples and stores a Result. The worker, cancel and snapshot
 * share state under the object's monitor. cancel reaches the live attempt through the active and
 * token fields. A Host.current change ends the whole run and clears the results.
 */
package com.alex.lavkavpn;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Последовательное сравнение режимов. */
final class ModeComparison {
    interface Attempt extends Closeable {
        void start(NetworkProbe.Cancellation cancellation) throws Exception;

        long sample(NetworkProbe.Cancellation cancellation) throws Exception;

        void cancel();
    }

    interface Host {
        boolean current();

        Attempt create(String mode);
    }

    static final String[] MODES = {"naive", "trust", "anytls", "shadowtls", "mieru", "snell",
        "sudoku"};

    private final Host host;
    private final List<Result> results = new ArrayList<>();
    /**
     * This is the per-mode budget covering start, the warm-up and all three samples; the
     * one-argument constructor sets it to 12 000 ms.
     */
    private final long timeoutMillis;
    private boolean cancelled;
    private boolean running;
    private Attempt active;
    private NetworkProbe.Cancellation token;
    private String message = "Готов к сравнению";

    ModeComparison(Host host, long timeoutMillis) {
        this.host = host;
        this.timeoutMillis = timeoutMillis;
    }

    ModeComparison(Host host) {
        this(host, 12_000L);
    }

    synchronized Snapshot snapshot() {
        // valid turns false once cancel has run. The Snapshot constructor copies results, so later
        // additions never show through a snapshot.
        return new Snapshot(running, !cancelled, message, results);
    }

    boolean current() {
        return host.current();
    }

    synchronized void start(Set<String> selected) {
        // Rejects a call while running and any call after a run that was cancelled or stored at
        // least one result.
        if (running || cancelled || !results.isEmpty()) {
            throw new IllegalStateException("Сравнение уже запускалось");
        }
        List<String> shuffled = new ArrayList<>();
        // Iterating MODES rather than selected drops unknown names before the shuffle.
        for (String mode : MODES) {
            if (selected.contains(mode)) shuffled.add(mode);
        }
        Collections.shuffle(shuffled);
        running = true;
        message = "Подготовка сравнения…";
        Thread thread = new Thread(() -> run(shuffled), "lavka-mode-comparison");
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void cancel(String reason) {
        cancelled = true;
        // Clearing results means a cancelled comparison reports no measurements, and with
        // cancelled set the worker stores no more.
        results.clear();
        message = reason;
        if (token != null) token.cancel();
        if (active != null) active.cancel();
    }

    private void requireCurrent() throws IOException {
        synchronized (this) {
            if (cancelled) throw new IOException("Сравнение отменено");
        }
        if (!host.current()) {
            cancel("Сеть или VPN изменились. Запусти сравнение заново.");
            throw new IOException("Сеть изменилась");
        }
    }

    private void run(List<String> modes) {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(command -> {
            Thread thread = new Thread(command, "lavka-comparison-timeout");
            thread.setDaemon(true);
            return thread;
        });
        try {
            for (int index = 0; index < modes.size(); index++) {
                // This check sits outside the per-mode try, so a cancel or network change here
                // ends the whole run through the outer catch.
                requireCurrent();
                String mode = modes.get(index);
                Attempt attempt = host.create(mode);
                NetworkProbe.Cancellation localToken = new NetworkProbe.Cancellation();
                ScheduledFuture<?> deadline = null;
                long[] times = null;
                try {
                    synchronized (this) {
                        active = attempt;
                        token = localToken;
                        // If cancel ran before this registration, it could not see the new
                        // attempt, so the attempt is cancelled here at once.
                        if (cancelled) {
                            localToken.cancel();
                            attempt.cancel();
                        } else {
                            message = (index + 1) + "/" + modes.size() + " · "
                                + TransportModes.label(mode);
                        }
                    }
                    // On timeout, the token and the attempt are cancelled, the same way cancel()
                    // cancels them for a user cancellation.
                    deadline = timer.schedule(() -> {
                        localToken.cancel();
                        attempt.cancel();
                    }, timeoutMillis, TimeUnit.MILLISECONDS);
                    localToken.check();
                    requireCurrent();
                    attempt.start(localToken);
                    // Первое обращение только прогревает туннель. Его результат специально отбрасывается.
                    attempt.sample(localToken);
                    localToken.check();
                    requireCurrent();
                    long[] measured = new long[3];
                    for (int sample = 0; sample < measured.length; sample++) {
                        requireCurrent();
                        measured[sample] = attempt.sample(localToken);
                        localToken.check();
                        if (measured[sample] < 0) throw new IOException("Некорректный замер");
                    }
                    times = measured;
                } catch (Exception failure) {
                    // Неудачный режим записывается без замеров.
                } finally {
                    // Teardown runs on success and on failure alike: stop the timer, cancel,
                    // close, then unregister so that a later cancel() does not reach a closed
                    // attempt.
                    if (deadline != null) deadline.cancel(false);
                    localToken.cancel();
                    attempt.cancel();
                    try {
                        attempt.close();
                    } catch (IOException ignored) {
                    }
                    synchronized (this) {
                        active = null;
                        token = null;
                    }
                }
                // A cancel or network change during the attempt is caught by the inner catch. This
                // check then ends the run before a failed Result is stored.
                requireCurrent();
                synchronized (this) {
                    if (!cancelled) results.add(new Result(mode, times));
                }
            }
            requireCurrent();
            synchronized (this) {
                if (!cancelled) {
                    message = "Готово · медиана 3 HTTPS-запросов после прогрева";
                }
            }
        } catch (Exception error) {
            synchronized (this) {
                // If the user already cancelled, the failure keeps the user's reason instead of
                // overwriting it.
                if (!cancelled) cancel("Сравнение прервано. Повтори после подключения VPN.");
            }
        } finally {
            timer.shutdownNow();
            synchronized (this) {
                running = false;
            }
        }
    }

    /** Подтверждает фактический exit IP до принятия любого измерения. */
    static long checkedMillis(NetworkProbe.Result result, String observedExitIp)
        throws Exception {
        // observedExitIp must be non-null because equals is called on it. A mismatch rejects the
        // measurement.
        if (!observedExitIp.equals(NetworkProbe.exitIp(result, false))) {
            throw new IOException("Выход VPN не подтверждён");
        }
        if (result.timings == null || result.timings.totalMillis < 0) {
            throw new IOException("Нет времени запроса");
        }
        return result.timings.totalMillis;
    }

    static final class Result {
        final String mode;
        final long min;
        final long median;
        final long max;

        Result(String mode, long[] values) {
            this.mode = mode;
            if (values == null) {
                min = -1;
                median = -1;
                max = -1;
                return;
            }
            long[] sorted = values.clone();
            Arrays.sort(sorted);
            // This takes the first three entries of the sorted copy. For example, {300, 120, 200}
            // sorts to {120, 200, 300}, giving min 120, median 200 and max 300. A null array marks
            // a failed mode, with all three set to -1.
            min = sorted[0];
            median = sorted[1];
            max = sorted[2];
        }
    }

    static final class Snapshot {
        final boolean running;
        final boolean valid;
        final String message;
        final List<Result> results;

        Snapshot(boolean running, boolean valid, String message, List<Result> results) {
            this.running = running;
            this.valid = valid;
            this.message = message;
            this.results = Collections.unmodifiableList(new ArrayList<>(results));
        }

        Result best() {
            // No best result is given while running or after cancellation. Failed modes, whose
            // median is -1, are skipped, and on a tie the earlier result wins.
            if (running || !valid) return null;
            Result best = null;
            for (Result result : results) {
                if (result.median < 0) continue;
                if (best == null || result.median < best.median) best = result;
            }
            return best;
        }
    }
}
