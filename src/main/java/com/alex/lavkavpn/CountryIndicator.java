/*
 * Replaces the home screen's country tile with one line of text that shows the chosen country and
 * the connection phase. install inserts a tagged TextView into the column and fills it at once.
 * refresh finds that view again by its tag on the activity's decor view, so callers keep no
 * reference to it. The text is rebuilt each time from StrictCountry's selection and the AppState
 * flags through CountryStatus, and the view is changed only when that text differs from what it
 * already shows.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows the chosen country and the connection phase where the country tile stood on home. */
final class CountryIndicator {
    /**
     * refresh locates the indicator only through this tag, so a screen without a view carrying it
     * is left alone.
     */
    private static final String TAG = "country-indicator";

    private CountryIndicator() {}

    /** Takes the country tile's place; a tap opens what the tile opens. */
    static void install(Activity activity, LinearLayout field, View country) {
        TextView view = new TextView(activity);
        view.setTag(TAG);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(14);
        int pad = PlayThemes.dp(activity, 10);
        view.setPadding(pad, pad, pad, pad);
        // A tap is forwarded to the tile itself, so the indicator runs whatever click handler the
        // tile has without copying it.
        view.setOnClickListener(ignored -> country.performClick());
        // indexOfChild returns -1 when the tile is not a direct child of field; the indicator then
        // goes at the end. Otherwise it takes the tile's index and the tile moves down one place.
        int index = field.indexOfChild(country);
        field.addView(view, index < 0 ? field.getChildCount() : index,
                new LinearLayout.LayoutParams(-1, -2));
        refresh(activity);
    }

    /** Main thread only; does nothing on a screen without the indicator. */
    static void refresh(Activity activity) {
        View found = activity.getWindow().getDecorView().findViewWithTag(TAG);
        if (!(found instanceof TextView)) return;
        TextView view = (TextView) found;
        CountryRoute route = StrictCountry.selected(activity);
        CountryStatus.Country country = CountryStatus.country(route == null ? null : route.name());
        // The flags passed here are derived from AppState: a stop under way is busy with no
        // service wanted, and a wait is service wanted while neither active nor busy. The fifth
        // flag is always false from this caller.
        CountryStatus.Phase phase = CountryStatus.phase(country, AppState.active, AppState.verified,
                AppState.busy && !AppState.serviceWanted, false,
                AppState.serviceWanted && !AppState.active && !AppState.busy,
                AppState.serviceWanted);
        boolean ru = AppLanguage.effective(activity).startsWith("ru");
        String text = country.title(ru) + " · " + phase.label(ru);
        // An unchanged string returns before the text, description and colour are touched; the
        // colour follows the phase, whose label is part of this string.
        if (TextUtils.equals(view.getText(), text)) return;
        view.setText(text);
        view.setContentDescription(text);
        // Cyan for a confirmed connection, amber while connecting, muted for every other phase.
        view.setTextColor(phase == CountryStatus.Phase.CONFIRMED ? CyberArt.CYAN
                : phase == CountryStatus.Phase.CONNECTING ? CyberArt.AMBER : CyberArt.MUTED);
    }
}
