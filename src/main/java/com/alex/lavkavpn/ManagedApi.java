/*
 * Sends JSON requests to one fixed HTTPS control origin and turns error replies into typed
 * failures with localized text. call takes the bearer token from an optional session, and a
 * context from CountryCatalog.reserve when the session's lteFallback flag is set, then passes them
 * to callWithToken. callWithToken checks the path, picks a proxy and, while the VPN service is
 * live, opens the connection on a network from physicalNetwork. Request bodies are capped at 16384
 * bytes and replies at 1 MiB through readLimited. Redirects are refused, and a status of 400 or
 * more raises Failure with the server's "error" code.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ManagedApi {
    static final String ORIGIN = "https://control.example/control";

    /**
     * Carries the server's error code and HTTP status; the superclass message is built from the
     * code at construction, so getMessage already returns user-facing text.
     */
    static final class Failure extends IOException {
        final String code;
        final int status;

        Failure(String code, int status) {
            super(message(code));
            this.code = code;
            this.status = status;
        }

        /**
         * The status alone is enough: 401 or 403 counts whatever the code. The five listed codes
         * count with any status, so a 400 with "session_changed" is true, while a 400 with
         * "invalid_token" is false.
         */
        boolean accessDenied() {
            return status == 401 || status == 403
                    || "account_unavailable".equals(code)
                    || "subscription_required".equals(code)
                    || "device_unavailable".equals(code)
                    || "device_required".equals(code)
                    || "session_changed".equals(code);
        }
    }

    /**
     * Matches the code against fixed strings; a null or unknown code falls through to the generic
     * text. Several codes share one text, and "connection_limit" takes its text from
     * CodeVpn.limitError instead of I18n.
     */
    static String message(String code) {
        if ("invalid_credentials".equals(code)) return I18n.t("Неверный код доступа. Проверьте код и попробуйте снова.");
        if ("rate_limited".equals(code)) return I18n.t("Слишком много попыток. Повторите через 15 минут.");
        if ("account_unavailable".equals(code)) return I18n.t("Аккаунт недоступен или заблокирован.");
        if ("subscription_required".equals(code)) return I18n.t("Доступ истёк. Активируйте код или обратитесь к администратору.");
        if ("device_unavailable".equals(code)) return I18n.t("Это устройство отключено. Добавьте его в разделе аккаунта.");
        if ("device_required".equals(code)) return I18n.t("Это устройство отключено. Добавьте его в разделе аккаунта.");
        if ("session_changed".equals(code)) return I18n.t("Войдите в аккаунт заново.");
        if ("authentication_required".equals(code)) return I18n.t("Войдите в аккаунт заново.");
        if ("invalid_token".equals(code)) return I18n.t("Войдите в аккаунт заново.");
        if ("device_limit".equals(code)) return I18n.t("Достигнут лимит устройств этого аккаунта. Отключите одно из устройств и повторите.");
        if ("connection_limit".equals(code)) return CodeVpn.limitError();
        if ("code_expired".equals(code)) return I18n.t("Код недействителен, истёк или выдан другому аккаунту.");
        if ("code_unavailable".equals(code)) return I18n.t("Код недействителен, истёк или выдан другому аккаунту.");
        if ("password_length".equals(code)) return I18n.t("Пароль должен содержать от 14 до 128 символов.");
        if ("node_unavailable".equals(code)) return I18n.t("Выбранный сервер недоступен. Попробуйте другой сервер.");
        if ("billing_not_configured".equals(code)) return I18n.t("Оплата Google Play пока не подключена.");
        if ("customer_account_required".equals(code)) return I18n.t("Для VPN нужен пользовательский аккаунт. Администратор управляет доступом в панели.");
        return I18n.t("Не удалось выполнить действие. Проверьте данные и повторите.");
    }

    // Picks a non-VPN network: validated Wi-Fi/Ethernet first, then the last validated one,
    // then the first unvalidated one.
    static Network physicalNetwork(Context context) throws IOException {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        Network best = null;
        Network fallback = null;
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c == null || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
            if (!c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (fallback == null) fallback = n;
                continue;
            }
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return n;
            best = n;
        }
        if (best != null) return best;
        if (fallback != null) return fallback;
        // Reached only when no network passed the VPN and internet checks, so validated and
        // unvalidated candidates were both absent.
        throw new IOException(I18n.t("Нет подключения к интернету."));
    }

    /**
     * A null session sends the request without an Authorization header. The reserve context from
     * CountryCatalog.reserve replaces the caller's context, and callWithToken then uses it for
     * proxy and network lookup.
     */
    static JSONObject call(Context context, String method, String path,
            JSONObject body, ManagedSession session) throws Exception {
        String token = null;
        if (session != null) {
            if (session.lteFallback) context = CountryCatalog.reserve(context);
            token = session.token;
        }
        return callWithToken(context, method, path, body, token);
    }

    static JSONObject callWithToken(Context context, String method, String path,
            JSONObject body, String token) throws Exception {
        // The path is checked before it is appended to ORIGIN by plain string concatenation.
        if (!ManagedProtocols.validApiPath(path)) throw new IllegalArgumentException("Invalid API path");
        URL url = new URL(ORIGIN + path);
        // CountryCatalog supplies a proxy for this context, and MobileRecovery.controlProxy
        // decides the one actually used.
        Proxy proxy = MobileRecovery.controlProxy(context, CountryCatalog.proxy(context));
        // While the tunnel is running, go around it through the underlying network.
        HttpsURLConnection conn = (HttpsURLConnection) (LavkaVpnService.hasLiveService()
                ? physicalNetwork(context).openConnection(url, proxy)
                : url.openConnection(proxy));
        // With redirects off, a 3xx reply reaches the status check below and becomes an error
        // rather than being followed.
        conn.setInstanceFollowRedirects(false);
        // Connect and read each get 8 seconds, so one call can take longer than 8 seconds in
        // total.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setUseCaches(false);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "PPVPN-Android");
        if (token != null) conn.setRequestProperty("Authorization", "Bearer " + token);
        try {
            // GET sends no body; any other method sends the JSON body, or "{}" when body is null.
            if (!"GET".equals(method)) {
                byte[] payload = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
                // The limit applies to the UTF-8 bytes, not characters; Cyrillic letters take 2
                // bytes each, so about 8192 of them fill it.
                if (payload.length > 16384) throw new IOException("Request too large");
                conn.setDoOutput(true);
                // The exact byte count is declared up front, so the body streams out with a
                // matching Content-Length.
                conn.setFixedLengthStreamingMode(payload.length);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(payload);
                }
            }
            int status = conn.getResponseCode();
            if (status >= 300 && status < 400) {
                throw new IOException(I18n.t("Адрес сервера изменился. Обновите приложение."));
            }
            JSONObject out;
            // For 400 and above the body comes from the error stream, which can be null; that case
            // becomes a "temporarily unavailable" IOException.
            try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
                if (in == null) throw new IOException(I18n.t("Сервер временно недоступен."));
                // 1 << 20 is 1048576 bytes. A body that is not a JSON object makes the JSONObject
                // constructor throw, and that exception propagates to the caller.
                out = new JSONObject(new String(readLimited(in, 1 << 20), StandardCharsets.UTF_8));
            }
            // A reply without an "error" field gets "request_failed", which message maps to the
            // generic text.
            if (status >= 400) throw new Failure(out.optString("error", "request_failed"), status);
            return out;
        } finally {
            // Runs on every exit, including a thrown Failure or a parse error.
            conn.disconnect();
        }
    }

    /**
     * Reads in 4096-byte chunks and checks each chunk before writing it, so exactly limit bytes is
     * allowed. For example, with limit 1048576, holding 1046528 bytes and reading 4096 more gives
     * 1050624, which throws.
     */
    static byte[] readLimited(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (out.size() + read > limit) throw new IOException("Response too large");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
