/*
 * Races a probe over three routes. The preferred route starts first, and each next one starts
 * after a 250 ms head start or as soon as an earlier probe fails, all within a 5-second budget.
 * The first non-null result wins. Every exit cancels outstanding futures and shuts the pool down.
 */
package com.alex.lavkavpn;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Probes candidates with staggered head starts and returns the first reachable one. */
final class EntryRace {
    private static final int BUDGET_MS = 5_000;
    private static final int HEAD_START_MS = 250;

    static CountryRoute select(CountryRoute preference, CountryRoute.Probe probe)
            throws IOException {
        // NL_RESERVE gives NL_RESERVE, NL, DE; DE gives DE, NL, NL_RESERVE; any other preference
        // gives itself, DE, NL_RESERVE.
        CountryRoute[] candidates;
        if (preference == CountryRoute.NL_RESERVE) {
            candidates = new CountryRoute[] {
                preference, CountryRoute.NL, CountryRoute.DE
            };
        } else {
            candidates = new CountryRoute[] {
                preference,
                preference == CountryRoute.DE ? CountryRoute.NL : CountryRoute.DE,
                CountryRoute.NL_RESERVE
            };
        }
        long deadline = System.nanoTime()
            + TimeUnit.MILLISECONDS.toNanos(BUDGET_MS);
        ExecutorService executor = Executors.newFixedThreadPool(candidates.length);
        CompletionService<CountryRoute> completion =
            new ExecutorCompletionService<>(executor);
        List<Future<CountryRoute>> futures =
            new ArrayList<>(candidates.length);
        try {
            int completed = 0;
            for (CountryRoute candidate : candidates) {
                futures.add(completion.submit(() ->
                    probe.reachable(candidate) ? candidate : null));
                // The last candidate gets no head-start wait; its result is collected below.
                if (futures.size() == candidates.length) break;
                // Waits for any submitted probe, not only this one; a timeout or failed probe lets
                // the next candidate start.
                Future<CountryRoute> first =
                    completion.poll(HEAD_START_MS, TimeUnit.MILLISECONDS);
                if (first != null) {
                    completed++;
                    CountryRoute picked = first.get();
                    if (picked != null) return picked;
                }
            }
            // Example: if every probe hangs, about 4.5 s remain after the two 250 ms waits, then
            // the loop stops and the entry is reported unavailable.
            while (completed < futures.size()) {
                Future<CountryRoute> next = completion.poll(
                    deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (next == null) break;
                completed++;
                CountryRoute picked = next.get();
                if (picked != null) return picked;
            }
            throw new IOException("PPVPN entry unavailable");
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Entry selection interrupted");
        } catch (ExecutionException error) {
            throw new IOException("Entry health check failed", error.getCause());
        } finally {
            // cancel(true) interrupts running probes, and the method returns without waiting for
            // them to end.
            for (Future<CountryRoute> future : futures) {
                future.cancel(true);
            }
            executor.shutdownNow();
        }
    }
}
