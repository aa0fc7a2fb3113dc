/*
 * Lets background code make the resumed screen refresh at once. A screen registers its handler and
 * refresh runnable on resume. confirmed() then posts a main-thread call that drops the refresh
 * already scheduled on that handler and runs it immediately.
 */
package com.alex.lavkavpn;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

final class VerifiedUi {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Handler owner;
    private static WeakReference<Runnable> ticker = new WeakReference<>(null);

    static void resumed(Handler handler, Runnable refresh) {
        owner = handler;
        ticker = new WeakReference<>(refresh);
    }

    static void paused(Runnable refresh) {
        // The registration is cleared only when the pausing screen is the one registered, so a
        // late pause cannot wipe a newer screen's registration.
        if (ticker.get() == refresh) {
            ticker.clear();
            owner = null;
        }
    }

    static void confirmed() {
        MAIN.post(VerifiedUi::refreshNow);
    }

    private static void refreshNow() {
        Runnable refresh = ticker.get();
        if (refresh != null) {
            owner.removeCallbacks(refresh);
            refresh.run();
        }
    }

}
