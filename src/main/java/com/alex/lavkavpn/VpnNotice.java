/*
 * Fixed set of connection states shown to the user, each holding its Russian status line in text,
 * from connecting and waiting states to connected, lost server link and unconfirmed traffic.
 */
package com.alex.lavkavpn;

enum VpnNotice {
    CONNECTING("Подключение…"),
    RECONNECTING("Переподключение…"),
    WAITING_NETWORK("Ожидаю сеть · подключение восстановится автоматически"),
    CONNECTED("Подключено"),
    ACCESS_REQUIRED("Проверьте доступ в аккаунте"),
    WAITING_LOCKDOWN("Kill switch включён. Интернет вне VPN заблокирован"),
    WAITING_AUTOMATIC("Постоянный VPN включён. Повторная попытка автоматически"),
    NETWORK_LOST("Нет связи с сервером · VPN остаётся включён"),
    UNVERIFIED("Трафик не подтверждён · открой журнал");

    final String text;

    VpnNotice(String text) {
        this.text = text;
    }
}
