/*
 * Screen that fetches the country node list off the UI thread and shows one button per node;
 * tapping one selects it through GermanEntry and closes the screen. A single-thread worker runs
 * loads and selections in order, and the busy flag with the disabled refresh button stops
 * overlapping requests. Every UI callback first checks that the activity is still alive, and a
 * session that changed during a fetch triggers a fresh load. On failure it offers GermanEntry and
 * CountryCatalog alternatives, and retryCatalog sets the route the next fetch uses.
 */
package com.alex.lavkavpn;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Live server list from the LavkaVPN control plane. */
public final class ServersActivity extends FeatureActivity {
    /**
     * One thread, so a selection can never run alongside a load; it is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextView status;
    private LinearLayout content;
    private Button refresh;
    /**
     * Read and written only on the UI thread: set before work is queued and cleared in the posted
     * callbacks.
     */
    private boolean busy;
    /**
     * Null until retryCatalog sets it; passed straight to CountryCatalog.nodes and
     * CountryCatalog.offer.
     */
    private CountryRoute catalogRoute;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        heading(I18n.t("Страна подключения"));
        status = statusCard();
        status.setId(R.id.servers_status);
        content = CyberUi.column(this);
        content.setId(R.id.servers_list);
        add(content);
        refresh = CyberUi.button(this, I18n.t("Обновить список"), CyberArt.REFRESH);
        refresh.setId(R.id.servers_refresh);
        refresh.setOnClickListener(v -> load());
        add(refresh);
        add(CyberUi.text(this, I18n.t("Если VPN включён, выбор страны переподключит его автоматически."), 13, CyberArt.MUTED));
        load();
    }

    private void load() {
        if (busy) return;
        ManagedSession session = ManagedSession.get(this);
        // Without a session there is nothing to list, so the account screen opens and this one
        // closes.
        if (session == null) {
            startActivity(new Intent(this, AccountActivity.class));
            finish();
            return;
        }
        busy = true;
        refresh.setEnabled(false);
        content.removeAllViews();
        status.setText(I18n.t("Проверяю…"));
        worker.execute(() -> {
            try {
                JSONArray nodes = CountryCatalog.nodes(this, session, catalogRoute);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    busy = false;
                    refresh.setEnabled(true);
                    // busy is already cleared, so this reload runs at once with the session that
                    // is now current and the stale list is dropped.
                    if (!ManagedSession.isCurrent(this, session)) {
                        load();
                        return;
                    }
                    status.setText(I18n.t(nodes.length() == 0
                            ? "Сейчас нет доступных серверов."
                            : "Выберите страну"));
                    for (int i = 0; i < nodes.length(); i++) {
                        JSONObject node = nodes.optJSONObject(i);
                        if (node == null) continue;
                        String id = node.optString("id");
                        // Marks the node matching the session, or the first entry when the session
                        // has no node: with an empty session node, index 0 gets the check mark. If
                        // that first entry is not an object it is skipped and nothing is marked.
                        boolean selected = session.node.equals(id)
                                || session.node.isEmpty() && i == 0;
                        Button option = CyberUi.button(this,
                                GermanEntry.directLabel(this, session, id,
                                (selected ? "✓ " : "") + IpPrivacy.display(this, node.optString("label")
                                + " · " + node.optString("region"))), CyberArt.NETWORK);
                        option.setTag(id);
                        option.setOnClickListener(v -> select(session, id));
                        CyberUi.add(content, option, 10);
                    }
                    CountryMenu.alternatives(this, content);
                });
            } catch (Exception problem) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    busy = false;
                    refresh.setEnabled(true);
                    GermanEntry.offer(this, content);
                    CountryCatalog.offer(this, content, problem,
                            catalogRoute);
                    // A ManagedApi.Failure message is shown as is; any other exception gets a
                    // generic connection message.
                    status.setText(problem instanceof ManagedApi.Failure ?
                            problem.getMessage() :
                            I18n.t("Нет связи с сервером. Проверьте интернет и повторите."));
                });
            }
        });
    }

    /**
     * On success busy is left set, since the screen is closing; only the failure path clears it.
     */
    final void select(ManagedSession session, String country) {
        if (busy) return;
        busy = true;
        refresh.setEnabled(false);
        worker.execute(() -> {
            try {
                GermanEntry.select(this, session, country);
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) finish();
                });
            } catch (Exception problem) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    busy = false;
                    refresh.setEnabled(true);
                    status.setText(problem instanceof ManagedApi.Failure ?
                            problem.getMessage() :
                            I18n.t("Не удалось выбрать сервер. Повторите попытку."));
                });
            }
        });
    }

    @Override protected void onDestroy() {
        // shutdown lets a queued task finish; its callbacks then see a destroyed activity and
        // return without touching views.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * If a load is running, load() returns at once, but the route is still stored and used by the
     * next load.
     */
    final void retryCatalog(CountryRoute route) {
        catalogRoute = route;
        load();
    }
}
