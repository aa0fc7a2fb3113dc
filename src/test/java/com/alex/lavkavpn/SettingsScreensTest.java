/*
 * Opens the screens reached from settings through their own controls under Robolectric and checks
 * what each shows or stores, plus IpRedactor called directly. settings() launches home, clicks the
 * third navigation entry and keeps the resulting activity in a field; open() clicks a control and
 * follows the next activity its source started. find() walks the view tree depth first for a type
 * or a text prefix, and pause() sleeps then drains the main looper so polls see posted work.
 */
package com.alex.lavkavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Jobs 13, 15-18: the screens the settings page opens, used through their own controls. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Test
    public void appsOutsideVpnAreListedAndSavedForTheService() throws Exception {
        app("org.example.bank", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        app("org.example.game", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        // settings() runs before settings.findViewById because Java evaluates arguments left to
        // right, so the field is already set when it is read.
        Activity apps = open(settings(), settings.findViewById(R.id.apps));
        ListView list = (ListView) find(apps.getWindow().getDecorView(), ListView.class, null);
        // Polls up to 200 times at 20 ms, about 4 s, until the adapter has rows.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) pause(20);
        Set<String> listed = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The row's second child holds a label, a newline, then the package name; only the
            // part after the first newline is kept, and with no newline indexOf gives -1 so the
            // whole text is kept.
            String text = ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString();
            listed.add(text.substring(text.indexOf('\n') + 1));
            if (text.endsWith("bank")) row.performClick();
        }
        // The app itself is not offered.
        assertEquals(Set.of("org.example.bank", "org.example.game"), listed);
        find(apps.getWindow().getDecorView(), null, I18n.t("Сохранить")).performClick();
        assertTrue(apps.isFinishing());
        // LavkaVpnService's Builder leaves out exactly SplitApps.load(this) at the next start.
        assertEquals(Set.of("org.example.bank"), SplitApps.load(apps));
    }

    @Test
    public void logsRecordShowCopyMaskedAndClear() throws Exception {
        settings().findViewById(R.id.location).performClick();
        Activity logs = open(settings, settings.findViewById(R.id.logs));
        View recording = logs.findViewById(R.id.logs_recording);
        recording.performClick();
        // Switching recording reaches the core asynchronously, so applied() waits before
        // DiagnosticSettings is read.
        applied();
        assertTrue(DiagnosticSettings.enabled(logs));
        // exitIp is set to the address in the line so masking of the exit address is exercised,
        // and put back to the dash after copying.
        AppState.exitIp = "203.0.113.7";
        AppState.log("exit 203.0.113.7 via 2001:db8::5 password=hunter2 at 12:30:45");
        StartApp.idle(1100);
        View copy = find(logs.getWindow().getDecorView(), null, I18n.t("Скопировать диагностику"));
        copy.performClick();
        String copied = logs.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
        AppState.exitIp = "—";
        // Both addresses become •••, the password value becomes [redacted] and the time stays
        // whole.
        assertTrue(copied, copied.contains("exit ••• via ••• password=[redacted] at 12:30:45"));
        assertFalse(copied, copied.contains("203.0.113.7") || copied.contains("hunter2"));
        assertNotNull(find(logs.getWindow().getDecorView(), null, copied));
        logs.findViewById(R.id.logs_clear).performClick();
        applied();
        // Clearing also switches recording off and hides the copy button.
        assertFalse(DiagnosticSettings.enabled(logs) || ((Checkable) recording).isChecked());
        assertEquals(View.GONE, copy.getVisibility());
        // Recording goes back on to show the cleared log kept no old line, then off again below.
        recording.performClick();
        applied();
        assertFalse(AppState.report().contains("exit"));
        recording.performClick();
        applied();
    }

    /** Waits for the logging change to reach the core and the screen's next refresh. */
    private static void applied() throws InterruptedException {
        // At most about 2 s of 10 ms polls while the change is in flight, then 1100 ms more for
        // the refresh.
        for (int i = 0; i < 200 && AppState.loggingApplying; i++) pause(10);
        StartApp.idle(1100);
    }

    @Test
    public void informationPagesShowVersionLicencesHistoryProtectionAndProtocols() {
        // Controls are found by their translated text, so the test follows the current app
        // language.
        Activity about = open(settings(), find(settings.getWindow().getDecorView(), null,
                I18n.t("О приложении")));
        View page = about.getWindow().getDecorView();
        assertNotNull(find(page, null, "PPVPN 0.6"));
        find(page, null, I18n.t("Лицензии компонентов")).performClick();
        assertTrue(dialogText().contains("JSch"));
        View history = open(about,
                find(page, null, I18n.t("История обновлений"))).getWindow().getDecorView();
        // The 0.6 entry is found by its prefix and opens a dialog whose text must mention VPN.
        find(history, null, "0.6 · ").performClick();
        assertTrue(dialogText().contains("VPN"));
        View protection = open(settings, settings.findViewById(R.id.protection))
                .getWindow().getDecorView();
        // Expected rows come from ProtectionSummary fed the current logging, log health and IP
        // state; each must appear as one text of translated title, newline, translated value.
        ProtectionSummary.Input idle = new ProtectionSummary.Input();
        idle.logging = AppState.loggingEnabled();
        idle.logsHealthy = AppState.logsHealthy();
        idle.ipHidden = IpPrivacy.hidden(settings);
        for (ProtectionSummary.Row row : ProtectionSummary.rows(idle)) {
            assertNotNull(row.title, find(protection, null, I18n.t(row.title) + "\n" + I18n.t(row.value)));
        }
        // PlayHomeDesign puts the "Protocols" action at index 4 of the settings column.
        View protocols = open(settings, ((ViewGroup) ((ViewGroup) settings.findViewById(
                R.id.main_scroll)).getChildAt(0)).getChildAt(4)).getWindow().getDecorView();
        for (ProtocolGuide.Entry entry : ProtocolGuide.ALL) {
            assertNotNull(entry.mode, find(protocols, null, I18n.t(TransportModes.label(entry.mode))));
        }
    }

    @Test
    public void updatesAskForTheStoreThenTheWebPage() {
        Activity updates = open(settings(), settings.findViewById(R.id.updates));
        View check = find(updates.getWindow().getDecorView(), null, "Проверить обновления");
        // Only intents an installed app handles start: first a browser but no store app.
        shadowOf(updates.getApplication()).checkActivities(true);
        // With only an https browser installed the store intent cannot resolve, so the Play web
        // page opens.
        app("org.example.browser", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        check.performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.alex.lavkavpn"),
                shadowOf(updates).getNextStartedActivity().getData());
        // Once a market handler with that package exists, the check targets it directly with a
        // market: link.
        app("com.android.vending", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market");
        check.performClick();
        Intent asked = shadowOf(updates).getNextStartedActivity();
        assertEquals("com.android.vending", asked.getPackage());
        assertEquals(Uri.parse("market://details?id=com.alex.lavkavpn"), asked.getData());
    }

    @Test
    public void modeComparisonOpensWithTheStateItComputes() {
        Activity compare = open(settings(), find(settings.getWindow().getDecorView(), null,
                I18n.t("Сравнить режимы")));
        // No live service: LavkaVpnService.canCompareModes() is false, so nothing can start.
        assertFalse(LavkaVpnService.canCompareModes());
        assertEquals(I18n.t("Сначала подключи VPN и дождись подтверждения соединения."),
                ((TextView) compare.findViewById(R.id.comparison_status)).getText().toString());
        assertFalse(compare.findViewById(R.id.comparison_start).isEnabled());
        assertFalse(compare.findViewById(R.id.comparison_apply).isEnabled());
        assertEquals("", ((TextView) compare.findViewById(R.id.comparison_results)).getText().toString());
    }

    @Test
    public void ipRedactorMasksAddressesButNotPlaceholdersOrTimes() {
        assertEquals("", IpRedactor.redact(null, "de.example.net", "203.0.113.7"));
        // The given host and exit address, another IPv4 and an IPv6 each become •••, while the
        // dash, the time and v1.2.3 are left.
        assertEquals("••• ••• ••• ••• — 12:30:45 v1.2.3",
                IpRedactor.redact("de.example.net 203.0.113.7 10.22.0.2 2001:db8::5 — 12:30:45 v1.2.3",
                        "de.example.net", "203.0.113.7"));
        // A host of — is kept as it stands, a null exit address is accepted, and fe80::1 is still
        // masked by its form.
        assertEquals("— 12:30 •••", IpRedactor.redact("— 12:30 fe80::1", "—", null));
    }

    private static String dialogText() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return text(dialog.getWindow().getDecorView());
    }

    /** All the texts shown under a view, one per line. */
    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Set by settings() and used by tests as the activity open() starts from, so settings() must
     * run first in a test.
     */
    private Activity settings;

    private Activity settings() {
        // The third child of the view tagged home-navigation opens settings; StartApp.follow turns
        // the started intent into its activity.
        Activity home = StartApp.launch();
        ((ViewGroup) home.getWindow().getDecorView().findViewWithTag("home-navigation"))
                .getChildAt(2).performClick();
        settings = StartApp.follow(shadowOf(home).getNextStartedActivity()).get();
        return settings;
    }

    private static Activity open(Activity from, View control) {
        control.performClick();
        // Follows the next unread start from that activity, so an earlier start left unread would
        // be followed instead.
        return StartApp.follow(shadowOf(from).getNextStartedActivity()).get();
    }

    /** Installs an app whose one activity handles the action (and scheme). */
    private static void app(String name, String action, String category, String scheme) {
        ShadowPackageManager packages =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // Uids fall in 20000..29999 by name hash; floorMod keeps negative hashes in range, e.g.
        // hash -3 gives 9997 and uid 29997.
        info.applicationInfo.uid = 20_000 + Math.floorMod(name.hashCode(), 10_000);
        packages.installPackage(info);
        ComponentName main = new ComponentName(name, name + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) filter.addDataScheme(scheme);
        // The filter carries one action, one category and, when given, a scheme, so resolving such
        // an intent finds this activity.
        packages.addIntentFilterForActivity(main, filter);
    }

    private static void pause(int millis) throws InterruptedException {
        Thread.sleep(millis);
        // Sleeping alone would not run what was posted to the main looper, so it is drained after
        // each sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of a type, or whose text or description starts with the given text. */
    private static View find(View view, Class<?> type, String text) {
        // The ternary binds loosest: with a type only instanceof counts; without one, a TextView
        // whose text starts with text matches, or any view whose content description does.
        if (type != null ? type.isInstance(view) : (view instanceof TextView
                && ((TextView) view).getText().toString().startsWith(text))
                || view.getContentDescription() != null
                && view.getContentDescription().toString().startsWith(text)) return view;
        // Children are searched in order after the view itself; the first match wins and null
        // means none.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
