/*
 * Shows an information screen whose content depends on the PAGE extra: a menu, a release history
 * read from a bundled JSON asset, protocol descriptions, or a live list of protection statuses.
 * The menu opens each sub-page as a new instance of this same activity through open. Asset text is
 * read by asset under a 128 KiB cap and shown in a scrollable dialog by showText. On the
 * protection page, nine status cards are built once, then refreshed by a main-thread runnable
 * every 1.2 seconds between onResume and onPause.
 */
package com.alex.lavkavpn;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InformationActivity extends FeatureActivity {
    /**
     * Extra key whose recognised values are "history", "protocols" and "protection"; any other
     * value, or no extra at all, shows the menu.
     */
    static final String PAGE = "page";

    /**
     * Bound to the main looper so that tick updates the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null except on the protection page; renderProtection and onResume check it, so the
     * other pages never start polling.
     */
    private TextView[] statuses;
    /**
     * Last text shown on each card, indexed like statuses, so unchanged cards skip setText.
     */
    private String[] previous;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            renderProtection();
            // Reposting itself keeps the refresh running until onPause removes the callback.
            handler.postDelayed(this, 1_200L);
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // AppState is initialised before any page reads its fields, as renderProtection does.
        AppState.init(this);
        String page = getIntent().getStringExtra(PAGE);
        // A missing extra gives null, and "history".equals(null) is false, so null falls through
        // to the menu branch.
        if ("history".equals(page)) history();
        else if ("protocols".equals(page)) protocols();
        else if ("protection".equals(page)) protection();
        else {
            heading(I18n.t("О приложении"));
            label("PPVPN " + AppInfo.version(this), 16, CyberArt.CYAN);
            button(I18n.t("История обновлений"), CyberArt.REFRESH, view -> open("history"));
            button(I18n.t("Протоколы и режимы"), CyberArt.ROUTE, view -> open("protocols"));
            button(I18n.t("Активные защиты"), CyberArt.SHIELD, view -> open("protection"));
            button(I18n.t("Лицензии компонентов"), CyberArt.INFO,
                    view -> showAsset(I18n.t("Лицензии"), "licenses.txt"));
            label(I18n.t("Аккаунт, персональные ключи и лимит устройств аккаунта подключены. Оплата Google Play пока недоступна."),
                    14, CyberArt.MUTED);
        }
    }

    private void open(String page) {
        // Each sub-page is a separate activity instance, so Back returns to the screen that opened
        // it.
        startActivity(new Intent(this, InformationActivity.class).putExtra(PAGE, page));
    }

    /**
     * Collects every byte before decoding as UTF-8, so a multi-byte character split between two
     * 4096-byte reads still decodes correctly.
     */
    private String asset(String name) throws IOException {
        try (InputStream input = getAssets().open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[4096];
            int read;
            while ((read = input.read(data)) != -1) {
                // The check runs before writing: a file of exactly 131072 bytes passes, but once
                // 32 full reads have filled the buffer, one more byte makes 131073 and throws.
                if (output.size() + read > 128 * 1024) throw new IOException("Reference too large");
                output.write(data, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void showText(String title, String body) {
        TextView view = CyberUi.text(this, body, 14, CyberArt.TEXT);
        // Selectable text lets the user copy the reference or release notes.
        view.setTextIsSelectable(true);
        view.setLineSpacing(dp(3), 1f);
        view.setPadding(dp(20), dp(14), dp(20), dp(14));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        // A null listener on the positive button means it only dismisses the dialog.
        PlayScreens.show(new AlertDialog.Builder(this).setTitle(title).setView(scroll)
                .setPositiveButton(I18n.t("Закрыть"), null));
    }

    private void showAsset(String title, String name) {
        // Any failure, such as a missing file or one over the size cap, shows an error text in the
        // same dialog instead of propagating.
        try { showText(title, asset(name)); }
        catch (Exception e) { showText(title, I18n.t("Не удалось открыть справку.")); }
    }

    private void history() {
        heading(I18n.t("История обновлений"));
        label(I18n.t("Установлено: ") + AppInfo.version(this), 14, CyberArt.CYAN);
        try {
            // Expects an object with a "notice" string and a "releases" array whose items hold
            // "version", "title" and "details"; a missing key throws mid-loop, leaving the buttons
            // already added and appending the error label.
            JSONObject data = new JSONObject(asset("release-history.json"));
            label(I18n.t(data.getString("notice")), 13, CyberArt.MUTED);
            JSONArray items = data.getJSONArray("releases");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // title and details are fresh locals on each iteration, so every button's lambda
                // keeps its own release text.
                String title = item.getString("version") + " · " + I18n.t(item.getString("title"));
                String details = I18n.t(item.getString("details"));
                button(title, CyberArt.REFRESH, view -> showText(title, details));
            }
        } catch (Exception e) {
            label(I18n.t("Не удалось открыть историю обновлений."), 14, CyberArt.AMBER);
        }
    }

    private void protocols() {
        heading(I18n.t("Протоколы и режимы"));
        // The selector sits above the descriptions; tapping a description below only opens a
        // dialog and does not change the connection.
        ManagedProtocols.addSelector(this);
        label(I18n.t("Выберите протокол или транспорт с доступными серверами. Страну можно поменять на главном экране. Нажатие на описание ниже не меняет подключение."),
                14, CyberArt.MUTED);
        button(I18n.t("Посмотреть активные защиты"), CyberArt.SHIELD,
                view -> open("protection"));
        // The managed entry is listed first, separately from ALL, and its button gets no
        // guideSuffix.
        ProtocolGuide.Entry managed = ProtocolGuide.MANAGED;
        button(I18n.t(TransportModes.label(managed.mode)), CyberArt.ROUTE,
                view -> showText(I18n.t(TransportModes.label(managed.mode)),
                        I18n.t(managed.summary) + "\n\n" + I18n.t(managed.detail)));
        for (ProtocolGuide.Entry entry : ProtocolGuide.ALL) {
            // guideSuffix is appended only to the button text; the dialog title uses the plain
            // mode label.
            button(I18n.t(TransportModes.label(entry.mode)) +
                            ManagedProtocols.guideSuffix(entry.mode), CyberArt.ROUTE,
                    view -> showText(I18n.t(TransportModes.label(entry.mode)),
                            I18n.t(entry.summary) + "\n\n" +
                                    I18n.t(entry.detail)));
        }
    }

    private void protection() {
        heading(I18n.t("Активные защиты"));
        label(I18n.t("Показываются текущий транспорт и состояние Android. При переподключении защита канала не отмечается как подтверждённая."),
                14, CyberArt.MUTED);
        button(I18n.t("Системные настройки VPN"), CyberArt.SETTINGS, view -> {
            // If no activity handles this intent, startActivity throws and the user is shown the
            // manual path instead.
            try { startActivity(new Intent("android.settings.VPN_SETTINGS")); }
            catch (Exception e) { showText(I18n.t("Настройки VPN"), I18n.t("Открой настройки Android → Сеть и интернет → VPN.")); }
        });
        // renderProtection indexes both arrays with each row index from ProtectionSummary.rows, so
        // that method must return no more than nine rows.
        statuses = new TextView[9];
        previous = new String[9];
        for (int i = 0; i < statuses.length; i++) statuses[i] = statusCard();
        // Renders once right away so the cards are filled before onResume starts the timer.
        renderProtection();
    }

    private void renderProtection() {
        // Other pages never create the cards, so this stops a stray tick from touching null
        // arrays.
        if (statuses == null) return;
        // Status is refreshed before AppState is copied into the input, so the snapshot reflects
        // it.
        LavkaVpnService.refreshProtectionStatus();
        ProtectionSummary.Input input = new ProtectionSummary.Input();
        input.active = AppState.active;
        input.verified = AppState.verified;
        input.busy = AppState.busy;
        input.mode = AppState.currentMode;
        input.filter = AppState.appliedFilter;
        input.filterSaved = AdFilter.enabled(this);
        input.known = AppState.protectionKnown;
        input.alwaysOn = AppState.alwaysOn;
        input.lockdown = AppState.lockdown;
        input.logging = AppState.loggingEnabled();
        input.loggingApplying = AppState.loggingApplying;
        input.logsHealthy = AppState.logsHealthy();
        input.exclusions = AppState.appliedExclusions.size();
        input.ipHidden = IpPrivacy.hidden(this);
        ProtectionSummary.Row[] rows = ProtectionSummary.rows(input);
        for (int i = 0; i < rows.length; i++) {
            ProtectionSummary.Row row = rows[i];
            String current = I18n.t(row.title) + "\n" + I18n.t(row.value)
                    + "\n\n" + I18n.t(row.detail);
            // previous entries start as null, so the first render always sets the text.
            if (!current.equals(previous[i])) {
                statuses[i].setText(current);
                previous[i] = current;
            }
            // Colour is reapplied on every tick: cyan for ON, amber for UNKNOWN, muted for any
            // other state.
            statuses[i].setTextColor(row.state == ProtectionSummary.ON ? CyberArt.CYAN
                    : row.state == ProtectionSummary.UNKNOWN ? CyberArt.AMBER : CyberArt.MUTED);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // post rather than postDelayed gives an immediate render on return, followed by the 1.2 s
        // cadence.
        if (statuses != null) handler.post(tick);
    }

    @Override protected void onPause() {
        // Removing the callback stops the loop, so hidden cards are not refreshed while paused.
        handler.removeCallbacks(tick);
        super.onPause();
    }
}
