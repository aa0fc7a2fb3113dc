/*
 * Keeps a one-time consent to the VPN's traffic handling as the "vpn_consent_v3" flag in the
 * private "privacy" preferences, and shows an explanatory dialog when the flag is absent.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

final class ManagedConsent {
    /**
     * The flag defaults to false when the key was never written.
     */
    static boolean accepted(Context context) {
        return context.getSharedPreferences("privacy", Context.MODE_PRIVATE)
                .getBoolean("vpn_consent_v3", false);
    }

    /**
     * Returns false without running onAccepted when consent already exists, so the caller must
     * continue on its own. Returns true once the dialog is shown; onAccepted then runs later, only
     * after the positive tap.
     */
    static boolean request(Activity activity, Runnable onAccepted) {
        if (accepted(activity)) return false;
        PlayScreens.show(new AlertDialog.Builder(activity)
                .setTitle(I18n.t("Как работает VPN"))
                .setMessage(I18n.t("PPVPN получает сетевой трафик выбранных приложений и передаёт его по зашифрованному туннелю на VPN-сервер, в том числе когда приложение свёрнуто. Сервер обрабатывает адреса соединений и DNS для доступа в интернет. При включённом фильтре DNS-запросы проходят через AdGuard DNS. Диагностика по умолчанию выключена. Необязательный журнал хранится только на телефоне. Трафик не используется для рекламы.\n\nСервер PPVPN использует ID аккаунта для проверки доступа к VPN и созданный приложением ID подключения для учёта до 6 одновременных подключений на один код. Эти идентификаторы передаются серверу при входе и подключении."))
                .setNegativeButton(I18n.t("Отмена"), null)
                .setPositiveButton(I18n.t("Согласен, продолжить"), (d, w) -> {
                    // commit writes synchronously and returns false on failure, so onAccepted runs
                    // only once consent is stored. Cancel stores nothing, so the dialog appears
                    // again on the next request.
                    if (activity.getSharedPreferences("privacy", Context.MODE_PRIVATE)
                            .edit().putBoolean("vpn_consent_v3", true).commit()) {
                        onAccepted.run();
                    }
                }));
        return true;
    }
}
