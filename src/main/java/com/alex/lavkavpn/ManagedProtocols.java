/*
 * Maps each managed transport protocol to an internal mode string, loads and checks each
 * protocol's server catalog, and runs the dialog for switching protocols. MODES is matched to
 * ManagedTransport.PROTOCOLS by position, so the two arrays must stay in the same order. Catalog
 * loading goes through nodesFor, then requestNodes, then validateNodes. Around the network call it
 * checks for thread interruption and for a changed session. CatalogDialog starts one background
 * load per protocol on a two-thread pool and posts each result to the UI thread, where it is shown
 * and can be applied.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ManagedProtocols {
    /**
     * Entry i is the mode for ManagedTransport.PROTOCOLS[i]; mode() and modeLabel() both rely on
     * this position match.
     */
    private static final String[] MODES = {
        "managed_tls", "managed_reality", "managed_trojan", "managed_vmess",
        "managed_shadowsocks", "managed_hysteria2", "managed_xhttp",
        "managed_hysteria2_salamander", "managed_wireguard",
        "managed_xhttp_reality", "managed_xhttp_ech_mlkem",
        "managed_hysteria2_gecko", "managed_hysteria2_ech",
        "managed_tuic", "managed_anytls", "managed_shadowtls3",
        "managed_mieru", "managed_naive", "managed_snell6",
        "managed_trusttunnel", "managed_masque"
    };

    /**
     * The regex allows only a leading slash followed by letters, digits, '/', '_' or '-'. A query
     * path such as "/v1/nodes?protocol=p" fails it because of '?' and '=', so it is allowed only
     * when it equals the catalog path of a known protocol.
     */
    static boolean validApiPath(String path) {
        if (path == null) return false;
        if (path.matches("/[a-zA-Z0-9/_-]+")) return true;
        for (String protocol : ManagedTransport.PROTOCOLS) {
            if (("/v1/nodes?protocol=" + protocol).equals(path)) return true;
        }
        return false;
    }

    /**
     * A session without a "protocol" key counts as "vless-tls". The same default is used for nodes
     * in validateNodes.
     */
    static String sessionProtocol(JSONObject s) throws Exception {
        return s.has("protocol")
            ? ManagedTransport.protocol(ManagedTransport.text(s, "protocol"))
            : "vless-tls";
    }

    /**
     * The return value of ManagedTransport.protocol is unused; the call runs before the lookup. If
     * no protocol matches, the lookup falls through to the exception.
     */
    static String mode(String protocol) {
        ManagedTransport.protocol(protocol);
        for (int i = 0; i < ManagedTransport.PROTOCOLS.length; i++) {
            if (ManagedTransport.PROTOCOLS[i].equals(protocol)) return MODES[i];
        }
        throw new IllegalArgumentException("Unsupported managed transport");
    }

    static boolean isManagedMode(String mode) {
        for (String managed : MODES) if (managed.equals(mode)) return true;
        return false;
    }
    static boolean isManagedXhttpMode(String mode) {
        return "managed_xhttp".equals(mode)
            || "managed_xhttp_reality".equals(mode)
            || "managed_xhttp_ech_mlkem".equals(mode);
    }
    /**
     * This lists the external modes; the TCP list below is the same minus managed_tuic, which is
     * listed as UDP instead.
     */
    static boolean isManagedExternalMode(String mode) {
        return "managed_tuic".equals(mode) || "managed_anytls".equals(mode)
            || "managed_shadowtls3".equals(mode) || "managed_mieru".equals(mode)
            || "managed_naive".equals(mode) || "managed_snell6".equals(mode)
            || "managed_trusttunnel".equals(mode);
    }

    static boolean isManagedExternalTcpMode(String mode) {
        return "managed_anytls".equals(mode) || "managed_shadowtls3".equals(mode)
            || "managed_mieru".equals(mode) || "managed_naive".equals(mode)
            || "managed_snell6".equals(mode) || "managed_trusttunnel".equals(mode);
    }

    /**
     * This accepts the plain "naive" key as well as the managed mode.
     */
    static boolean usesSocksConnectBridge(String mode) {
        return "naive".equals(mode) || "managed_naive".equals(mode);
    }

    static boolean isManagedUdpMode(String mode) {
        return "managed_hysteria2".equals(mode)
            || "managed_hysteria2_salamander".equals(mode)
            || "managed_wireguard".equals(mode)
            || "managed_hysteria2_gecko".equals(mode)
            || "managed_hysteria2_ech".equals(mode)
            || "managed_tuic".equals(mode);
    }

    /**
     * This is the reverse of mode(): it finds the mode's position and labels the protocol at that
     * position. It returns null for any string that is not in MODES.
     */
    static String modeLabel(String mode) {
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i].equals(mode)) {
                return selectedLabel(ManagedTransport.PROTOCOLS[i]);
            }
        }
        return null;
    }

    /**
     * With no session this falls back to the first mode. Otherwise it uses the session's protocol,
     * and mode() throws if that protocol is unsupported.
     */
    static String selected(Context context) {
        ManagedSession session = ManagedSession.get(context);
        return session == null ? MODES[0] : mode(session.protocol);
    }

    static Set<String> available(Context context) {
        return Collections.singleton(selected(context));
    }

    static String cacheKey(ManagedSession session) {
        return session.account + "|" + session.protocol;
    }

    /**
     * The default "vless-tls" protocol uses the bare path, and every other protocol adds a query.
     * For a protocol p the path is "/v1/nodes?protocol=p", which validApiPath accepts by exact
     * match.
     */
    static String nodesPath(String protocol) {
        ManagedTransport.protocol(protocol);
        return "vless-tls".equals(protocol)
            ? "/v1/nodes"
            : "/v1/nodes?protocol=" + protocol;
    }

    /**
     * This is all or nothing: one bad node rejects the whole list instead of being skipped.
     * Rejected input includes a "nodes" value that is not an array, more than 256 entries, a node
     * that is not an object, a protocol mismatch, a bad id, a blank label or one over 160
     * characters, and a repeated id. An empty array passes and is returned empty.
     */
    static JSONArray validateNodes(JSONObject response, String protocol) throws Exception {
        ManagedTransport.protocol(protocol);
        Object rawNodes = response.get("nodes");
        if (!(rawNodes instanceof JSONArray)) throw new IllegalArgumentException("Invalid node list");
        JSONArray nodes = (JSONArray) rawNodes;
        JSONArray compatible = new JSONArray();
        if (nodes.length() > 256) throw new IllegalArgumentException("Oversized node list");
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < nodes.length(); index++) {
            Object rawNode = nodes.get(index);
            if (!(rawNode instanceof JSONObject)) {
                throw new IllegalArgumentException("Invalid node");
            }
            JSONObject node = (JSONObject) rawNode;
            // A node without a protocol field counts as "vless-tls", so such nodes pass only when
            // the requested protocol is "vless-tls".
            String nodeProtocol = node.has("protocol")
                ? ManagedTransport.text(node, "protocol") : "vless-tls";
            if (!protocol.equals(nodeProtocol)) throw new IllegalArgumentException("Node protocol mismatch");
            String id = ManagedTransport.uuid(ManagedTransport.text(node, "id"));
            String label = ManagedTransport.text(node, "label");
            // ids.add returns false for an id already seen, so a duplicate id fails here after its
            // first occurrence was accepted.
            if (label.trim().isEmpty() || label.length() > 160 || !ids.add(id)) {
                throw new IllegalArgumentException("Invalid node list");
            }
            compatible.put(node);
        }
        return compatible;
    }

    static JSONArray nodes(Context c, ManagedSession s) throws Exception {
        return nodesFor(c, s, s.protocol);
    }

    /**
     * get performs the fetch, and ensureCurrent throws when the result would no longer belong to
     * the active session.
     */
    interface CatalogRequest {
        JSONObject get() throws Exception;
        void ensureCurrent() throws Exception;
    }

    /**
     * This is the cancellation point: Executor.shutdownNow interrupts worker threads, and the
     * check here turns that into an InterruptedIOException. The interrupt flag is not cleared, so
     * catalogError still sees it.
     */
    private static void catalogGuard(CatalogRequest request) throws Exception {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Catalog request cancelled");
        }
        request.ensureCurrent();
    }

    /**
     * There are at most two attempts. Only an IOException from get on the first attempt, and only
     * one that retryableCatalogIo accepts, leads to a second try. Validation errors and guard
     * failures propagate at once. The guard runs before the fetch, after it and after validation,
     * so a session change at any of these points discards the result.
     */
    static JSONArray requestNodes(CatalogRequest request, String protocol) throws Exception {
        ManagedTransport.protocol(protocol);
        for (int attempt = 0; attempt < 2; attempt++) {
            catalogGuard(request);
            JSONObject response;
            try {
                response = request.get();
            } catch (IOException e) {
                if (attempt == 1 || !retryableCatalogIo(e)) throw e;
                continue;
            }
            catalogGuard(request);
            JSONArray nodes = validateNodes(response, protocol);
            catalogGuard(request);
            return nodes;
        }
        // This is reached only if the loop ends without returning or throwing, which the retry
        // logic above does not allow.
        throw new AssertionError("Catalog attempt bound");
    }

    static JSONArray nodesFor(Context c, ManagedSession s, String p) throws Exception {
        String path = nodesPath(p);
        // An external protocol that the device does not support is rejected before any network
        // call.
        if (ManagedNativeProfile.isExternal(p)
            && !ManagedNativeProfile.supported(c, p)) {
            throw new UnsupportedOperationException("Native transport unavailable on this device");
        }
        JSONArray nodes = requestNodes(new CatalogRequest() {
            @Override public JSONObject get() throws Exception {
                return ManagedApi.call(c, "GET", path, null, s);
            }
            @Override public void ensureCurrent() {
                if (s == null || !ManagedSession.isCurrent(c, s)) {
                    throw new IllegalStateException("session_changed");
                }
            }
        }, p);
        // CountryEntry.catalog receives only a list that has passed validation and all guards.
        CountryEntry.catalog(c, nodes);
        return nodes;
    }

    // ManagedApi$Failure is recognised by its class name
    private static boolean apiFailure(Exception e) {
        // This requires an exact match, so a subclass of that class would not count as an API
        // failure.
        return "com.alex.lavkavpn.ManagedApi$Failure".equals(e.getClass().getName());
    }

    /**
     * Only socket errors, timeouts and premature end of stream are retried, and API failures are
     * never retried even if they are IOExceptions. A timeout needs its own check because
     * SocketTimeoutException is not a SocketException.
     */
    private static boolean retryableCatalogIo(IOException e) {
        return !apiFailure(e) && (
            e instanceof SocketException
                || e instanceof SocketTimeoutException
                || e instanceof EOFException
        );
    }

    /**
     * The order sets the category: interruption is checked first, so any failure during
     * cancellation reports "cancelled". Validation rejections from validateNodes map to
     * "invalid_response". The "session_changed" IllegalStateException maps to "state_changed". An
     * unsupported device in nodesFor gives "other".
     */
    private static String catalogError(Exception e) {
        if (Thread.currentThread().isInterrupted()) return "cancelled";
        if (apiFailure(e)) return "api";
        if (e instanceof IOException) return "io";
        if (e instanceof JSONException
            || e instanceof IllegalArgumentException) {
            return "invalid_response";
        }
        if (e instanceof IllegalStateException) return "state_changed";
        return "other";
    }

    /**
     * This parses the lease's "profile" object and requires its protocol to match the session
     * protocol.
     */
    static void verifyLease(ManagedSession s, JSONObject l) throws Exception {
        ManagedTransport transport = ManagedTransport.parse(l.getJSONObject("profile"));
        if (!s.protocol.equals(transport.protocol)) {
            throw new IllegalArgumentException("Lease protocol mismatch");
        }
    }

    /**
     * This fetches a fresh catalog over the network and accepts the id only if a node currently
     * listed has it. The id is checked for format before the fetch.
     */
    static void validateNode(Context c, ManagedSession s, String id) throws Exception {
        ManagedTransport.uuid(id);
        JSONArray n = nodes(c, s);
        for (int i = 0; i < n.length(); i++) {
            if (id.equals(n.getJSONObject(i).getString("id"))) return;
        }
        throw new IllegalArgumentException("node_unavailable");
    }

    static void addSelector(final FeatureActivity a) {
        a.button(I18n.t("Выбрать протокол"), 1, new View.OnClickListener() {
            @Override public void onClick(View v) { show(a); }
        });
    }

    /**
     * Keys in this list, and every managed mode, get the "available in protocol selection" suffix.
     * Any other key is marked as not configured.
     */
    static String guideSuffix(String key) {
        return I18n.t((!"direct".equals(key)
            && !"hy_salamander".equals(key) && !"xhttp".equals(key)
            && !"pq_ech".equals(key) && !"hy_gecko".equals(key)
            && !"hy_ech".equals(key)
            && !isManagedMode(key)) ? " · не настроен" : " · доступен в выборе протокола");
    }

    static String selectedLabel(String protocol) {
        return ManagedTransport.label(protocol);
    }

    /**
     * The per-protocol arrays share positions with ManagedTransport.PROTOCOLS, and radio button
     * ids are 101 plus that position. State is read and written on the UI thread, and background
     * tasks only post results back through runOnUiThread.
     */
    static final class CatalogDialog {
        final Activity activity;
        final ManagedSession session;
        final ExecutorService worker;
        final RadioButton[] buttons = new RadioButton[ManagedTransport.PROTOCOLS.length];
        final JSONArray[] catalogs = new JSONArray[ManagedTransport.PROTOCOLS.length];
        final boolean[] finished = new boolean[ManagedTransport.PROTOCOLS.length];
        /**
         * Each entry holds the catalogError category of the last load for its protocol, "none" on
         * success or "unsupported_device".
         */
        private final String[] errorCategories = new String[ManagedTransport.PROTOCOLS.length];
        RadioGroup choices;
        TextView status;
        AlertDialog dialog;
        /**
         * This is set once apply begins, so later clicks and late catalog results are ignored.
         */
        boolean applying;
        boolean closed;

        CatalogDialog(Activity activity, ManagedSession session, ExecutorService worker) {
            this.activity = activity;
            this.session = session;
            this.worker = worker;
        }

        /**
         * This is called on dismiss and on window detach. shutdownNow interrupts running loads,
         * which catalogGuard then stops.
         */
        void close() {
            closed = true;
            worker.shutdownNow();
        }

        /**
         * Background results are applied only while this returns true. A dismissed dialog or a
         * finishing or destroyed activity makes a late result a no-op.
         */
        boolean live() {
            return !closed && !activity.isFinishing()
                && !activity.isDestroyed() && dialog != null && dialog.isShowing();
        }

        /**
         * This converts dp to pixels with rounding; for example, 8 dp at density 2.75 gives 22 px.
         */
        int dp(int value) {
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }

        TextView text(String value) {
            TextView view = new TextView(activity);
            view.setText(I18n.t(value));
            view.setTextColor(0xffb1bbb5);
            view.setTextSize(14);
            view.setPadding(0, dp(8), 0, dp(8));
            return view;
        }

        /**
         * Every radio starts disabled and is enabled only by loaded() once a non-empty catalog has
         * arrived.
         */
        RadioButton radio(int id, String text) {
            RadioButton button = new RadioButton(activity);
            button.setId(id);
            button.setText(text);
            button.setTextColor(0xffeef5ef);
            button.setTextSize(16);
            button.setButtonTintList(ColorStateList.valueOf(CyberArt.CYAN));
            button.setPadding(0, dp(10), 0, dp(10));
            button.setEnabled(false);
            choices.addView(button);
            return button;
        }

        void show() {
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(dp(22), dp(8), dp(22), dp(8));
            content.addView(text(
                "Протокол определяет способ защищённого подключения. "
                    + "Страну можно изменить на главном экране."));
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(false);
            choices = new RadioGroup(activity);
            choices.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(choices);
            // Half the screen height is clamped between 180 dp and 330 dp. For example, at density
            // 2 on a 1600 px screen, max(360, 800) = 800 and min(660, 800) = 660 px.
            int maxHeight = Math.min(
                dp(330), Math.max(dp(180),
                    activity.getResources().getDisplayMetrics().heightPixels / 2));
            content.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));
            // The radio for the session's current protocol starts checked, or the first radio if
            // none matches.
            int checked = 0;
            for (int index = 0; index < buttons.length; index++) {
                buttons[index] = radio(101 + index,
                    selectedLabel(ManagedTransport.PROTOCOLS[index]) + "\n"
                        + I18n.t("Проверяем доступные серверы…"));
                if (ManagedTransport.PROTOCOLS[index].equals(session.protocol)) {
                    checked = index;
                }
            }
            choices.check(101 + checked);
            status = text("Проверяем доступные серверы…");
            content.addView(status);
            // The positive button gets a null listener here, and its click handler is replaced
            // after showing. As a result a tap calls apply() without closing the dialog on its
            // own, so a failure message can stay visible.
            dialog = new AlertDialog.Builder(activity)
                .setTitle(I18n.t("Выбрать протокол"))
                .setView(content)
                .setPositiveButton(I18n.t("Применить"), null)
                .setNegativeButton(I18n.t("Отмена"), null)
                .create();
            dialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface ignored) {
                        close();
                    }
                });
            choices.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override public void onCheckedChanged(RadioGroup group, int id) {
                        renderSelection();
                    }
                });
            PlayScreens.show(dialog);
            // The buttons are read only after PlayScreens.show, because AlertDialog creates them
            // when it is shown.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View ignored) { apply(); }
                });
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(0xff111a17));
                dialog.getWindow().getDecorView().addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override public void onViewAttachedToWindow(View view) {}
                        @Override public void onViewDetachedFromWindow(View view) {
                            close();
                        }
                    });
            }
            // Unsupported external protocols are settled at once with no fetch. Every other
            // protocol gets its own load task on the shared pool.
            for (int index = 0; index < buttons.length; index++) {
                if (ManagedNativeProfile.isExternal(
                    ManagedTransport.PROTOCOLS[index])
                    && !ManagedNativeProfile.supported(
                        activity, ManagedTransport.PROTOCOLS[index])) {
                    finished[index] = true;
                    errorCategories[index] = "unsupported_device";
                    catalogs[index] = null;
                    buttons[index].setEnabled(false);
                    buttons[index].setText(
                        selectedLabel(ManagedTransport.PROTOCOLS[index]) + "\n"
                            + I18n.t("Этот протокол не поддерживается на устройстве"));
                } else {
                    final int finalIndex = index;
                    worker.execute(new Runnable() {
                        @Override public void run() {
                            JSONArray loaded = null;
                            String error = "none";
                            boolean failed = false;
                            try {
                                loaded = nodesFor(activity, session,
                                    ManagedTransport.PROTOCOLS[finalIndex]);
                            } catch (Exception e) {
                                failed = true;
                                error = catalogError(e);
                            }
                            final JSONArray result = loaded;
                            final boolean bad = failed;
                            final String errorCategory = error;
                            // The result is handed to the UI thread, because loaded() changes
                            // views and the shared arrays.
                            activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    errorCategories[finalIndex] = errorCategory;
                                    loaded(finalIndex, result, bad);
                                }
                            });
                        }
                    });
                }
            }
        }

        void stale() {
            for (RadioButton button : buttons) button.setEnabled(false);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            status.setText(I18n.t(
                "Аккаунт или сервер изменился. Откройте выбор протокола заново."));
        }

        void loaded(int index, JSONArray nodes, boolean failed) {
            // The liveness check comes before the index check, so a result that arrives after
            // close or during apply is simply dropped.
            if (!live() || applying) return;
            if (!ManagedSession.isCurrent(activity, session)) {
                stale();
                return;
            }
            if (index < 0 || index >= buttons.length) {
                throw new IllegalArgumentException("Invalid protocol index");
            }
            // A failed load stores no catalog, so renderSelection and apply both treat that
            // protocol as not selectable.
            catalogs[index] = failed ? null : nodes;
            finished[index] = true;
            buttons[index].setEnabled(!failed && nodes != null && nodes.length() > 0);
            buttons[index].setText(selectedLabel(
                ManagedTransport.PROTOCOLS[index]) + availability(nodes, failed));
            renderSelection();
        }

        String availability(JSONArray nodes, boolean failed) {
            if (failed) {
                return "\n" + I18n.t("Не удалось получить список серверов");
            }
            // A null or empty list reads as "no servers yet"; otherwise the count is shown, for
            // example "Available servers: 3".
            return "\n" + (nodes == null || nodes.length() == 0
                ? I18n.t("Пока нет доступных серверов")
                : I18n.t("Доступных серверов: ") + nodes.length());
        }

        /**
         * With nothing checked, getCheckedRadioButtonId gives -1, so this returns -102, which
         * choice() turns into null.
         */
        int choiceIndex() {
            return choices.getCheckedRadioButtonId() - 101;
        }

        String choice() {
            int index = choiceIndex();
            return index < 0 || index >= buttons.length
                ? null : ManagedTransport.PROTOCOLS[index];
        }

        void renderSelection() {
            if (!live()) return;
            if (!ManagedSession.isCurrent(activity, session)) {
                stale();
                return;
            }
            int index = choiceIndex();
            String selection = choice();
            // An out-of-range index gives no catalog, so valid is false. The && then
            // short-circuits before selection, which is null in that case, is dereferenced.
            JSONArray chosenCatalog = index < 0 || index >= catalogs.length
                ? null : catalogs[index];
            boolean valid = chosenCatalog != null && chosenCatalog.length() > 0;
            // Apply is enabled only when the checked protocol has servers, differs from the
            // current one and no apply is running.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
                !applying && valid && !selection.equals(session.protocol));
            if (valid) {
                status.setText(I18n.t(selection.equals(session.protocol)
                    ? "Этот протокол уже выбран."
                    : "При смене протокола подключение будет перезапущено через доступный сервер."));
            } else {
                // A protocol counts as pending only while its load has not finished. Failed and
                // unsupported protocols fall through to the prompt to choose another.
                boolean pending = index >= 0 && index < finished.length
                    && !finished[index];
                status.setText(I18n.t(pending
                    ? "Проверяем доступные серверы…"
                    : "Выберите протокол с доступными серверами."));
            }
        }

        void apply() {
            if (!live() || applying) return;
            int index = choiceIndex();
            String protocol = choice();
            JSONArray selectedCatalog = index < 0 || index >= catalogs.length
                ? null : catalogs[index];
            // These checks repeat renderSelection's conditions in case a click is handled after
            // the state changed. A null catalog returns before protocol, which may be null, is
            // used.
            if (selectedCatalog == null || selectedCatalog.length() == 0
                || protocol.equals(session.protocol)) return;
            if (!ManagedSession.isCurrent(activity, session)) { stale(); return; }
            // applying is set and the controls are disabled before any side effect, which blocks a
            // second tap and any late load from changing the UI.
            applying = true;
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            for (RadioButton button : buttons) button.setEnabled(false);
            try {
                // The new protocol is passed together with CountryEntry.forProtocol's result for
                // the selected catalog.
                ManagedSession.protocol(activity, session, protocol,
                    CountryEntry.forProtocol(activity, selectedCatalog));
                LavkaVpnService.accountChanged();
                // A reconnect is started only when the service is wanted; otherwise the new
                // protocol is only stored.
                if (AppState.serviceWanted) {
                    activity.startForegroundService(
                        new Intent(activity, LavkaVpnService.class)
                            .setAction("com.alex.lavkavpn.RECONNECT"));
                }
                Toast.makeText(activity, I18n.t("Протокол выбран: ")
                    + selectedLabel(protocol), Toast.LENGTH_LONG).show();
                dialog.dismiss();
                // The activity is recreated so that its screen is rebuilt from the updated
                // session.
                activity.recreate();
            } catch (Exception e) {
                status.setText(I18n.t(
                    "Не удалось изменить протокол. Откройте выбор заново."));
            }
        }
    }

    static void show(final Activity a) {
        final ManagedSession s = ManagedSession.get(a);
        // This check runs before the null check, so GermanEntry.fixedProtocol receives the session
        // even when it is null.
        if (GermanEntry.fixedProtocol(a, s)) return;
        if (s == null) {
            Toast.makeText(a, I18n.t("Войдите в аккаунт"), Toast.LENGTH_LONG).show();
            return;
        }
        // At most two catalog loads run at once; the others wait in the pool's queue until close()
        // shuts it down.
        new CatalogDialog(
            a, s,
            Executors.newFixedThreadPool(2)
        ).show();
    }
}
