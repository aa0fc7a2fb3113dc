/*
 * Drives the subscription screen under Robolectric. Each screen test signs in, opens
 * AccountActivity and follows the intent it starts into BillingActivity, then reads the offers
 * from the first RadioGroup in the window and the status line from the window's full text. The
 * @Before/@After hook clears the session and BillingClient.testPurchaseToken, so a paid token set
 * by one test cannot reach the next. The last test calls BillingOfferLogic's two checks directly,
 * using tables of values that must each be rejected.
 */
package com.alex.lavkavpn;

import static com.alex.lavkavpn.AccountTest.await;
import static com.alex.lavkavpn.AccountTest.tap;
import static com.alex.lavkavpn.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.billingclient.api.BillingClient;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: the Google Play subscription screen, opened from the account page, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The application context; the session is stored and cleared against it, so every helper and
     * both screens see the same sign-in.
     */
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * With the token null, a purchase ends as cancelled and restore finds nothing, as the first
     * test asserts; only the second test sets a token.
     */
    @Before @After public void signedOutAndUnpaid() { ManagedSession.clear(app); BillingClient.testPurchaseToken = null; }

    @Test
    public void offersShownBuyEndsUnpaidRestoreFindsNothingManageOpensPlay() throws Exception {
        Activity billing = openFromAccountPage();
        // The offers appear after the screen has started, so the assertions wait until the group
        // holds exactly two rows.
        await(() -> offers(billing).getChildCount() == 2);
        assertTrue(text(billing).contains("Ppvpn monthly"));
        // The expected label is built from the same translated format keys, so it holds in
        // whichever language I18n picks; the inner fmt fills the period ("1" into the month
        // pattern) before the outer pattern takes the price and period.
        assertEquals(fmt("%s каждые %s · автопродление", "199,00 ₽", fmt("%d мес.", 1)), radio(billing, 0).getText().toString());
        // Only the prefix is compared because the trial offer's label goes on after its
        // introductory phase.
        assertTrue(radio(billing, 1).getText().toString().startsWith(fmt("Сначала: %s", fmt("%s за %s · платежей: %d", "Бесплатно", fmt("%d нед.", 1), 1))));
        radio(billing, 0).performClick();
        tap(billing, I18n.t("Оформить выбранную подписку"));
        // No token is set, so the screen reports the payment as cancelled.
        await(() -> status(billing, "Оплата отменена."));
        tap(billing, I18n.t("Восстановить покупку"));
        await(() -> status(billing, "Подписок PPVPN в этом аккаунте Google Play не найдено."));
        tap(billing, I18n.t("Управление подпиской в Google Play"));
        // Pops the intent the shadow recorded for the manage tap, which must be a VIEW of the Play
        // subscriptions page.
        Intent play = shadowOf(billing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", play.getDataString());

        // The screen is then built directly with no session, to check that it shows the sign-in
        // message and leaves the offer group empty.
        ManagedSession.clear(app);
        Activity signedOut = Robolectric.buildActivity(BillingActivity.class).setup().get();
        assertTrue(status(signedOut, "Сначала войдите по коду в аккаунт PPVPN."));
        assertEquals(0, offers(signedOut).getChildCount());
    }

    @Test
    public void paidPurchaseIsConfirmedByTheServerThroughTheScreen() throws Exception {
        Activity billing = openFromAccountPage();
        // Waiting for the prompt as well as the offers makes sure the screen has finished loading
        // before the token is set.
        await(() -> offers(billing).getChildCount() == 2 && status(billing, "Выберите предложение или восстановите подписку."));
        BillingClient.testPurchaseToken = "paid-" + UUID.randomUUID(); // Play now takes the payment
        // Chooses the second offer, the one with the introductory phase.
        radio(billing, 1).performClick();
        tap(billing, I18n.t("Оформить выбранную подписку"));
        await(() -> status(billing, "Подписка Google Play подтверждена. Доступ к VPN активен."));
        // Reads the account back from the server with the stored session; an active entitlement
        // and paid_verified show the purchase was confirmed there, not just on screen.
        JSONObject me = ManagedAccess.me(app, ManagedSession.get(app));
        assertTrue(me.getJSONObject("entitlement").getBoolean("active"));
        assertTrue(me.getJSONObject("account_status_v1").getJSONObject("subscription").getBoolean("paid_verified"));
    }

    @Test
    public void configAndVerifyResponsesAreCheckedStrictly() {
        // hex is 64 lowercase hex characters; the rows below each break one argument.
        String pkg = "com.alex.lavkavpn", hex = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        assertTrue(BillingOfferLogic.validConfiguration(pkg, pkg, true, "ppvpn_monthly", hex));
        // Each row changes one value: another package, the flag as a string or false, a product id
        // with a leading space, empty or not a string, or the hex uppercased, one character short
        // or null.
        Object[][] badConfig = {{"other.app", true, "p", hex}, {pkg, "true", "p", hex}, {pkg, false, "p", hex},
                {pkg, true, " p", hex}, {pkg, true, "", hex}, {pkg, true, 5, hex},
                {pkg, true, "p", hex.toUpperCase(Locale.ROOT)}, {pkg, true, "p", hex.substring(1)}, {pkg, true, "p", null}};
        for (Object[] c : badConfig)
            assertFalse(java.util.Arrays.toString(c), BillingOfferLogic.validConfiguration(pkg, c[0], c[1], c[2], c[3]));

        // A fixed clock value, passed as the last argument so expiry is judged against it.
        long now = 1_700_000_000L;
        for (String state : new String[] {"ACTIVE", "CANCELED", "IN_GRACE_PERIOD"})
            assertTrue(state, BillingOfferLogic.confirmedActive("p", "p", state, now + 1, false, true, now));
        // Rejected: another product, the ON_HOLD, EXPIRED or null states, an expiry equal to or
        // before now or not a long, a true or null fourth value, and a false or string fifth
        // value.
        Object[][] badVerify = {{"q", "ACTIVE", now + 60, false, true}, {"p", "ON_HOLD", now + 60, false, true},
                {"p", "EXPIRED", now + 60, false, true}, {"p", null, now + 60, false, true},
                {"p", "ACTIVE", now, false, true}, {"p", "ACTIVE", now - 60, false, true},
                {"p", "ACTIVE", (double) now + 0.5, false, true}, {"p", "ACTIVE", String.valueOf(now + 60), false, true},
                {"p", "ACTIVE", now + 60, true, true}, {"p", "ACTIVE", now + 60, null, true},
                {"p", "ACTIVE", now + 60, false, false}, {"p", "ACTIVE", now + 60, false, "true"}};
        for (Object[] v : badVerify)
            assertFalse(java.util.Arrays.toString(v), BillingOfferLogic.confirmedActive("p", v[0], v[1], v[2], v[3], v[4], now));
    }

    /** Signs in, opens the account page and taps its Google Play button; returns the screen it starts. */
    private Activity openFromAccountPage() throws Exception {
        CodeVpn.login(app, "DEMO-USER-2025");
        Activity page = Robolectric.buildActivity(AccountActivity.class).setup().get();
        tap(page, I18n.t("Google Play · подписка"));
        Intent next = shadowOf(page).getNextStartedActivity();
        // The account page must target BillingActivity before the test rebuilds that activity from
        // the same intent.
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());
        // The window manager gives the front window focus; Robolectric's setup() does not, and buying needs it.
        return Robolectric.buildActivity(BillingActivity.class, next).setup().windowFocusChanged(true).get();
    }

    private static RadioGroup offers(Activity billing) { return group(billing.getWindow().getDecorView()); }

    /**
     * Searches depth first and returns the first RadioGroup it meets; leaves that are not
     * ViewGroups end the loop at once and yield null.
     */
    private static RadioGroup group(View view) {
        if (view instanceof RadioGroup) return (RadioGroup) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RadioGroup hit = group(((ViewGroup) view).getChildAt(i));
            if (hit != null) return hit;
        }
        return null;
    }

    private static RadioButton radio(Activity billing, int index) { return (RadioButton) offers(billing).getChildAt(index); }

    /** The screen's status line shows exactly this message (translated as the screen does). */
    private static boolean status(Activity billing, String message) { return text(billing).contains("\n" + I18n.t(message) + "\n"); }

    /**
     * Translates the key, then formats it in the locale of I18n.language(), so decimal commas and
     * numbers match what the screen prints.
     */
    private static String fmt(String key, Object... values) {
        return String.format(Locale.forLanguageTag(I18n.language()), I18n.t(key), values);
    }
}
