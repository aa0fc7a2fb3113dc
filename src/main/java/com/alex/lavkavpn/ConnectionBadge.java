/*
 * A themed, clickable badge that shows the VPN's response time in milliseconds, a quality label, a
 * method note and a five-bar meter. sync reads a ConnectionQuality sample from AppState and
 * LivePing and updates the texts, bars and one accessibility description. It also refreshes
 * CountryIndicator. A 500 ms self-rescheduling Runnable keeps this fresh only while the view is
 * attached, shown and has window focus, and focus or visibility changes restart it. select
 * restyles the badge and bar view for a theme, and a click opens the details view.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ConnectionBadge extends LinearLayout implements Runnable {
    /**
     * Corner radius per theme index; eight entries, so a theme outside 0 to 7 would throw in
     * select.
     */
    private static final int[] CORNERS = {22, 28, 24, 18, 22, 30, 26, 10};
    /**
     * Indexed by sample.bars for measured samples, so 1 to 5 select a label and index 0 is empty.
     */
    private static final String[] RU_LEVELS = {"", "Очень высокая задержка", "Высокая задержка", "Средний отклик", "Хороший отклик", "Отличный отклик"};
    private static final String[] EN_LEVELS = {"", "Very high latency", "High latency", "Fair response", "Good response", "Excellent response"};

    private final Activity activity;
    private final boolean ru;
    private final TextView heading, value, quality, source;
    private final Bars bars;
    private PlayThemes.Style style;

    ConnectionBadge(Activity activity, View details) {
        super(activity);
        this.activity = activity;
        // The language is fixed at construction, so a later language change does not relabel this
        // instance.
        ru = AppLanguage.effective(activity).startsWith("ru");
        setTag("connection-quality");
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(dp(18), dp(12), dp(18), dp(12));
        setFocusable(true);
        // The badge is the single accessible node; its children are hidden from accessibility, and
        // sync writes the spoken text into the content description.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setOnClickListener(ignored -> details.performClick());
        setTooltipText(words("Качество по времени отклика. Нажмите для подробностей", "Quality by response time. Tap for details"));

        heading = text(10, true);
        heading.setLetterSpacing(.12f);
        heading.setText(words("ПИНГ", "PING"));
        addView(heading);

        LinearLayout measurement = new LinearLayout(activity);
        measurement.setGravity(Gravity.CENTER);
        measurement.setPadding(0, dp(4), 0, dp(3));
        value = text(28, true);
        measurement.addView(value);
        bars = new Bars(activity);
        bars.setTag("quality-bars");
        bars.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams barsLayout = new LayoutParams(dp(60), dp(34));
        barsLayout.setMarginStart(dp(18));
        measurement.addView(bars, barsLayout);
        addView(measurement);

        quality = text(13, false);
        addView(quality);
        source = text(10, false);
        source.setPadding(0, dp(3), 0, 0);
        addView(source);
        // Styles and fills the badge before it is attached, so it never shows empty.
        select(PlayThemes.selected(activity), PlayThemes.style(activity));
        sync();
    }

    private int dp(int value) { return PlayThemes.dp(activity, value); }
    private String words(String russian, String english) { return ru ? russian : english; }

    private TextView text(int size, boolean medium) {
        TextView text = new TextView(activity);
        text.setTextSize(size);
        text.setGravity(Gravity.CENTER);
        text.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (medium) text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return text;
    }

    /**
     * Styles are compared by reference, and the same object returns early.
     */
    void select(int theme, PlayThemes.Style selected) {
        if (style == selected) return;
        style = selected;
        setBackground(PlayThemes.panel(activity, style.surface, style.stroke, CORNERS[theme]));
        setElevation(dp(2));
        heading.setTextColor(style.accent);
        value.setTextColor(style.text);
        quality.setTextColor(style.text);
        source.setTextColor(style.sub);
        PlayGlyph icon = new PlayGlyph(activity, "route", 16);
        icon.style(theme, style.accent, style.surface);
        heading.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        heading.setCompoundDrawablePadding(dp(7));
        bars.select(theme, style);
    }

    /**
     * Skips setText when the text is unchanged, so the 500 ms ticks do not reset identical labels.
     */
    private static void label(TextView view, String text) {
        if (!TextUtils.equals(view.getText(), text)) view.setText(text);
    }

    private String status(ConnectionQuality.State state) {
        switch (state) {
            case OFF: return words("VPN не подключён", "VPN is disconnected");
            case CONNECTING: return words("Проверяем соединение…", "Checking connection…");
            default: return words("Нет надёжного замера", "No reliable measurement");
        }
    }

    private ConnectionQuality.Sample sample() {
        // A sample counts as measurable only when the VPN is active and verified. Any of active,
        // wanted, busy or checking counts as in progress, and "—" is the fallback text.
        return ConnectionQuality.read(AppState.active && AppState.verified,
                AppState.active || AppState.serviceWanted || AppState.busy || AppState.checking,
                LivePing.value(), "—");
    }

    private String method(ConnectionQuality.Sample sample) {
        if (sample.state != ConnectionQuality.State.MEASURED) return words("Оценка по времени отклика", "Rated by response time");
        return words("До входа · TCP", "To ingress · TCP");
    }

    private void sync() {
        ConnectionQuality.Sample sample = sample();
        boolean measured = sample.state == ConnectionQuality.State.MEASURED;
        // For example, 42 ms with 4 bars in English gives "42 ms" and "Good response". The
        // description becomes "VPN quality. 42 ms. Good response. To ingress · TCP. 4/5".
        String millis = measured ? sample.millis + words(" мс", " ms") : "—";
        String level = measured ? (ru ? RU_LEVELS : EN_LEVELS)[sample.bars] : status(sample.state);
        String method = method(sample);
        label(value, millis);
        label(quality, level);
        label(source, method);
        bars.level(sample.bars);
        String description = words("Связь VPN. ", "VPN quality. ") + millis + ". " + level + ". " + method
                + (measured ? ". " + sample.bars + "/5" : "");
        if (!TextUtils.equals(getContentDescription(), description)) setContentDescription(description);
        CountryIndicator.refresh(activity);
    }

    private void schedule() {
        // Removing first keeps at most one callback queued. Nothing is posted while detached,
        // hidden or unfocused, and the next focus or visibility change restarts the loop.
        removeCallbacks(this);
        if (!isAttachedToWindow() || !isShown() || !hasWindowFocus()) return;
        postDelayed(this, 500);
    }

    @Override public void run() {
        // A tick still reschedules even if it skipped the refresh.
        if (isShown() && hasWindowFocus()) sync();
        schedule();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sync();
        schedule();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) sync();
        schedule();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        schedule();
    }

    private static final class Bars extends View {
        private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
        private PlayThemes.Style style;
        private int theme, count;

        Bars(Activity context) { super(context); }

        void select(int theme, PlayThemes.Style style) {
            this.theme = theme;
            this.style = style;
            invalidate();
        }

        void level(int value) {
            if (count == value) return;
            count = value;
            invalidate();
        }

        /**
         * Draws in a 60×34 design space scaled to the view size. Bar i starts at x=2+12i, is 7
         * wide and 8+6i tall on a baseline of 32, giving heights 8, 14, 20, 26 and 32. Bars below
         * count are filled with the accent colour and the rest are outlined.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn until select has supplied a style.
            if (style == null) return;
            canvas.save();
            canvas.scale(getWidth() / 60f, getHeight() / 34f);
            for (int index = 0; index < 5; index++) {
                boolean active = index < count;
                pen.setColor(active ? style.accent : style.stroke);
                pen.setStyle(active ? Paint.Style.FILL : Paint.Style.STROKE);
                pen.setStrokeWidth(1.2f);
                // The blueprint theme uses square corners; the others use a radius of 2.
                float corner = theme == PlayThemes.BLUEPRINT ? 0f : 2f, left = 2 + index * 12f, height = 8 + index * 6f, bottom = 32f;
                canvas.drawRoundRect(left, bottom - height, left + 7f, bottom, corner, corner, pen);
            }
            canvas.restore();
        }
    }
}
