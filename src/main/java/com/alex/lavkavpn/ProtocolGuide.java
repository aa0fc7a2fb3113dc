/*
 * Holds a fixed catalogue of connection modes, each pairing a mode key with a short Russian label,
 * a longer Russian explanation and two feature flags. Twenty entries sit in ALL in declaration
 * order, while the managed_tls entry is kept apart in MANAGED and is not an element of that array.
 * find is the lookup path from a mode key to its entry: it checks the managed key first, then
 * scans the array. The shown code never modifies an entry after class initialization.
 */
package com.alex.lavkavpn;

/**
 * Package-private and final, so the catalogue is reachable only from within this package and
 * cannot be subclassed.
 */
final class ProtocolGuide {
    /**
     * Immutable record of one mode: every field is final and assigned once in the constructor.
     */
    static final class Entry {
        /**
         * Among ALL, ech is true only for pq_ech, hy_ech and snell_ech, and pq only for pq_ech and
         * snell_ech; these are exactly the entries whose detail text describes ECH or the
         * ML-KEM-768 + X25519 hybrid as included, and MANAGED has both flags false.
         */
        final String mode, summary, detail; final boolean ech, pq;
        /**
         * Stores the arguments as given, with no null or empty checks; the two booleans are
         * positional (ech, then pq), so swapping them in a new entry would go unnoticed by the
         * compiler.
         */
        Entry(String mode, String summary, String detail, boolean ech, boolean pq) { this.mode = mode; this.summary = summary; this.detail = detail; this.ech = ech; this.pq = pq; }
    }

    /**
     * Kept outside ALL, so iterating ALL never yields this entry; only the explicit key check in
     * find returns it. Both flags are false, matching its detail text, which says ECH and
     * post-quantum exchange are not enabled.
     */
    static final Entry MANAGED = new Entry("managed_tls", "TLS · индивидуальный доступ", "VLESS через TLS с проверкой сертификата сервера. Персональный ключ выдаётся устройству на срок до пяти минут и автоматически продлевается. Сервер проверяет аккаунт, срок доступа и лимит устройств аккаунта. В этой управляемой версии ECH и постквантовый обмен не включены.", false, false);

    /**
     * Keys must be unique: find returns the first match in array order, so a later entry with a
     * repeated key could never be found. Keys are compared exactly and case-sensitively against
     * what callers pass.
     */
    static final Entry[] ALL = {
        new Entry("auto", "Выбор доступного маршрута", "Пробует настроенные защищённые режимы и предпочитает ранее рабочий для этой сети. Это не автоматический поиск самого низкого пинга. Фактически выбранный транспорт показан в «Активных защитах». В ручном режиме самопроизвольной замены протокола нет.", false, false),
        new Entry("pq_ech", "TCP · ECH · гибридная защита", "XHTTP через TLS 1.3. ECH скрывает внутреннее имя сервера в TLS, а VLESS Encryption использует ML-KEM-768 вместе с X25519. Профиль требует ECH и проверяет сертификат сервера. Подходит для проверки, когда UDP недоступен. ECH не скрывает адрес VPS; постквантовый обмен не делает телефон или сайты неуязвимыми.", true, true),
        new Entry("hy_gecko", "UDP · QUIC · маскировка первых пакетов", "Hysteria 2 с Salamander и Gecko. Gecko разбивает и дополняет первые QUIC-пакеты, чтобы изменить характерные признаки. Шифрование и проверка сервера сохраняются. Нужен проходящий UDP: маскировка не гарантирует обход полной блокировки UDP. ECH в этом описании не заявляется отдельной активной защитой.", false, false),
        new Entry("hy_ech", "UDP · QUIC · ECH", "Hysteria 2 с TLS и обязательным ECH. Скрывает внутреннее имя в TLS-рукопожатии, без дополнительного Salamander/Gecko в этом профиле. Нужен доступный UDP. Скорость зависит от сети, потерь и сервера; IP VPS остаётся видимым оператору.", true, false),
        new Entry("hy_salamander", "UDP · QUIC · обфускация", "Hysteria 2 с Salamander: меняет внешний вид QUIC-пакетов, сохраняя защищённый туннель и проверку сервера. На некоторых проверенных маршрутах этот вариант не завершал рукопожатие. Если соединение не проходит, попробуй Gecko или TCP-режим. Причина сбоя не установлена; гарантии обхода нет.", false, false),
        new Entry("masque", "TCP · HTTP/2", "В этой конфигурации используется MASQUE CONNECT-IP через HTTP/2 и TLS 1.3, с проверкой сертификата и авторизацией. Внешнее соединение идёт по TCP; название MASQUE само по себе не означает, что здесь включён HTTP/3. При потерях TCP задержка под нагрузкой может увеличиваться.", false, false),
        new Entry("naive", "TCP · HTTPS на основе Chromium", "NaïveProxy использует сетевой стек Chromium и HTTPS-прокси, чтобы приблизить транспорт к браузерному. Сертификат сервера проверяется. Это не делает весь трафик неотличимым от обычного браузера и не скрывает адрес VPS. Удобный TCP-вариант для сравнения с XHTTP.", false, false),
        new Entry("tuic", "UDP · QUIC · BBR", "TUIC v5 переносит потоки и датаграммы через QUIC. Профиль проверяет сертификат, использует BBR и отключает 0-RTT. Требуется доступный UDP. Сам по себе TUIC не включает ECH или дополнительную маскировку Salamander.", false, false),
        new Entry("awg", "UDP · туннель на основе WireGuard", "AmneziaWG 3.1 использует отдельные ключи и PSK, изменённые заголовки и случайные дополнения пакетов. Это вариант для сетей, где обычный WireGuard узнаётся по признакам трафика. Полная блокировка UDP всё равно может мешать работе. Это не HTTPS и не ECH.", false, false),
        new Entry("trust", "TCP · HTTP/2 · TLS", "TrustTunnel в этом приложении работает через HTTP/2 и проверяет сертификат сервера. Настройка допускает постквантовую группу TLS, но фактически согласованная группа не отображается клиентом: экран не помечает её как подтверждённую. ECH в этом режиме не заявлен.", false, false),
        new Entry("anytls", "TCP · TLS 1.3 · дополнение данных", "AnyTLS переносит данные внутри TLS 1.3 и использует дополнение записей и повторное использование соединений. Сертификат проверяется. Может быть полезен как другой TCP-транспорт; не обещает постоянную скорость и не включает ECH автоматически.", false, false),
        new Entry("shadowtls", "TCP · ShadowTLS v3 + Shadowsocks 2022", "ShadowTLS v3 отвечает за внешний вид TLS-соединения, а внутренний Shadowsocks 2022 — за защищённую передачу данных. Оба элемента нужны этой конфигурации. Это два механизма на одном маршруте, а не два независимых выходных сервера.", false, false),
        new Entry("mieru", "TCP · зашифрованный транспорт", "Mieru работает в настроенном TCP-режиме с учётными данными, дополнением трафика и низким уровнем мультиплексирования. Предназначен как ещё один проверяемый маршрут. Использование Mieru не означает наличие TLS/ECH; защита и маскировка у него устроены иначе.", false, false),
        new Entry("snell", "TCP · Snell v6", "Snell v6 использует собственный зашифрованный прокси-транспорт и средства изменения формы трафика. В отдельном режиме внешнего Xray/ECH-слоя нет. Для двух слоёв выбирай отдельную связку «Snell v6 поверх Xray ECH + ML-KEM».", false, false),
        new Entry("sudoku", "TCP · ChaCha20-Poly1305", "В этой конфигурации Sudoku использует ChaCha20-Poly1305 и изменение представления/дополнение трафика. Мультиплексирование выключено. Наличие этого режима не доказывает нераспознаваемость или преимущество в скорости: сравнивай на своей сети.", false, false),
        new Entry("snell_ech", "TCP · два обязательных слоя", "Snell v6 идёт внутри Xray XHTTP/TLS 1.3 с ECH и ML-KEM-768 + X25519. При отказе любого слоя перехода на один слой нет. Сейчас оба слоя заканчиваются на одном VPS: второго независимого узла нет. Дополнительное шифрование может увеличить задержку и расход ресурсов. Выбирается вручную.", true, true),
        new Entry("xhttp", "TCP · HTTP/2 · REALITY", "VLESS через XHTTP и REALITY. HTTP-передача меняет форму транспорта, REALITY проверяет сервер по настроенному ключу. В этом отдельном профиле нет ECH и ML-KEM. Используется как один из TCP-маршрутов, если другие варианты не подходят сети.", false, false),
        new Entry("ssh", "TCP · REALITY внутри SSH", "Резервный маршрут: VLESS/REALITY переносится внутри SSH. SSH-ключ сервера закреплён; учётная запись ограничена переносом VPN. Внутренний REALITY сохраняется. Дополнительный TCP-слой способен увеличить задержку; это не режим максимальной скорости.", false, false),
        new Entry("direct", "TCP · прямой VLESS/REALITY", "Прямое подключение к серверу по VLESS/REALITY без дополнительного транспортного слоя. «Напрямую» здесь означает прямой путь к VPN-серверу, а не обход VPN. REALITY обеспечивает защиту канала и проверку сервера; ECH и ML-KEM в этом профиле не включены.", false, false),
        new Entry("disorder", "TCP · REALITY · экспериментальный резерв", "VLESS/REALITY с изменением отправки первых TLS-данных. Зависит от сетевого пути и возможностей Android, доступен с Android 10. Не отдельный криптографический протокол и не гарантия обхода. При проблемах выбери обычный REALITY или XHTTP.", false, false)
    };

    /**
     * Resolves a mode key to its entry, or null when no entry has that key.
     */
    static Entry find(String mode) {
        // Calling equals on the constant tolerates a null mode: the check is false, the loop's
        // entry.mode.equals(null) is false for every entry, and the method returns null.
        if ("managed_tls".equals(mode)) return MANAGED;
        // Linear scan in array order; for example "tuic" matches the eighth element after seven
        // failed comparisons.
        for (Entry entry : ALL) if (entry.mode.equals(mode)) return entry;
        // Reached for any unknown key, including an empty string or a case variant such as "AUTO",
        // so callers must handle a null result.
        return null;
    }
}
