/*
 * Holds the connection status and diagnostics that the VPN service and screens share, plus the
 * diagnostic log store. Status fields are volatile and read or written without a lock. The log
 * store, stored context and logging flag are used only inside methods locked on the class. init
 * must run before anything is logged: it keeps the application context, reads the logging setting
 * and creates the store. beginAttempt resets status for each connection attempt, prepareCoreLog
 * opens the core log, and report combines status and log tails into a text report.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

final class AppState {
    /**
     * Russian text is shown through I18n elsewhere; "—" means no value yet.
     */
    static volatile String title = "Готов к подключению";
    static volatile String detail = "Твой сервер уже настроен";
    static volatile String exitIp = "—";
    static volatile String latency = "—";
    static volatile String serverLatency = "—";
    static volatile String serverLatencyDetails = "Замер ещё не выполнен";
    static volatile String httpsDetails = "Проверка ещё не выполнена";
    static volatile String stage = "—";
    static volatile String network = "—";
    static volatile String transport = "—";
    static volatile String camouflage = "—";
    static volatile String connectionMode = "—";
    static volatile int serverPort = 443;
    /**
     * Reported only while the tunnel is active; otherwise the report shows "—".
     */
    static volatile Set<String> appliedExclusions = Collections.emptySet();
    static volatile boolean busy = false;
    static volatile boolean verified = false;
    static volatile boolean checking;
    // While false, the always-on and lockdown states are unknown rather than off.
    static volatile boolean protectionKnown;
    static volatile boolean alwaysOn;
    static volatile boolean lockdown;
    static volatile boolean appliedFilter;
    static volatile String appliedMode = "";
    static volatile String currentMode = "";
    static volatile boolean serviceWanted;
    static volatile boolean active;
    static volatile boolean loggingApplying;
    static volatile boolean coreLogCurrent;
    static volatile boolean loggingCleanupOk = true;
    private static DiagnosticLogs logs;
    private static Context context;
    private static boolean loggingEnabled;
    private static boolean coreLogUnavailable;

    static synchronized void init(Context applicationContext) {
        if (context == null) {
            context = applicationContext.getApplicationContext();
            loggingEnabled = DiagnosticSettings.enabled(context);
        }
        maintainLogs();
    }

    static synchronized void maintainLogs() {
        // A failed creation leaves logs null, so each later call tries again before maintaining.
        if (logs == null && context != null) {
            try {
                logs = new DiagnosticLogs(
                        context.getFilesDir(), System.currentTimeMillis(), loggingEnabled);
            } catch (IOException unavailable) {
                // Logging must remain best-effort without making the VPN UI fail.
            }
        }
        if (logs != null) logs.maintain(System.currentTimeMillis());
    }

    static synchronized boolean clearLogs() {
        // Returns false when no store exists.
        return logs != null && logs.clear(System.currentTimeMillis());
    }

    static synchronized boolean loggingEnabled() {
        return loggingEnabled;
    }

    static synchronized boolean logsHealthy() {
        // Also false when the last cleanup after a logging change failed.
        return logs != null && logs.healthy() && loggingCleanupOk;
    }

    static synchronized boolean setLogging(Context callerContext, boolean enabled) {
        init(callerContext);
        boolean saved = DiagnosticSettings.save(context, enabled);
        // Enabling fails without changing any state if the setting was not saved; disabling goes
        // ahead even then and returns false.
        if (enabled && !saved) return false;
        loggingEnabled = enabled;
        // Without a store the cleanup counts as failed.
        loggingCleanupOk = logs != null && logs.setEnabled(enabled, System.currentTimeMillis());
        // Both core-log flags are cleared so report says the core has not started until
        // prepareCoreLog runs again.
        coreLogCurrent = false;
        coreLogUnavailable = false;
        return saved;
    }

    // With logging off, history is cleared only when the caller reports success.
    static synchronized void finishLoggingChange(boolean succeeded) {
        if (!loggingEnabled) loggingCleanupOk = succeeded && clearLogs();
        // Cleared whatever the outcome, ending the applying state.
        loggingApplying = false;
    }

    static synchronized File prepareCoreLog(Context callerContext) {
        init(callerContext);
        coreLogCurrent = false;
        // Set first so that any early return while logging is on reports the core log as
        // unavailable; only a successful startCore clears it.
        coreLogUnavailable = loggingEnabled;
        if (!loggingEnabled) return null;
        try {
            if (logs == null) return null;
            File path = logs.startCore(System.currentTimeMillis());
            coreLogCurrent = true;
            coreLogUnavailable = false;
            return path;
        } catch (IOException unavailable) {
            return null;
        }
    }

    static void beginAttempt() {
        // Called before taking the class lock.
        LivePing.reset();
        synchronized (AppState.class) {
            // A successful prepareCoreLog marks the core log current again.
            coreLogCurrent = false;
            coreLogUnavailable = false;
            stage = "Подготовка подключения";
            network = "—";
            transport = "—";
            camouflage = "—";
            connectionMode = "—";
            currentMode = "";
            // Every field below returns to its initial value, so a new attempt never shows results
            // from the previous one.
            serverPort = 443;
            serverLatency = "—";
            serverLatencyDetails = "Замер ещё не выполнен";
            httpsDetails = "Проверка ещё не выполнена";
            if (logs != null && loggingEnabled) {
                try {
                    logs.startCore(System.currentTimeMillis());
                } catch (IOException unavailable) {
                    // Java locks are reentrant, so this locked call works while the class lock is
                    // held.
                    AppState.log("Не удалось очистить предыдущий журнал ядра");
                }
            }
        }
    }

    static synchronized void log(String message) {
        // Messages are dropped when logging is off or the store could not be created.
        if (logs == null || !loggingEnabled) return;
        long timeMillis = System.currentTimeMillis();
        // Locale.ROOT keeps the digits ASCII whatever the app language.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(timeMillis));
        logs.append(time, message, timeMillis);
    }

    static synchronized String report() {
        if (!loggingEnabled)
            return "Журнал выключен. Новые записи не сохраняются и не отправляются.";
        long reportMillis = System.currentTimeMillis();
        String journal = logs == null ? "" : logs.journal(reportMillis);
        String core = "\n\nЯдро в этой попытке ещё не запускалось.";
        // A current core log takes priority over this notice; otherwise the default says the core
        // has not run.
        if (coreLogUnavailable)
            core = "\n\nЖурнал ядра недоступен; сохранение логов отключено для этой попытки.";
        if (coreLogCurrent) {
            String tail = logs == null ? "" : logs.coreTail(reportMillis);
            core = tail.isEmpty()
                    ? "\n\nЖурнал ядра пуст: новых записей после очистки нет."
                    : "\n\nПоследние предупреждения и ошибки ядра:\n" + tail;
        }
        // The retention line depends only on store health, not on the last cleanup result.
        String retention = logs != null && logs.healthy()
                ? "Автоочистка включена: до 24 ч; приложение 64 КиБ, ядро 256 КиБ. "
                        + "Проверка раз в минуту при работающем VPN."
                : "Не удалось очистить журналы полностью; следующая проверка повторит очистку.";
        String report = "Лавка VPN " + AppInfo.version(context)
                        + "\nAndroid " + Build.VERSION.RELEASE + " / "
                        + Build.MANUFACTURER + " " + Build.MODEL
                        + "\nСервер: " + LavkaVpnService.serverHost() + ":"
                        + serverPort
                        + "\nСтатус: " + title
                        + "\nРежим: " + connectionMode
                        + "\nФильтр DNS: "
                        + (appliedFilter ? "AdGuard DNS" : "выключен")
                        + "\nПостоянный VPN: " + (!protectionKnown
                        ? "проверить в Android"
                        : alwaysOn ? "включён" : "выключен")
                        + "\nKill switch Android: " + (!protectionKnown
                        ? "проверить в Android"
                        : lockdown ? "включён" : "выключен")
                        + "\nПриложений без VPN в текущем туннеле: "
                        + (active ? appliedExclusions.size() : "—")
                        + "\nTLS-профиль: " + camouflage
                        + "\nВыходной IP: " + exitIp
                        + "\n" + serverLatencyDetails
                        + "\nПолная HTTPS-проверка: " + latency
                        + "\n" + httpsDetails
                        + "\nЭтап: " + stage
                        + "\nСеть: " + network + "\n" + transport
                        + "\n" + retention
                        + "\n\n" + journal + core;
        // The whole report passes through IpPrivacy.display before it is returned.
        return IpPrivacy.display(context, report);
    }

}
