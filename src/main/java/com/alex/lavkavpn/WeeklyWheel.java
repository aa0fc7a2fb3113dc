/*
 * Shows a dialog for a server-driven prize wheel, opened from a config-gated button that builds a
 * fresh instance on each click. A GET loads the state and a POST with the current round spins.
 * Both run on a worker thread and hand the JSON back to the UI thread, which stores it, sets a
 * monotonic deadline and redraws the dial, message and buttons. The spin button stays disabled
 * until the deadline, when a delayed runnable redraws and enables it. Closing the dialog cancels
 * that runnable.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** "Time wheel": one spin per code every 7 days. */
final class WeeklyWheel {
    private final Activity activity;
    private final ManagedSession session;
    private final AlertDialog dialog;
    private final WheelDial dial;
    private final TextView message;
    private final Button action;
    private final Button odds;
    private final boolean ru;
    /**
     * Redraws without a spin animation. It is posted on the action button so spinning becomes
     * enabled once the wait ends.
     */
    private final Runnable unlock = () -> showState(false);
    /**
     * Set as soon as any POST spin starts, even one that fails, and read when the dialog is
     * dismissed.
     */
    private boolean attempted;
    /**
     * Time of the next allowed spin on the elapsed-realtime clock, so changes to the device's wall
     * clock do not shift it.
     */
    private long deadline;
    /**
     * Last server response. It is null until the first successful fetch, and the odds button stays
     * disabled while it is.
     */
    private JSONObject state;

    private WeeklyWheel(Activity activity, ManagedSession session, boolean ru) {
        this.activity = activity;
        this.session = session;
        this.ru = ru;
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(6), dp(20), dp(8));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(page);
        TextView intro = new TextView(activity);
        intro.setText(tr("Одна попытка на код каждые 7 суток. После выигрыша "
                        + "месяца — через месяц.",
                "One spin per code every 7 days. Win a month and spin again "
                        + "in one month."));
        page.addView(intro);
        dial = new WheelDial(activity);
        dial.setVisibility(View.GONE);
        page.addView(dial, -1, dp(218));
        message = new TextView(activity);
        message.setGravity(Gravity.CENTER);
        message.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
        message.setPadding(0, dp(8), 0, dp(8));
        page.addView(message);
        action = button(page, tr("Крутить", "Spin"));
        odds = button(page, tr("Призы и шансы", "Prizes and odds"));
        odds.setOnClickListener(view -> showOdds());
        dialog = new AlertDialog.Builder(activity)
                .setTitle(tr("Колесо времени", "Time wheel"))
                .setView(scroll)
                .setNegativeButton(tr("Закрыть", "Close"), null)
                .create();
    }

    static void attach(Activity activity, LinearLayout container,
                       ManagedSession session, JSONObject config) {
        // Nothing is added unless the config enables the wheel. The language is fixed here for
        // every dialog later opened from this button.
        if (!config.optBoolean("weekly_wheel")) return;
        boolean ru = "ru".equals(I18n.language());
        Button open = CyberUi.button(activity,
                ru ? "Колесо времени" : "Time wheel",
                android.R.drawable.ic_menu_recent_history);
        CyberUi.add(container, open, 8);
        open.setOnClickListener(view ->
                new WeeklyWheel(activity, session, ru).open());
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources()
                .getDisplayMetrics().density);
    }

    private String tr(String russian, String english) {
        return ru ? russian : english;
    }

    private Button button(LinearLayout page, String title) {
        Button button = new Button(activity);
        button.setText(title);
        button.setAllCaps(false);
        page.addView(button);
        return button;
    }

    private void open() {
        dialog.setOnDismissListener(ignored -> {
            action.removeCallbacks(unlock);
            // After any attempted spin the activity is recreated, but only if it is neither
            // finishing nor destroyed and the session is still current.
            if (attempted && current()) activity.recreate();
        });
        dialog.show();
        fetch(0);
    }

    private boolean current() {
        return !activity.isFinishing() && !activity.isDestroyed()
                && ManagedSession.isCurrent(activity, session);
    }

    private void fetch(int round) {
        action.removeCallbacks(unlock);
        action.setEnabled(false);
        odds.setEnabled(state != null);
        action.setText(round == 0 ? tr("Загрузка…", "Loading…")
                : tr("Вращение…", "Spinning…"));
        // Round 0 is a plain GET load. Any other round is sent as a POST body {round: n} and
        // counts as a spin attempt.
        attempted |= round != 0;
        new Thread(() -> {
            try {
                JSONObject body = round == 0 ? null
                        : new JSONObject().put("round", round);
                JSONObject result = ManagedApi.call(activity,
                        round == 0 ? "GET" : "POST", "/v1/wheel", body,
                        session);
                activity.runOnUiThread(() -> {
                    // A result that arrives after the dialog closed or the session changed is
                    // dropped.
                    if (!dialog.isShowing() || !current()) return;
                    state = result;
                    // The wait is the server's next_at minus its now, in seconds, clamped at zero
                    // and moved onto the local monotonic clock. For next_at 1000 and now 400, the
                    // deadline is 600,000 ms from this moment.
                    deadline = SystemClock.elapsedRealtime() + Math.max(0L,
                            state.optLong("next_at") - state.optLong("now"))
                            * 1000L;
                    // The dial animates only when this was a spin and the server's round went up
                    // by exactly one, for example sent 3 and got 4.
                    showState(round > 0
                            && state.optInt("round") == round + 1);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!dialog.isShowing() || !current()) return;
                    message.setVisibility(View.VISIBLE);
                    message.setText(tr(
                            "Не удалось проверить результат. Попробуйте "
                                    + "обновить.",
                            "Could not check the result. Please refresh."));
                    action.setEnabled(true);
                    action.setText(tr("Обновить", "Refresh"));
                    // On failure the action button becomes a refresh that reloads with a GET; it
                    // does not retry the spin.
                    action.setOnClickListener(view -> fetch(0));
                });
            }
        }, "ppvpn-wheel").start();
    }

    private String label(String id) {
        // Ids 168 and 336 get week labels and "month" a month label. Any other id is shown as that
        // many hours, so 24 becomes "24 h".
        switch (id) {
            case "168": return tr("1 нед.", "1 wk");
            case "336": return tr("2 нед.", "2 wk");
            case "month": return tr("1 мес.", "1 mo");
            default: return id + tr(" ч", " h");
        }
    }

    private void showState(boolean spun) {
        JSONArray prizes = state.optJSONArray("prizes");
        if (prizes == null || prizes.length() == 0) return;
        String won = state.optString("last");
        String[] labels = new String[prizes.length()];
        // Stays -1 when the last prize id matches none of the listed prizes, which leaves the
        // prize text empty.
        int winner = -1;
        for (int i = 0; i < labels.length; i++) {
            String id = prizes.optJSONObject(i).optString("id");
            labels[i] = label(id);
            if (id.equals(won)) winner = i;
        }
        dial.setVisibility(View.VISIBLE);
        dial.setLabels(labels);
        dial.pointTo(winner, spun);

        String text = winner < 0 ? "" : tr("Ваш выигрыш — ", "Your prize: ")
                + label(won);
        long remaining = deadline - SystemClock.elapsedRealtime();
        // While the wait lasts, the next spin time from next_at is shown in the chosen locale, and
        // unlock is scheduled for when the wait ends.
        if (remaining > 0) {
            Date next = new Date(state.optLong("next_at") * 1000L);
            DateFormat format = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT, locale());
            text += "\n" + tr("Следующее вращение ", "Next spin ")
                    + format.format(next);
            action.postDelayed(unlock, remaining);
        }
        message.setText(text);
        message.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        action.setText(tr("Крутить", "Spin"));
        action.setEnabled(remaining <= 0);
        // The click reads round from whatever state is stored at click time, not from the state of
        // this redraw.
        action.setOnClickListener(view -> fetch(state.optInt("round")));
        odds.setEnabled(true);
    }

    private Locale locale() {
        return ru ? new Locale("ru") : Locale.ENGLISH;
    }

    private void showOdds() {
        JSONArray prizes = state.optJSONArray("prizes");
        int total = 0;
        // Each chance is the prize weight over the sum of all weights, shown with at most two
        // decimals. For example, weights 1 and 3 give 25% and 75%.
        for (int i = 0; i < prizes.length(); i++) {
            total += prizes.optJSONObject(i).optInt("weight");
        }
        String[] rows = new String[prizes.length()];
        NumberFormat percent =
                NumberFormat.getPercentInstance(locale());
        percent.setMaximumFractionDigits(2);
        for (int i = 0; i < rows.length; i++) {
            JSONObject prize = prizes.optJSONObject(i);
            rows[i] = label(prize.optString("id")) + "   ·   "
                    + percent.format(prize.optInt("weight") / (double) total);
        }
        new AlertDialog.Builder(activity)
                .setTitle(tr("Призы и шансы", "Prizes and odds"))
                .setItems(rows, null)
                .setPositiveButton(tr("Закрыть", "Close"), null)
                .show();
    }
}
