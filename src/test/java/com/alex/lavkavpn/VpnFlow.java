package com.alex.lavkavpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.v2ray.ang.service.TProxyService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Signs in and connects as a user does (power button, account page, consent dialog, the system's
 * VPN permission), and plays the system's part for the service: every service intent the app
 * sends is delivered to LavkaVpnService, which runs against the stand-ins.
 */
final class VpnFlow {
    /** What the user picks between signing in and starting, e.g. a country or a protocol. */
    interface Choice {
        void apply(ManagedSession session) throws Exception;
    }

    Activity home;
    private ServiceController<LavkaVpnService> controller;
    private int startId;

    /**
     * From the home screen's power button through to a verified tunnel. choice runs once the
     * account is signed in, before the VPN starts (a country or protocol picked by the user).
     */
    LavkaVpnService connect(String code, Choice choice) throws Exception {
        start(code, choice);
        await(() -> AppState.verified && !AppState.checking);
        return service();
    }

    /** The same steps up to the START the home screen sends once permission is granted. */
    void start(String code, Choice choice) throws Exception {
        // The app keeps the session in memory; earlier tests in this JVM may have signed in.
        ManagedSession.clear(RuntimeEnvironment.getApplication());
        home = StartApp.launch();
        home.findViewById(R.id.power).performClick();
        Activity account = StartApp.follow(shadowOf(home).getNextStartedActivity()).get();
        await(() -> find(account.getWindow().getDecorView(), "Войти и подключиться") != null);
        ((EditText) account.findViewById(2130837760)).setText(code); // AccountActivity.loginForm
        find(account.getWindow().getDecorView(), "Войти и подключиться").performClick();
        await(() -> account.isFinishing());
        choice.apply(ManagedSession.get(home));
        home = StartApp.follow(shadowOf(account).getNextStartedActivity()).get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent permission = shadowOf(home).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(home).receiveResult(permission, Activity.RESULT_OK, null);
    }

    LavkaVpnService service() {
        return controller.get();
    }

    /** Delivers the service intents the app sent, as the system does, idling the main looper. */
    void await(BooleanSupplier condition) {
        for (int i = 0; i < 600; i++) {
            Intent sent;
            while ((sent = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService()) != null) {
                deliver(sent);
            }
            if (condition.getAsBoolean()) return;
            StartApp.idle(100);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(AppState.report(), condition.getAsBoolean());
    }

    /** Sends an action to the service as the app's buttons do, and waits for the outcome. */
    void command(String action, BooleanSupplier outcome) {
        deliver(new Intent(RuntimeEnvironment.getApplication(), LavkaVpnService.class)
                .setAction(action));
        await(outcome);
    }

    private void deliver(Intent intent) {
        if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
            if (controller != null) controller.destroy();
            controller = Robolectric.buildService(LavkaVpnService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    String notice() {
        Notification shown = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getNotification(1);
        return shown == null ? null
                : String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Stops what a test left running, so the next one starts from a stopped VPN. */
    void close() {
        if (controller == null) return;
        command(LavkaVpnService.STOP, () -> !AppState.active && !TProxyService.TProxyIsRunning());
        controller.destroy();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && I18n.t(text).contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
