/*
 * Screen for running a latency comparison of transport modes through LavkaVpnService, showing the
 * results and applying the best one. A main-thread tick redraws everything every 400 ms while the
 * screen is resumed, and each redraw reads a fresh snapshot from the comparison. The comparison
 * field is shared by the two button handlers, render and onStop. onStop cancels the comparison
 * when the screen is no longer visible. Applying is possible only while a best result exists, the
 * service can compare, and the comparison is still current.
 */
package com.alex.lavkavpn;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;

public final class ModeComparisonActivity extends FeatureActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each render, so once posted in onResume it keeps polling until onPause
     * removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            render();
            handler.postDelayed(this, 400);
        }
    };
    private ModeComparison comparison;
    private TextView status;
    private TextView results;
    private Button start;
    private Button apply;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        heading(I18n.t("Сравнить режимы"));
        label(I18n.t("7 TCP-режимов · замер на этом телефоне"), 14, CyberArt.MUTED);
        status = statusCard();
        status.setId(R.id.comparison_status);
        results = label("", 14, CyberArt.TEXT);
        results.setId(R.id.comparison_results);
        start = button(I18n.t("Начать сравнение"), CyberArt.SCAN, view -> {
            // One button toggles: a running comparison is cancelled, otherwise a new one replaces
            // the old reference.
            if (comparison != null && comparison.snapshot().running) comparison.cancel(I18n.t("Сравнение остановлено"));
            else comparison = LavkaVpnService.beginModeComparison();
            render();
        });
        start.setId(R.id.comparison_start);
        apply = button(I18n.t("Выбрать и переподключить"), CyberArt.ROUTE, view -> {
            // On failure the screen stays open and re-renders, so the apply button reflects the
            // stale state.
            if (LavkaVpnService.applyModeComparison(comparison)) {
                Toast.makeText(this, I18n.t("Выбран лучший из измеренных режимов"), Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(this, I18n.t("Замер устарел. Повтори сравнение"), Toast.LENGTH_LONG).show();
                render();
            }
        });
        apply.setId(R.id.comparison_apply);
        CyberUi.primary(apply, CyberArt.ROUTE, CyberArt.CYAN);
        label(I18n.t("Сравнение занимает до 2 минут и использует немного трафика. Текущий VPN продолжает работать. Проверяется ответ api.ipify.org через отдельные защищённые подключения.\n\n")
                + I18n.t("Это задержка HTTPS, а не игровой пинг или скорость загрузки. Проверка всего трафика телефона выполняется после подключения выбранного режима.\n\n")
                + I18n.t("Результаты только в памяти. При смене сети или закрытии экрана сравнение отменяется. Выбор кнопкой переключает приложение в ручной режим."), 13, CyberArt.MUTED);
        render();
    }

    private void render() {
        // A null comparison means nothing has been started on this screen yet, which selects the
        // idle prompt and the start label below.
        ModeComparison.Snapshot snapshot = comparison == null ? null : comparison.snapshot();
        boolean running = snapshot != null && snapshot.running;
        boolean vpnActive = LavkaVpnService.canCompareModes();
        status.setText(snapshot == null
                ? I18n.t(vpnActive
                ? "Готово к проверке. Режим сам не изменится."
                : "Сначала подключи VPN и дождись подтверждения соединения.")
                : I18n.t(snapshot.message));
        start.setText(I18n.t(running ? "Остановить сравнение" : snapshot == null ? "Начать сравнение" : "Повторить сравнение"));
        // Stopping stays enabled even if the VPN drops, so a running comparison can always be
        // halted; starting needs canCompareModes.
        start.setEnabled(running || vpnActive);
        start.setAlpha(start.isEnabled() ? 1f : .45f);
        StringBuilder builder = new StringBuilder();
        if (snapshot != null) {
            // Unconfirmed modes (negative median) go to the end
            ArrayList<ModeComparison.Result> sorted = new ArrayList<>(snapshot.results);
            // Example: medians 120, -1 and 80 sort as 80, 120, then the unconfirmed one; list sort
            // is stable, so equal medians keep snapshot order.
            sorted.sort(Comparator.comparingLong(result -> result.median < 0 ? Long.MAX_VALUE : result.median));
            for (ModeComparison.Result result : sorted) {
                if (builder.length() > 0) builder.append("\n\n");
                builder.append(I18n.t(TransportModes.label(result.mode))).append("\n");
                if (result.median < 0) builder.append(I18n.t("Не подтверждён · лимит 12 с"));
                else builder.append(result.median).append(I18n.t(" мс · разброс ")).append(result.min).append("–").append(result.max).append(I18n.t(" мс"));
            }
        }
        results.setText(builder.toString());
        ModeComparison.Result best = snapshot == null ? null : snapshot.best();
        // All four conditions must hold, so a finished but no longer current comparison cannot be
        // applied.
        apply.setEnabled(best != null && vpnActive && comparison != null && comparison.current());
        apply.setAlpha(apply.isEnabled() ? 1f : .45f);
        apply.setText(best == null ? I18n.t("Выбрать и переподключить") : I18n.t("Подключить: ") + shortLabel(best.mode));
    }

    private String shortLabel(String mode) {
        String label = I18n.t(TransportModes.label(mode));
        // Keeps only the text before the first separator; a label without one is returned whole.
        int separator = label.indexOf(" · ");
        return separator < 0 ? label : label.substring(0, separator);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        // Stops the polling before the superclass pause, so no redraw is posted while the screen
        // is paused.
        handler.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Runs on every stop where a comparison exists, whether or not it is still running.
        if (comparison != null) comparison.cancel(I18n.t("Экран закрыт. Результаты очищены."));
        super.onStop();
    }
}
