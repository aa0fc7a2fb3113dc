/*
 * Shows the screen for turning local diagnostic logging on or off, clearing logs, and copying the
 * diagnostic report. onCreate builds the views, and render then reflects AppState's logging flags
 * on them, every second while the activity is resumed. User actions go through change, which saves
 * the setting, asks the VPN service to reconfigure logging and renders again. A rendering flag
 * keeps the switch listener from treating render's own setChecked as a user action.
 */
package com.alex.lavkavpn;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public final class LogsActivity extends FeatureActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView status;
    private Switch recording;
    private Button clear;
    private Button copy;
    private TextView report;
    /**
     * True only while render sets the switch; without it every refresh would fire the listener and
     * call change again.
     */
    private boolean rendering;
    /**
     * Result of the last setLogging call; it stays set until the next change, and while set it
     * takes priority over all other status messages.
     */
    private boolean persistenceFailed;
    /**
     * Chooses between the "cleared" and "turned off" wording when logging is off.
     */
    private boolean requestedClear;

    /**
     * Re-posts itself every second; onPause removes it, so the loop runs only while resumed.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            render();
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppState.init(this);

        heading(I18n.t("Журнал"));
        label(I18n.t("Контроль диагностики"), 13, CyberArt.MUTED);
        status = statusCard();
        status.setId(R.id.logs_status);
        recording = new Switch(this);
        recording.setId(R.id.logs_recording);
        recording.setText(I18n.t("Вести журнал на телефоне"));
        recording.setTextSize(15);
        recording.setTextColor(CyberArt.TEXT);
        recording.setMinHeight(dp(58));
        recording.setPadding(dp(14), dp(8), dp(14), dp(8));
        recording.setBackground(CyberArt.panel(getResources().getDisplayMetrics().density,
                CyberArt.LINE));
        recording.setThumbTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, new int[0]},
                new int[]{CyberArt.CYAN, CyberArt.MUTED}));
        add(recording);
        recording.setOnCheckedChangeListener((button, checked) -> {
            if (!rendering) change(checked, false);
        });
        label(I18n.t("Выключено по умолчанию. При включении журнал хранится только на телефоне, до 24 часов. Отправки логов на сервер нет."),
                13, CyberArt.MUTED);
        // Turns logging off with the clear flag set, which only changes the status text from
        // "turned off" to "cleared".
        clear = button(I18n.t("Полная очистка логов"), CyberArt.TRASH, unused -> change(false, true));
        clear.setId(R.id.logs_clear);
        CyberUi.primary(clear, CyberArt.TRASH, CyberArt.CYAN);
        label(I18n.t("Очищает записи приложения и VPN-ядра, затем оставляет запись выключенной. При работающем VPN канал кратко переподключится."),
                13, CyberArt.MUTED);
        label(I18n.t("Системные журналы Android и ранее скопированные отчёты не входят в эту очистку."),
                12, CyberArt.MUTED);
        copy = button(I18n.t("Скопировать диагностику"), CyberArt.COPY, unused -> {
            // Does nothing when logging is off or still applying; render also hides the button in
            // those states.
            if (!AppState.loggingEnabled() || AppState.loggingApplying) return;
            ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    I18n.t("Лавка VPN — журнал"), AppState.report()));
            Toast.makeText(this, I18n.t("Диагностика скопирована"), Toast.LENGTH_SHORT).show();
        });
        report = label("", 12, CyberArt.TEXT);
        report.setTypeface(Typeface.MONOSPACE);
        report.setTextIsSelectable(true);
        render();
    }

    private void change(boolean enabled, boolean clearLogs) {
        requestedClear = clearLogs;
        // setLogging reports success; false is stored so render shows the save-failed warning.
        persistenceFailed = !AppState.setLogging(this, enabled);
        LavkaVpnService.reconfigureLogging();
        render();
    }

    /**
     * Status priority: save failure, then applying, then unhealthy logs, then enabled, then
     * disabled. The amber colour marks a save failure, or unhealthy logs when nothing is being
     * applied.
     */
    private void render() {
        boolean enabled = AppState.loggingEnabled();
        boolean applying = AppState.loggingApplying;
        rendering = true;
        recording.setChecked(enabled);
        rendering = false;
        // Both controls are locked while a setting is applying; the next one-second refresh
        // unlocks them once AppState reports it is done.
        recording.setEnabled(!applying);
        clear.setEnabled(!applying);
        String prefix;
        if (persistenceFailed) {
            prefix = I18n.t("Не удалось сохранить настройку. Повтори очистку перед закрытием приложения.");
        } else if (applying) {
            prefix = I18n.t("Применяю настройку…\nОжидаю остановки предыдущего журнала ядра.");
        } else if (!AppState.logsHealthy()) {
            prefix = I18n.t("Не удалось полностью очистить журнал. Повтори очистку.");
        } else if (enabled) {
            prefix = I18n.t("Локальная диагностика включена\nОтправка на сервер отсутствует.");
        } else {
            prefix = I18n.t(requestedClear ? "Логи очищены" : "Журнал выключен");
            prefix += I18n.t("\nНовые записи не сохраняются.");
        }
        status.setText(prefix);
        status.setTextColor(persistenceFailed || (!applying && !AppState.logsHealthy())
                ? CyberArt.AMBER : CyberArt.CYAN);
        copy.setVisibility(enabled && !applying ? View.VISIBLE : View.GONE);
        report.setVisibility(enabled && !applying ? View.VISIBLE : View.GONE);
        // The report is fetched only when it will be shown, and emptied otherwise.
        report.setText(enabled && !applying ? AppState.report() : "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so no refresh runs after the activity leaves the front.
        handler.removeCallbacks(refresh);
        super.onPause();
    }
}
