/*
 * Drives sign-in, the account page, account deletion and the time wheel through the real
 * activities under Robolectric, while the app's network calls run on its own threads. The helpers
 * at the bottom find views by shown text or field hint, tap them once enabled, and poll the main
 * looper until a condition holds or 20 seconds pass. Expected strings go through I18n.t and
 * I18n.format, so the checks hold in either language. Most tests sign in directly through CodeVpn
 * and open AccountActivity with its session already stored.
 */
package com.alex.lavkavpn;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 2, 6, 7 and 8: signing in, the account page, the free trial and the weekly wheel, through
 * the app's screens against the control server stand-in (demo codes in stubs/servers Control).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    final Context app = RuntimeEnvironment.getApplication();

    /** The session lives in static state that outlives a test; each test starts signed out. */
    @Before @After public void signedOut() { ManagedSession.clear(app); }

    @Test
    public void signInStoresTheSessionEncryptedThenHomeStartsConnecting() throws Exception {
        // Launching as the launcher does means the account tile tapped next is the real home tile;
        // its started intent is built by follow.
        Activity home = StartApp.launch();
        home.findViewById(R.id.account).performClick();
        Activity account = StartApp.follow(shadowOf(home).getNextStartedActivity()).get();
        // The spaces around the code check that sign-in trims the input before sending it.
        field(account, I18n.t("Код доступа PPVPN")).setText(" DEMO-USER-2025 ");
        tap(account, I18n.t("Войти и подключиться"));
        await(account::isFinishing);
        ManagedSession session = ManagedSession.get(app);
        assertEquals("demo", session.login);
        // The file is read as ISO-8859-1 so each byte maps to one character and the plain-token
        // search cannot fail on decoding; decrypting it with ManagedKeys must return JSON holding
        // the same token.
        byte[] stored = Files.readAllBytes(new File(app.getNoBackupFilesDir(), "ppvpn-account.bin").toPath());
        assertFalse(new String(stored, ISO_8859_1).contains(session.token));
        assertEquals(session.token, new JSONObject(new String(ManagedKeys.decrypt(stored), UTF_8)).getString("token"));
        // Finishing the account screen must start MainActivity, which picks up the hand-over in
        // onResume.
        assertTrue(StartApp.follow(shadowOf(account).getNextStartedActivity()).get() instanceof MainActivity);
        // Home takes the hand-over and starts connecting: consent is asked first.
        assertEquals(I18n.t("Как работает VPN"),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void refusedCodesShowTheServersMessageAndTrialOpensRegistration() {
        Activity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // A blank code and an unknown code both get the invalid-credentials message; the admin
        // code is refused because sign-in here needs a customer account.
        String[][] codes = {{"NO-SUCH-CODE", "invalid_credentials"}, {"  ", "invalid_credentials"},
                {"DEMO-ADMIN-2025", "customer_account_required"}};
        for (String[] code : codes) {
            field(account, I18n.t("Код доступа PPVPN")).setText(code[0]);
            tap(account, I18n.t("Войти и подключиться"));
            await(() -> text(account).contains(ManagedApi.message(code[1])));
        }
        // No failed attempt may leave a session behind.
        assertNull(ManagedSession.get(app));
        tap(account, I18n.t("Получить 7 дней бесплатно"));
        Intent browser = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://service.example/control/register", browser.getDataString());
    }

    @Test
    public void accountPageShowsThePlanAndItsActionsReachTheServer() throws Exception {
        ManagedSession session = CodeVpn.login(app, "DEMO-LEGACY-2025");
        Activity page = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The page loads on background threads, so the test waits until the expiry, the plan
        // header and one of three devices are all shown.
        await(() -> text(page).contains(expiry(session)) && text(page).contains(I18n.t("Тариф и бонусы"))
                && text(page).contains(I18n.format("Устройства: {0} из {1}", 1, 3)));
        // The device row's label is built from manufacturer and model, trimmed, the same way the
        // page names this device.
        String device = (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).trim();
        tap(page, device + I18n.t(" · это устройство") + " · " + I18n.t("Отключить"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(page).contains(I18n.format("Устройства: {0} из {1}", 0, 3)));
        tap(page, I18n.t("Добавить это устройство"));
        await(() -> text(page).contains(I18n.format("Устройства: {0} из {1}", 1, 3)));

        String before = expiry(session);
        ((EditText) page.findViewById(R.id.account_code)).setText("GIFT-30-DAYS");
        page.findViewById(R.id.account_redeem).performClick();
        // expiry asks the server again each time, so a successful redeem shows up as a new value
        // that the page must then show too.
        await(() -> !expiry(session).equals(before) && text(page).contains(expiry(session)));
        ((EditText) page.findViewById(R.id.account_code)).setText("GIFT-30-DAYS");
        page.findViewById(R.id.account_redeem).performClick();
        // The same gift code a second time is refused with the code-unavailable message.
        await(() -> text(page).contains(ManagedApi.message("code_unavailable")));
        // Redeeming through ManagedAccess bypasses the page, which shows the new expiry only after
        // its refresh button is tapped.
        ManagedAccess.redeem(app, session, "GIFT-7-DAYS"); // elsewhere, so only a refresh shows it
        tap(page, I18n.t("Обновить сведения"));
        await(() -> text(page).contains(expiry(session)));

        tap(page, I18n.t("Выйти из аккаунта"));
        await(() -> text(page).contains(I18n.t("Войти и подключиться")));
        assertNull(ManagedSession.get(app));
        // After sign-out the old session object is rejected by the server with an access-denied
        // failure, not only forgotten locally.
        assertTrue(assertThrows(ManagedApi.Failure.class, () -> ManagedAccess.me(app, session)).accessDenied());
    }

    @Test
    public void deletingTheAccountNeedsItsCode() throws Exception {
        CodeVpn.login(app, "DEMO-DELETE-2025");
        Activity page = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The wrong code first shows the invalid-credentials message and keeps the account; the
        // right code deletes it and the page returns to sign-in.
        for (String code : new String[] {"NOT-MY-CODE", "DEMO-DELETE-2025"}) {
            tap(page, I18n.t("Удалить аккаунт"));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) find(dialog.getWindow().getDecorView(), EditText.class, "")).setText(code);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(() -> text(page).contains(code.startsWith("NOT") ? ManagedApi.message("invalid_credentials")
                    : I18n.t("Войти и подключиться")));
        }
        assertNull(ManagedSession.get(app));
        // Once deleted, the same code no longer signs in.
        assertEquals("invalid_credentials",
                assertThrows(ManagedApi.Failure.class, () -> CodeVpn.login(app, "DEMO-DELETE-2025")).code);
    }

    @Test
    public void weeklyWheelSpinsOnceThenHoldsTheServersCoolDown() throws Exception {
        CodeVpn.login(app, "DEMO-USER-2025");
        Activity page = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The wheel's labels are matched as literal Russian or English strings rather than through
        // I18n, so the language is picked here.
        boolean ru = "ru".equals(I18n.language());
        tap(page, ru ? "Колесо времени" : "Time wheel");
        View wheel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View spin = tap(wheel, ru ? "Крутить" : "Spin");
        await(() -> text(wheel).contains(ru ? "Ваш выигрыш — " : "Your prize: ")
                && text(wheel).contains(ru ? "Следующее вращение " : "Next spin "));
        // After one spin the button stays disabled while the server's cool-down holds.
        assertFalse(spin.isEnabled());
    }

    // ---- driving the screens ----

    /** Runs the main looper until the condition holds; the app's network work runs on its own threads. */
    static void await(BooleanSupplier done) {
        // Each pass runs the main-looper tasks that background threads have posted, then sleeps
        // 20ms so those threads can make progress.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Clicks the enabled view showing exactly this text, once it is there. */
    static View tap(View root, String label) {
        // A one-element array lets the lambda keep the view it found for use after await returns.
        View[] found = new View[1];
        // Waiting for both presence and enabled state holds the tap while a request still has the
        // button disabled.
        await(() -> (found[0] = find(root, TextView.class, label)) != null && found[0].isEnabled());
        found[0].performClick();
        return found[0];
    }

    static View tap(Activity activity, String label) { return tap(activity.getWindow().getDecorView(), label); }

    static EditText field(Activity activity, String hint) {
        View root = activity.getWindow().getDecorView();
        await(() -> find(root, EditText.class, hint) != null);
        return find(root, EditText.class, hint);
    }

    /** The first view of the type whose text (or, for fields, hint) equals label; "" matches any. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, String label) {
        // Only shown views match. An EditText is also a TextView, so fields are compared by hint
        // and every other TextView by its text.
        if (type.isInstance(view) && view.isShown()) {
            TextView text = (TextView) view;
            CharSequence shown = view instanceof EditText ? text.getHint() : text.getText();
            // An empty label matches the first shown view of the type, which is how the delete
            // dialog's only field is found.
            if (label.isEmpty() || shown != null && label.equals(shown.toString())) return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T hit = find(((ViewGroup) view).getChildAt(i), type, label);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Every text shown under the view, one per line. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        // Hidden TextViews are skipped, and since isShown also fails under a hidden parent, text
        // inside a hidden branch never appears.
        if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static String text(Activity activity) { return text(activity.getWindow().getDecorView()); }

    /** The access expiry as the account page formats it, from the server's /v1/me. */
    String expiry(ManagedSession session) {
        try {
            // expires_at is in seconds; multiplying by 1000L gives Date its milliseconds, for
            // example 1,000,000,000 s becomes 1,000,000,000,000 ms, formatted with a medium date
            // and short time in the default locale.
            long seconds = ManagedAccess.me(app, session).getJSONObject("entitlement").getLong("expires_at");
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(seconds * 1000L));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
