/*
 * Builds the home screen as one scrolling column of header, status card, setting tiles and action
 * buttons, and repaints it from AppState once a second while resumed. Taps either open another
 * screen or send an action Intent to LavkaVpnService, and render runs right after a command so the
 * tiles show the new setting. Connecting passes through sign-in, consent and the system VPN
 * permission in that order, re-entering connect after the permission result. render needs every
 * view built first, and PlayHomeDesign.apply runs after both because it restyles the finished
 * column.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Home screen. Reopened with the "ppvpn_play_settings" extra it is the settings page; both build
 * the same 12-child column that PlayHomeDesign restyles.
 */
public final class MainActivity extends LocalisedActivity {
    /**
     * Request code for the system VPN permission prompt; onActivityResult matches it to tell that
     * result from any other.
     */
    private static final int VPN_PERMISSION = 1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** One instance for the screen's life: VerifiedUi compares it by identity. */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            render();
            // Each run re-posts itself one second later, so the loop continues until onPause
            // removes the pending callback.
            handler.postDelayed(this, 1000);
        }
    };
    private TextView status;
    private Button power;
    /**
     * Titles are set once in tile(); render fills and refreshes only each tile's value line.
     */
    private CyberUi.Tile country, account, mode, filter, apps, location, protection;
    /** Child 8 of the column; apply moves it, so it is kept here rather than found by index. */
    private TextView details;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        CyberUi.window(this);
        AppState.init(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setId(R.id.main_scroll);
        scroll.setFillViewport(true);
        // The backdrop is given the display density, so its drawing matches the screen's pixel
        // scale.
        scroll.setBackground(new CyberArt.Backdrop(getResources().getDisplayMetrics().density));
        LinearLayout root = CyberUi.column(this);
        CyberUi.insets(root, 18, 14, 20);
        scroll.addView(root, new ScrollView.LayoutParams(-1, -2));

        LinearLayout header = CyberUi.row(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_shield);
        header.addView(mark, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout copy = CyberUi.column(this);
        copy.addView(CyberUi.text(this, "PPVPN", 24, CyberArt.TEXT));
        copy.addView(CyberUi.text(this, "PRIVATE PROTOCOL VPN", 9, CyberArt.MUTED));
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
        copyParams.setMarginStart(dp(12));
        header.addView(copy, copyParams);
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 0));
        AppLanguage.addButton(this, header);
        root.addView(header);

        LinearLayout card = CyberUi.column(this);
        status = CyberUi.text(this, "", 15, CyberArt.MUTED);
        card.addView(status);
        power = CyberUi.button(this, "", CyberArt.POWER);
        power.setId(R.id.power);
        power.setOnClickListener(v -> power());
        CyberUi.add(card, power, 12);
        Button more = CyberUi.button(this, I18n.t("Подробности"), CyberArt.INFO);
        more.setId(R.id.details_toggle);
        // details is assigned further down in onCreate, but this lambda runs only on a click,
        // after onCreate has finished, so it never sees null.
        more.setOnClickListener(v -> details.setVisibility(
                details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        CyberUi.add(card, more, 8);
        CyberUi.add(root, card, 12);

        country = tile(R.id.country, "Страна подключения", CyberArt.LOCATION,
                v -> open(ServersActivity.class));
        CyberUi.add(root, country, 12);
        account = tile(R.id.account, "Аккаунт", CyberArt.SHIELD, v -> open(AccountActivity.class));
        CyberUi.add(root, account, 12);
        mode = tile(R.id.mode, "Режим подключения", CyberArt.ROUTE, v -> ManagedProtocols.show(this));
        CyberUi.add(root, mode, 12);

        // The setting is written before the service is told, and the "not yet applied" note that
        // render adds stays until AppState.appliedFilter matches the new value.
        filter = tile(R.id.filter, "Фильтр рекламы", CyberArt.FILTER, v -> {
            AdFilter.setEnabled(this, !AdFilter.enabled(this));
            command(LavkaVpnService.FILTER_CHANGED);
        });
        apps = tile(R.id.apps, "Приложения без VPN", CyberArt.APPS,
                v -> open(SplitAppsActivity.class));
        root.addView(pair(filter, apps));
        location = tile(R.id.location, "Скрытие IP на экране", CyberArt.EYE_OFF, v -> {
            IpPrivacy.toggle(this);
            command(LavkaVpnService.PRIVACY_CHANGED);
        });
        protection = tile(R.id.protection, "Защита", CyberArt.SHIELD,
                v -> startActivity(new Intent(this, InformationActivity.class)
                        .putExtra("page", "protection")));
        root.addView(pair(location, protection));

        CyberUi.add(root, CyberUi.button(this, I18n.t("Сравнить режимы"), CyberArt.SCAN), 12);
        // Found by position: header 0, card 1, three tiles 2 to 4, two tile rows 5 and 6, so this
        // button is child 7. Any child added earlier in the column moves the click handler onto
        // the wrong view.
        root.getChildAt(7).setOnClickListener(v -> open(ModeComparisonActivity.class));
        details = CyberUi.text(this, "", 12, CyberArt.MUTED);
        details.setVisibility(View.GONE);
        CyberUi.add(root, details, 12);
        root.addView(pair(
                button(R.id.check, "Проверить", CyberArt.CHECK,
                        v -> command(LavkaVpnService.CHECK)),
                button(R.id.reconnect, "Перезапуск", CyberArt.REFRESH,
                        v -> startForegroundService(service(LavkaVpnService.RECONNECT)))));
        root.addView(pair(
                button(R.id.logs, "Журнал", CyberArt.TERMINAL, v -> open(LogsActivity.class)),
                button(R.id.updates, "Обновления", CyberArt.DOWNLOAD,
                        v -> open(PlayUpdatesActivity.class))));
        CyberUi.add(root, CyberUi.button(this, I18n.t("О приложении"), CyberArt.INFO), 12);
        // Child 11 is the last of the twelve: details is 8, the two button rows are 9 and 10, and
        // the about button is 11.
        root.getChildAt(11).setOnClickListener(v -> open(InformationActivity.class));

        setContentView(scroll);
        // The first render fills every value before PlayHomeDesign restyles the column, so the
        // restyled views start with real text.
        render();
        PlayHomeDesign.apply(this);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this one rather than the
        // intent that first created the activity.
        setIntent(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // Each resume repaints at once, then starts the one-second loop with the same refresh
        // instance that VerifiedUi is given and onPause later removes.
        LavkaVpnService.refreshProtectionStatus();
        render();
        handler.post(refresh);
        VerifiedUi.resumed(handler, refresh);
        LivePing.resume(this);
        // When CodeVpn.takeConnect reports a pending request, connecting starts straight away;
        // AccountTest relies on this so home starts connecting after sign-in.
        if (CodeVpn.takeConnect(this)) connect();
    }

    @Override protected void onPause() {
        // Removing the callback ends the repaint loop; VerifiedUi.paused gets the same instance so
        // it can match the one it was given on resume.
        handler.removeCallbacks(refresh);
        VerifiedUi.paused(refresh);
        LivePing.pause(this);
        super.onPause();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A refused or cancelled permission does nothing, so the user has to tap power again.
        if (request == VPN_PERMISSION && result == Activity.RESULT_OK) connect();
    }

    /** Always-on keeps the VPN under Android's control, so only its settings can stop it. */
    private String action() {
        // Always-on is checked first, so it wins even while connected. Otherwise the label offers
        // a stop whenever the service is wanted or the tunnel is up.
        if (AppState.alwaysOn) return "Настройки VPN";
        return AppState.serviceWanted || AppState.active ? "Отключить VPN" : "Подключить VPN";
    }

    private void power() {
        String action = action();
        // The branch compares the untranslated labels that action() returns, so the strings here
        // and there must stay identical; only render translates them for display.
        if ("Настройки VPN".equals(action)) startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
        else if ("Отключить VPN".equals(action)) command(LavkaVpnService.STOP);
        else connect();
    }

    /** Sign-in, consent and the system's VPN permission come first, each only once. */
    private void connect() {
        // Without a stored session the account screen opens and this attempt ends; nothing else
        // resumes it from here.
        if (ManagedSession.get(this) == null) {
            open(AccountActivity.class);
            return;
        }
        // When consent is still needed, ManagedConsent takes over and gets connect to call again,
        // so this attempt stops here.
        if (ManagedConsent.request(this, this::connect)) return;
        // VpnService.prepare returns null once the app already holds the VPN permission; otherwise
        // its intent is shown and onActivityResult calls connect again.
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            startActivityForResult(permission, VPN_PERMISSION);
            return;
        }
        startForegroundService(service(LavkaVpnService.START));
    }

    private void render() {
        status.setText(I18n.t(AppState.title));
        // Colour precedence: a verified tunnel is cyan, then busy, checking or wanted is amber,
        // and anything else is muted.
        status.setTextColor(AppState.verified ? CyberArt.CYAN
                : AppState.busy || AppState.checking || AppState.serviceWanted
                ? CyberArt.AMBER : CyberArt.MUTED);
        power.setText(I18n.t(action()));
        // Disabled while a stop is under way.
        power.setEnabled(!(AppState.busy && !AppState.serviceWanted));
        CountryRoute selected = StrictCountry.selected(this);
        country.value(CountryStatus.country(selected == null ? null : selected.name())
                .title(AppLanguage.effective(this).startsWith("ru")));
        ManagedSession session = ManagedSession.get(this);
        account.value(session == null ? I18n.t("Войдите в аккаунт") : session.label);
        mode.value(I18n.t(TransportModes.label(ManagedProtocols.selected(this))));
        boolean filtering = AdFilter.enabled(this);
        // Example: the filter turned on while the tunnel runs with appliedFilter still false adds
        // a second line saying the change is not yet applied; with the tunnel down no note
        // appears.
        filter.value(I18n.t(filtering ? "Включено" : "Выключено")
                + (AppState.active && AppState.appliedFilter != filtering
                ? "\n" + I18n.t("Изменение фильтра ещё не применено.") : ""));
        apps.value(I18n.t("Приложений без VPN: " + SplitApps.load(this).size()));
        location.value(I18n.t(IpPrivacy.hidden(this) ? "Включено" : "Выключено") + " · "
                + IpPrivacy.display(this, AppState.exitIp));
        protection.value(I18n.t(AppState.verified ? "Подключение подтверждено"
                : AppState.active ? "Проверяю…" : "Туннель не запущен"));
        // The whole details block goes through IpPrivacy.display, the same call the location tile
        // uses for the exit IP, so the screen's IP setting covers every line here.
        details.setText(IpPrivacy.display(this, I18n.t(AppState.detail)
                + "\n" + I18n.t(AppState.connectionMode)
                + "\n" + I18n.t("Выходной IP") + ": " + AppState.exitIp
                + "\n" + I18n.t("Задержка") + ": " + I18n.t(AppState.latency)
                + "\n" + I18n.t(AppState.httpsDetails)
                + "\n" + I18n.t(AppState.serverLatencyDetails)
                + "\n" + I18n.t("Сеть") + ": " + I18n.t(AppState.network)
                + "\n" + I18n.t("Этап") + ": " + I18n.t(AppState.stage)
                + "\n" + LivePing.details()));
    }

    private int dp(int value) { return CyberUi.dp(this, value); }

    private Intent service(String action) {
        return new Intent(this, LavkaVpnService.class).setAction(action);
    }

    /** STOP, CHECK and the setting changes never call startForeground, so a plain start suits them. */
    private void command(String action) {
        // render runs right away so tile values show the change without waiting up to a second for
        // the next tick.
        startService(service(action));
        render();
    }

    private void open(Class<? extends Activity> screen) {
        startActivity(new Intent(this, screen));
    }

    private CyberUi.Tile tile(int id, String title, int icon, View.OnClickListener click) {
        CyberUi.Tile tile = new CyberUi.Tile(this, I18n.t(title), "", icon, CyberArt.CYAN);
        tile.setId(id);
        tile.setOnClickListener(click);
        return tile;
    }

    private Button button(int id, String text, int icon, View.OnClickListener click) {
        Button button = CyberUi.button(this, I18n.t(text), icon);
        button.setId(id);
        button.setOnClickListener(click);
        return button;
    }

    /**
     * The first view gets 0 and the second 10 as CyberUi.weighted's last argument, and 12dp of top
     * padding separates the row from the view above.
     */
    private LinearLayout pair(View first, View second) {
        LinearLayout row = CyberUi.row(this);
        CyberUi.weighted(row, first, 0);
        CyberUi.weighted(row, second, 10);
        row.setPadding(0, dp(12), 0, 0);
        return row;
    }
}
