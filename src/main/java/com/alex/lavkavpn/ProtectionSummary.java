/*
 * Turns a snapshot of VPN, Android system and app settings into nine display rows for a protection
 * summary. The caller fills an Input, passes it to rows and gets back Rows, each holding one of
 * the three state constants. No state is kept between calls.
 */
package com.alex.lavkavpn;

final class ProtectionSummary {
    /**
     * rows reports each feature as confirmed (ON), off or inactive (OFF), or unconfirmed
     * (UNKNOWN).
     */
    static final int ON = 1;
    static final int OFF = 0;
    static final int UNKNOWN = 2;

    /**
     * Mutable snapshot filled by the caller; rows only reads it.
     */
    static final class Input {
        boolean active;
        boolean busy;
        boolean verified;
        boolean filter;
        boolean filterSaved;
        int exclusions;
        /**
         * Whether lockdown and alwaysOn were actually read; when false, both system rows show
         * UNKNOWN.
         */
        boolean known;
        boolean lockdown;
        boolean alwaysOn;
        boolean logging;
        boolean loggingApplying;
        boolean logsHealthy;
        boolean ipHidden;
        String mode = "";
    }

    /**
     * Immutable display line: title, shown value, explanatory detail and a state constant.
     */
    static final class Row {
        final String title;
        final String value;
        final String detail;
        final int state;
        Row(String title, String value, String detail, int state) {
            this.title = title; this.value = value; this.detail = detail; this.state = state;
        }
    }

    static Row[] rows(Input s) {
        ProtocolGuide.Entry mode = ProtocolGuide.find(s.mode);
        // The tunnel counts as verified only when it is active, confirmed, not busy and in a known
        // mode other than auto. This also guarantees mode is non-null before the ECH and
        // post-quantum rows read its flags.
        boolean verified = s.active && s.verified && !s.busy && mode != null && !"auto".equals(s.mode);
        // Value for unverified tunnel rows: it reads as VPN off only when neither active nor busy,
        // so a connecting tunnel is not shown as off.
        String safe = verified ? "" : (!s.active && !s.busy ? "VPN отключён" : "Ещё не подтверждено");
        boolean trust = "trust".equals(s.mode);
        // Row order is fixed and states vary by row. Trust mode without pq gives UNKNOWN.
        // Exclusions are ON only when active with zero, UNKNOWN for any positive count (e.g. 3
        // while inactive), otherwise OFF. Logging is inverted: enabled is OFF, and applying or
        // unhealthy logs give UNKNOWN.
        return new Row[]{
                new Row("Защищённый туннель", verified ? "Подключение подтверждено" : safe, verified ? TransportModes.label(s.mode) : "Включённая настройка сама по себе не подтверждает передачу через VPN.", verified ? ON : UNKNOWN),
                new Row("ECH", verified ? (mode.ech ? "Требуется текущим профилем" : "Не используется") : safe, "ECH скрывает внутреннее имя сервера в TLS. Адрес VPS остаётся видимым оператору.", verified && mode.ech ? ON : OFF),
                new Row("Постквантовая защита", verified ? (mode.pq ? "ML-KEM-768 + X25519" : (trust ? "Согласование не подтверждено" : "Не заявлена для этого режима")) : safe, trust ? "TrustTunnel допускает постквантовую группу TLS, но результат согласования не отображается." : "Гибридный обмен используется только в специально настроенных режимах; это не защита всех компонентов телефона.", verified && mode.pq ? ON : (trust ? UNKNOWN : OFF)),
                new Row("Kill switch Android", s.known ? (s.lockdown ? "Блокировка включена" : "Блокировка выключена") : "Проверь настройки Android", "Блокирует соединения вне VPN, в том числе при остановке приложения. Включается в системных настройках VPN.", s.known ? (s.lockdown ? ON : OFF) : UNKNOWN),
                new Row("Постоянная VPN", s.known ? (s.alwaysOn ? "Включена" : "Выключена") : "Состояние неизвестно", "Постоянная VPN и блокировка без VPN — отдельные настройки Android.", s.known ? (s.alwaysOn ? ON : OFF) : UNKNOWN),
                new Row("DNS и фильтр", verified ? (s.filter ? "AdGuard DNS через VPN" : "DNS через VPN · фильтр выключен") : safe, ((s.filter != s.filterSaved && s.active) ? "Изменение фильтра ещё не применено. " : "") + "Обычные DNS-запросы идут внутри туннеля. Собственный зашифрованный DNS приложений может обходить фильтрацию; реклама YouTube полностью не удаляется.", verified ? ON : OFF),
                new Row("Исключения из VPN", s.active ? (s.exclusions == 0 ? "Нет пользовательских исключений" : "Приложений без VPN: " + s.exclusions) : "Туннель не запущен", s.known && s.lockdown ? "При системной блокировке исключённые приложения также теряют интернет." : "Приложения из списка «Без VPN» выходят напрямую и не получают защиту туннеля.", s.active && s.exclusions == 0 ? ON : (s.exclusions > 0 ? UNKNOWN : OFF)),
                new Row("Диагностический журнал", s.loggingApplying ? "Применяется изменение" : (s.logging ? "Запись включена локально" : (s.logsHealthy ? "Запись выключена" : "Очистка требует проверки")), "Автоматическая отправка журнала в этом клиенте не реализована. Этот экран не проверяет журналы ОС VPS или провайдера.", (s.loggingApplying || !s.logsHealthy) ? UNKNOWN : (s.logging ? OFF : ON)),
                new Row("Скрытие IP на экране", s.ipHidden ? "Включено" : "Выключено", "Это защита адреса на скриншотах интерфейса, а не дополнительная анонимность сети.", s.ipHidden ? ON : OFF)
        };
    }
}
