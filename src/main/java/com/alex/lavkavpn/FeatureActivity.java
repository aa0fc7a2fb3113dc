/*
 * Base screen for secondary activities. onCreate builds a scrolling backdrop holding one centered
 * column, capped at 560 dp wide. It then adds a top row with a back button that finishes the
 * activity, a right-aligned monospace title and the language button. body is null until onCreate
 * runs, so subclasses must call super.onCreate before using the helpers, which append their views
 * to body with a spacing argument of 12.
 */
package com.alex.lavkavpn;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Shared cyber scaffold for secondary screens. */
abstract class FeatureActivity extends LocalisedActivity {
    LinearLayout body;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        CyberUi.window(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setBackground(new CyberArt.Backdrop(
            getResources().getDisplayMetrics().density));
        body = CyberUi.column(this);
        CyberUi.insets(body, 18, 14, 20);
        // Height -2 is WRAP_CONTENT; the column is top-aligned and centered horizontally.
        scroll.addView(body, new FrameLayout.LayoutParams(
            Math.min(getResources().getDisplayMetrics().widthPixels, dp(560)),
            -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        setContentView(scroll);

        LinearLayout top = CyberUi.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = CyberUi.button(this, I18n.t("Назад"), CyberArt.BACK);
        back.setId(R.id.feature_back);
        back.setOnClickListener(view -> finish());
        top.addView(back, new LinearLayout.LayoutParams(-2, -2));
        TextView title = CyberUi.text(this, "PPVPN", 10, CyberArt.MUTED);
        title.setGravity(Gravity.END);
        title.setTypeface(Typeface.MONOSPACE);
        // Zero width with weight 1 lets the title fill the remaining row width.
        top.addView(title, new LinearLayout.LayoutParams(
            0, -2, 1f));
        AppLanguage.addButton(this, top);
        body.addView(top);
    }

    int dp(int value) { return CyberUi.dp(this, value); }
    void add(View view) { CyberUi.add(body, view, 12); }
    /**
     * Adds 3 dp of line spacing and attaches the view to body at once.
     */
    TextView label(String value, int sp, int color) {
        TextView view = CyberUi.text(this, value, sp, color);
        view.setLineSpacing(dp(3), 1f);
        add(view); return view;
    }
    void heading(String value) {
        TextView view = label(value, 26, CyberArt.TEXT);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setPadding(0, dp(8), 0, dp(2));
    }
    /**
     * The polite live region makes accessibility services announce text set later.
     */
    TextView statusCard() {
        TextView view = label("", 15, CyberArt.CYAN);
        view.setPadding(dp(15), dp(15), dp(15), dp(15));
        view.setBackground(CyberArt.panel(
            getResources().getDisplayMetrics().density, CyberArt.LINE));
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return view;
    }
    Button button(String value, int icon, View.OnClickListener action) {
        Button button = CyberUi.button(this, value, icon);
        button.setOnClickListener(action); add(button);
        return button;
    }
}
