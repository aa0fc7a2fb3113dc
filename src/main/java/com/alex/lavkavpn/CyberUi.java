/*
 * Builds the app's views in code from the CyberArt palette and drawables, converting dp values
 * with the context's display density. The static helpers create styled text, buttons and fields
 * and add children to LinearLayouts with set params. Tile is a clickable card pairing an icon with
 * a title and a status line, and it presents itself to accessibility as one button.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class CyberUi {
    /**
     * Rounds to whole pixels, so at density 2.625 a value of 10 becomes 26.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static float density(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    static void window(Activity activity) {
        activity.getWindow().setStatusBarColor(CyberArt.BG);
        activity.getWindow().setNavigationBarColor(CyberArt.BG);
    }

    /**
     * Sets the base padding now, then on each insets dispatch recomputes it from the same dp
     * values plus the system window insets. Because it starts from the base each time, repeated
     * dispatches do not pile padding up. The insets are returned unconsumed, so child views still
     * receive them.
     */
    static void insets(View view, int horizontalDp, int topDp, int bottomDp) {
        view.setPadding(dp(view.getContext(), horizontalDp), dp(view.getContext(), topDp),
                dp(view.getContext(), horizontalDp), dp(view.getContext(), bottomDp));
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            target.setPadding(dp(target.getContext(), horizontalDp) + insets.getSystemWindowInsetLeft(),
                    dp(target.getContext(), topDp) + insets.getSystemWindowInsetTop(),
                    dp(target.getContext(), horizontalDp) + insets.getSystemWindowInsetRight(),
                    dp(target.getContext(), bottomDp) + insets.getSystemWindowInsetBottom());
            return insets;
        });
    }

    static TextView text(Context context, String value, int sp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        // Turns on kerning through the OpenType "kern" feature.
        view.setFontFeatureSettings("kern");
        view.setIncludeFontPadding(false);
        return view;
    }

    static void icon(TextView view, int kind, int color, int sizeDp) {
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                new CyberArt.Icon(kind, color, dp(view.getContext(), sizeDp)), null, null, null);
        view.setCompoundDrawablePadding(dp(view.getContext(), 10));
    }

    static Button button(Context context, String value, int icon) {
        Button button = new Button(context);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTextColor(CyberArt.TEXT);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // TextView and View each keep their own minimum, so both are set to make the 50dp floor
        // hold; the width minimums are cleared in the same way.
        button.setMinHeight(dp(context, 50));
        button.setMinimumHeight(dp(context, 50));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
        button.setElevation(0);
        // Removing the state list animator with elevation 0 keeps the button flat and drops the
        // default press elevation change.
        button.setStateListAnimator(null);
        button.setBackground(CyberArt.button(density(context), CyberArt.LINE));
        // The icon is placed at the start edge, so it swaps sides in right-to-left layouts.
        icon(button, icon, CyberArt.CYAN, 20);
        return button;
    }

    /**
     * Returns early, leaving the button unchanged, when its tag is a PowerControl instance.
     * Otherwise it switches to dark text and a dark, larger icon on a filled background.
     */
    static void primary(Button button, int icon, int fill) {
        if (button.getTag() instanceof PowerControl) return;
        button.setTextColor(CyberArt.BG);
        button.setBackground(CyberArt.primary(density(button.getContext()), fill));
        icon(button, icon, CyberArt.BG, 22);
    }

    static void field(EditText view) {
        Context context = view.getContext();
        view.setTextColor(CyberArt.TEXT);
        view.setHintTextColor(CyberArt.MUTED);
        view.setMinHeight(dp(context, 52));
        view.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
        view.setBackground(CyberArt.surface(density(context), CyberArt.CARD, CyberArt.LINE, 12));
    }

    static LinearLayout column(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    static LinearLayout row(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        return view;
    }

    static void add(LinearLayout parent, View child, int topDp) {
        // The values -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so each child fills
        // the parent's width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(parent.getContext(), topDp);
        parent.addView(child, params);
    }

    static void weighted(LinearLayout parent, View child, int startMarginDp) {
        // Zero width with weight 1 shares the row's free space equally among the children added
        // this way.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMarginStart(dp(parent.getContext(), startMarginDp));
        parent.addView(child, params);
    }

    /**
     * Clickable card with an icon, a title and a status line. Its parts are hidden from
     * accessibility, and the card itself carries a description joined from both texts.
     */
    static final class Tile extends LinearLayout {
        private final TextView label;
        private final TextView value;
        private final CyberArt.Icon art;
        private int accent;

        Tile(Context context, String title, String status, int icon, int accentColor) {
            super(context);
            accent = accentColor;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(context, 12), dp(context, 14), dp(context, 12), dp(context, 14));
            setMinimumHeight(dp(context, 80));
            setBackground(CyberArt.button(density(context), CyberArt.LINE));
            setClickable(true);
            setFocusable(true);

            ImageView iconView = new ImageView(context);
            art = new CyberArt.Icon(icon, accentColor, dp(context, 22));
            iconView.setImageDrawable(art);
            iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(iconView, new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));

            LinearLayout copy = column(context);
            LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
            copyParams.setMarginStart(dp(context, 10));
            addView(copy, copyParams);
            label = text(context, title, 13, CyberArt.TEXT);
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            value = text(context, status, 11, CyberArt.MUTED);
            value.setLineSpacing(dp(context, 2), 1f);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            value.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            copy.addView(label);
            add(copy, value, 5);
            description();
        }

        /**
         * Updates the text and the accessibility description only when the status actually
         * changes.
         */
        void value(String status) {
            if (!status.contentEquals(value.getText())) {
                value.setText(status);
                description();
            }
        }

        void accent(int color) {
            if (accent == color) return;
            accent = color;
            art.color(color);
        }

        private void description() {
            // For example, title "Routing" and status "On" give "Routing. On".
            setContentDescription(label.getText() + ". " + value.getText());
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reporting the Button class name makes screen readers announce the card as a button,
            // not as a layout.
            info.setClassName(Button.class.getName());
        }
    }
}
