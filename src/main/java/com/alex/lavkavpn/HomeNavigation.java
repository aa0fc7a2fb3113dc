/*
 * Rebuilds the bottom of the home screen into one icon bar. install sets up the country indicator
 * while the country button is still in place, then moves the three buttons and the status text
 * into a new bar, and adds a weighted spacer followed by the bar to field. action strips each
 * button down to its first child, which must be an ImageView, and redraws it as a glyph. Each
 * button must be a LinearLayout, and it must already have a parent when action runs.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

/** Moves the country, account and settings buttons and the status text into an icon bar at the bottom of the home screen. */
final class HomeNavigation {
    private HomeNavigation() {}

    private static int dp(Activity activity, int v) {
        return PlayThemes.dp(activity, v);
    }

    /**
     * TOUCH_DP sets each button's minimum height; ICON_DP sizes both the glyph and its ImageView.
     */
    static final int TOUCH_DP = 76;
    static final int ICON_DP = 38;
    static final int PADDING_DP = 18;

    private static void action(Activity activity, LinearLayout bar, View button, String icon) {
        ((ViewGroup) button.getParent()).removeView(button);
        button.setTag(PlayThemes.Roles.TRANSPARENT);
        button.setBackground(null);
        button.setPadding(dp(activity, PADDING_DP), dp(activity, PADDING_DP),
                dp(activity, PADDING_DP), dp(activity, PADDING_DP));
        button.setMinimumHeight(dp(activity, TOUCH_DP));
        // The text children are hidden below, so the content description becomes the tooltip.
        button.setTooltipText(button.getContentDescription());
        LinearLayout row = (LinearLayout) button;
        for (int i = 1; i < row.getChildCount(); i++) row.getChildAt(i).setVisibility(View.GONE);
        row.setGravity(Gravity.CENTER);
        ImageView image = (ImageView) row.getChildAt(0);
        image.setImageDrawable(new PlayGlyph(activity, icon, ICON_DP));
        image.setLayoutParams(new LinearLayout.LayoutParams(dp(activity, ICON_DP), dp(activity, ICON_DP)));
        // Width 0 with weight 1 makes the three buttons and the status text share the bar width
        // equally, a quarter each.
        bar.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
    }

    static void install(Activity activity, LinearLayout field, TextView status,
            View country, View accounts, View settings) {
        // Runs before action detaches the country button from field.
        CountryIndicator.install(activity, field, country);
        LinearLayout bar = new LinearLayout(activity);
        bar.setTag("home-navigation");
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(0, dp(activity, 12), 0, dp(activity, 4));
        action(activity, bar, country, "country");
        action(activity, bar, accounts, "account");
        action(activity, bar, settings, "settings");
        field.removeView(status);
        bar.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
        Space yieldingSpacer = new Space(activity);
        yieldingSpacer.setMinimumHeight(dp(activity, 12));
        // The spacer has zero base size and weight 1, so it takes the leftover space in field (at
        // least 12 dp) and pushes the bar, added after it, to the end.
        field.addView(yieldingSpacer, new LinearLayout.LayoutParams(-1, 0, 1));
        field.addView(bar, new LinearLayout.LayoutParams(-1, -2));
    }
}
