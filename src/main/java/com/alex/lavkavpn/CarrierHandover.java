/*
 * check compares the carrier a connection is bound to with the preferred one. On a mismatch it
 * interrupts the current attempt once and queues at most one repair through host.execute. The
 * queued task repairs only if the generation and attempt still match the interrupted mark. The
 * task always clears the queued flag and calls recheck afterwards. State shared between check and
 * the task lives in the volatile mark and the AtomicBoolean.
 */
package com.alex.lavkavpn;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/** Interrupts and repairs a connection whose bound carrier differs from the preferred one. */
final class CarrierHandover<T> {
    interface Host<T> {
        boolean wanted();
        int generation();
        T bound();
        T preferred();
        boolean connecting();
        Object attempt();
        void interrupt(int generation, Object attempt);
        void repair();
        void execute(Runnable task);
        void recheck();
    }

    private static final class Interrupted {
        final int generation; final Object attempt;
        Interrupted(int generation, Object attempt) {
            this.generation = generation; this.attempt = attempt;
        }
        boolean matches(int candidate, Object otherAttempt) {
            // The attempt object is compared by identity, not equals.
            return generation == candidate && attempt == otherAttempt;
        }
    }

    private final Host<T> host;
    private final AtomicBoolean queued = new AtomicBoolean();
    // Last interrupted generation and attempt, so each attempt is interrupted once.
    private volatile Interrupted interrupted;

    CarrierHandover(Host<T> host) { this.host = host; }

    synchronized void check() {
        if (!host.wanted()) return;
        int generation = host.generation();
        Object attempt = host.attempt();
        T preferred = host.preferred();
        T bound = host.bound();
        // A connection still being set up with no carrier yet is not treated as a mismatch.
        if (bound == null && host.connecting()) return;
        if (Objects.equals(preferred, bound)) return;
        cancelOnce(generation, attempt);
        // Only one repair may be queued; later mismatches only interrupt.
        if (!queued.compareAndSet(false, true)) return;
        // If scheduling throws, the flag is cleared so the next check can queue again.
        try { host.execute(() -> repair(generation)); }
        catch (RuntimeException failure) { queued.set(false); throw failure; }
    }

    private void cancelOnce(int generation, Object attempt) {
        Interrupted mark = interrupted;
        if (mark != null && mark.matches(generation, attempt)) return;
        host.interrupt(generation, attempt);
        interrupted = new Interrupted(generation, attempt);
    }

    private void repair(int generation) {
        try {
            Interrupted mark = interrupted;
            // A stale task is skipped when service is no longer wanted, the generation has moved
            // on, or a newer attempt has not been interrupted.
            if (!host.wanted() || generation != host.generation() || mark == null
                    || !mark.matches(generation, host.attempt())) return;
            host.repair();
        } finally {
            queued.set(false);
            // Checks made while this task was queued did not queue a repair; check again.
            host.recheck();
        }
    }
}
