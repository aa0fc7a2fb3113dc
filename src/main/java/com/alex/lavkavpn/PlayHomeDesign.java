/*
 * Rebuilds an already inflated screen in place into either a PPVPN home screen or a settings
 * screen, depending on a boolean intent extra. apply walks a fixed view tree (content, then a
 * ScrollView, then a LinearLayout with exactly 12 children) and returns without changes if the
 * tree has any other shape. It swaps icons for PlayGlyph drawables, switches text between Russian
 * and English, and inserts new rows. The home screen's Settings action relaunches the same
 * activity class with the extra set, so that new instance takes the settings branch. Any
 * RuntimeException during apply stops the remaining steps and is logged.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Restyles the home and settings layouts of the host activity. */
public final class PlayHomeDesign {
    /**
     * Intent extra key; when true, the activity renders as settings. The home Settings action sets
     * it, and apply reads it back.
     */
    private static final String EXTRA_SETTINGS = "ppvpn_play_settings";
    /**
     * Opaque ARGB colours: WHITE and MUTED colour text, SURFACE and STROKE fill and outline
     * panels, and MINT colours the settings heading.
     */
    private static final int WHITE = 0xffeaf7ed, SURFACE = 0xff13231c, STROKE = 0xff314a3c,
            MUTED = 0xff9baea5, MINT = 0xffa3f76b;
    private PlayHomeDesign() {}

    /**
     * Converts dp to pixels, rounding to the nearest integer; for example, 20 at density 2.75
     * gives 55.
     */
    private static int dp(Activity a, int value) {
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }

    private static boolean russian(Activity a) {
        // Any language tag starting with "ru", such as "ru-RU", counts as Russian; every other tag
        // falls back to English.
        return AppLanguage.effective(a).startsWith("ru");
    }

    private static String t(final Activity a, final String ru, final String en) {
        return russian(a) ? ru : en;
    }

    /**
     * Builds a new drawable on each call, so every card gets its own instance with a 20dp corner
     * radius and a 1dp outline.
     */
    private static GradientDrawable panel(Activity a) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(SURFACE); drawable.setCornerRadius(dp(a, 20));
        drawable.setStroke(dp(a, 1), STROKE); return drawable;
    }

    private static TextView label(Activity a, String text, int sp, int color, boolean bold) {
        final TextView view = new TextView(a); view.setText(text); view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // Only bold labels get an explicit typeface; the others keep the default.
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        return view;
    }

    /**
     * Appends a tappable card to the end of column: an icon, a text column that takes all leftover
     * width through weight 1, and a chevron. Callers that want the card elsewhere must move it
     * afterwards.
     */
    private static void addAction(final Activity a, final LinearLayout column, String title,
            String subtitle, String iconName, final Runnable action) {
        final LinearLayout row = new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(a, 16), dp(a, 15),
                dp(a, 14), dp(a, 15)); row.setBackground(panel(a));
        // MATCH_PARENT width and WRAP_CONTENT height, with a 12dp gap above each card.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(a, 12); column.addView(row, params);

        final ImageView icon = new ImageView(a);
        icon.setImageDrawable(new PlayGlyph(a, iconName, 28));
        // Clearing the tint lets the glyph draw in its own colours. The icon is hidden from
        // accessibility because the row's content description already carries the text.
        icon.setImageTintList(null); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(a, 28), dp(a, 28));
        iconParams.rightMargin = dp(a, 15); row.addView(icon, iconParams);

        final LinearLayout textColumn = new LinearLayout(a); textColumn.setOrientation(LinearLayout.VERTICAL);
        row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1f));
        textColumn.addView(label(a, title, 16, WHITE, true));
        final TextView detail = label(a, subtitle, 12, MUTED, false);
        detail.setPadding(0, dp(a, 4), 0, 0); textColumn.addView(detail);

        final ImageView chevron = new ImageView(a);
        chevron.setImageDrawable(new PlayGlyph(a, "chevron", 19));
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(chevron, new LinearLayout.LayoutParams(dp(a, 20), dp(a, 20)));
        // The row's description joins title and subtitle with ". ", for example "Settings. DNS,
        // apps, protection, logs and updates".
        row.setFocusable(true);
        row.setContentDescription(title + ". " + subtitle);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { action.run(); }
        });
    }

    /**
     * Depth-first pre-order search that returns the view itself if it is an ImageView, otherwise
     * the first ImageView among its descendants, or null if there is none.
     */
    private static ImageView firstImage(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                final ImageView image = firstImage(group.getChildAt(index));
                if (image != null) return image;
            }
        }
        return null;
    }

    /**
     * Replaces the first image found in the tile; a tile with no ImageView is left unchanged.
     */
    private static void polishTile(Activity a, View tile, String glyph) {
        final ImageView image = firstImage(tile);
        if (image != null) {
            image.setImageTintList(null); image.setImageDrawable(new PlayGlyph(a, glyph, 27));
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    /**
     * Gives child 0 the first glyph and child 1 the second. Views that are not groups, and
     * children that are missing, are skipped; any further children are ignored.
     */
    private static void polishPair(Activity a, View view, String first, String second) {
        if (!(view instanceof ViewGroup)) return;
        final ViewGroup group = (ViewGroup) view;
        if (group.getChildCount() > 0) polishTile(a, group.getChildAt(0), first);
        if (group.getChildCount() > 1) polishTile(a, group.getChildAt(1), second);
    }

    /**
     * Puts the glyph on the start side (left in left-to-right text, right in right-to-left) with
     * an 8dp gap. Views that are not Buttons are ignored.
     */
    private static void polishButton(Activity a, View view, String glyph) {
        if (!(view instanceof Button)) return;
        final Button button = (Button) view;
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                new PlayGlyph(a, glyph, 20), null, null, null);
        button.setCompoundDrawablePadding(dp(a, 8));
    }

    private static void polishButtonPair(Activity a, View view, String first, String second) {
        if (!(view instanceof ViewGroup)) return;
        final ViewGroup group = (ViewGroup) view;
        if (group.getChildCount() > 0) polishButton(a, group.getChildAt(0), first);
        if (group.getChildCount() > 1) polishButton(a, group.getChildAt(1), second);
    }

    /**
     * Recursively renames every TextView in the subtree whose text exactly equals the
     * connection-mode label in either language, replacing it with the current language's
     * "Protocol". Partial matches stay unchanged.
     */
    private static void protocolLabel(Activity a, View view) {
        if (view instanceof TextView) {
            final TextView text = (TextView) view;
            String value = text.getText().toString();
            if (value.equals("Режим подключения") || value.equals("Connection mode")) {
                text.setText(t(a, "Протокол", "Protocol"));
            }
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                protocolLabel(a, group.getChildAt(index));
            }
        }
    }

    public static void apply(final Activity a) {
        try {
            final ViewGroup content = a.findViewById(android.R.id.content);
            // Each shape check returns before anything is modified, so a screen with a different
            // shape is left untouched.
            if (content == null || content.getChildCount() < 1 ||
                    !(content.getChildAt(0) instanceof ScrollView)) return;
            final ScrollView scroll = (ScrollView) content.getChildAt(0);
            if (scroll.getChildCount() == 0 || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
            final LinearLayout root = (LinearLayout) scroll.getChildAt(0);
            // The index-based lookups below assume exactly this child count.
            if (root.getChildCount() != 12) return;

            // Header: launcher icon, title and tagline.
            final View headerChild = root.getChildAt(0);
            if (!(headerChild instanceof LinearLayout)) return;
            final LinearLayout header = (LinearLayout) headerChild;
            // Index 3 is read later, so at least four header children are required.
            if (header.getChildCount() < 4 || !(header.getChildAt(0) instanceof ImageView) ||
                    !(header.getChildAt(1) instanceof LinearLayout)) return;
            final ImageView icon = (ImageView) header.getChildAt(0);
            icon.setImageDrawable(a.getDrawable(
                    LauncherArt.icon(a, PlayThemes.selected(a))));
            icon.setImageTintList(null); icon.setTag(LauncherArt.class);
            icon.setPadding(0, 0, 0, 0); icon.setBackground(null);
            final LinearLayout copy = (LinearLayout) header.getChildAt(1);
            // The TextView casts here throw ClassCastException on other view types. The catch
            // below then skips every later step, but changes already made stay in place.
            if (copy.getChildCount() >= 2) {
                final TextView title = (TextView) copy.getChildAt(0);
                title.setText("PPVPN");
                title.setSingleLine(true);
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f); title.setLetterSpacing(0.025f);
                final TextView tagline = (TextView) copy.getChildAt(1);
                tagline.setText("PRIVATE PROTOCOL VPN");
                tagline.setSingleLine(true);
                tagline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f); tagline.setLetterSpacing(0f);
            }
            // Hide the third header child.
            header.getChildAt(2).setVisibility(View.GONE);
            header.setMinimumHeight(dp(a, 64));
            if (header.getChildAt(3) instanceof ImageView) {
                final ImageView globe = (ImageView) header.getChildAt(3);
                globe.setImageTintList(null);
                globe.setImageDrawable(new PlayGlyph(a, "globe", 23));
            }

            // These references are captured before any insertion or reordering, so they keep
            // pointing at the same views after the indices shift.
            final View countryTile = root.getChildAt(2);
            final View accountTile = root.getChildAt(3);
            final ViewGroup power = (ViewGroup) root.getChildAt(1);
            final View lowerAction = power.getChildAt(power.getChildCount() - 1);
            final boolean settings = a.getIntent().getBooleanExtra(EXTRA_SETTINGS, false);
            // On the settings screen, PowerControl receives null instead of the mode tile.
            PowerControl.attach(a, root.getChildAt(1), settings ? null : root.getChildAt(4));

            // Replace tile and button icons with glyphs.
            polishTile(a, root.getChildAt(2), "country");
            polishTile(a, root.getChildAt(3), "account");
            polishTile(a, root.getChildAt(4), "mode");
            polishPair(a, root.getChildAt(5), "filter", "apps");
            polishPair(a, root.getChildAt(6), "location", "account");
            polishButton(a, root.getChildAt(7), "route");
            polishButtonPair(a, root.getChildAt(9), "check", "reconnect");
            polishButtonPair(a, root.getChildAt(10), "logs", "updates");
            polishButton(a, root.getChildAt(11), "help");

            View settingsTarget = null;
            if (settings) {
                copy.getChildAt(0).setContentDescription("PPVPN");
                // Hides the original rows 1 to 3 and shows 5 to 11 except 8; the indices are still
                // original because nothing has been inserted yet.
                for (int index = 1; index <= 3; index++) root.getChildAt(index).setVisibility(View.GONE);
                for (int index = 5; index <= 11; index++) root.getChildAt(index).setVisibility(View.VISIBLE);
                root.getChildAt(8).setVisibility(View.GONE);
                final TextView section = label(a, t(a, "НАСТРОЙКИ", "SETTINGS"), 14,
                        MINT, true); section.setLetterSpacing(0.14f);
                section.setPadding(dp(a, 4), dp(a, 22), 0, dp(a, 6));
                // Inserting at 1 and then 2 shifts every original row after the header down by
                // two.
                root.addView(section, 1);
                final TextView subtitle = label(a, t(a,
                        "Защита, маршруты, приватность и обслуживание",
                        "Protection, routing, privacy and maintenance"), 13, MUTED, false);
                subtitle.setPadding(dp(a, 4), 0, 0, dp(a, 6));
                root.addView(subtitle, 2);
                // The subtitle starts with the protocol count; for example, 5 gives "5 supported
                // modes · server availability in selector".
                addAction(a, root, t(a, "Протоколы и способы защиты",
                        "Protocols and encryption"),
                        ManagedTransport.PROTOCOLS.length + t(a,
                                " поддерживаемых режимов · серверы — в выборе",
                                " supported modes · server availability in selector"),
                        "protocols", new Runnable() { public void run() {
                    final Intent intent = new Intent();
                    intent.setClassName(a, "com.alex.lavkavpn.InformationActivity");
                    intent.putExtra("page", "protocols"); a.startActivity(intent);
                } });
                addAction(a, root, t(a, "Вернуться к подключению",
                        "Back to connection"), t(a, "Главный экран PPVPN",
                                "PPVPN home"), "back", new Runnable() {
                    // Closes this settings instance.
                    public void run() { a.finish(); }
                });
                // Move Back to connection, then Protocols, right under the section subtitle.
                final View backAction = root.getChildAt(root.getChildCount() - 1);
                // Both actions were appended at the end. Back is last, so it moves to index 3;
                // Protocols then becomes last and moves to 4. The result is header, section,
                // subtitle, Back, Protocols, then the original rows.
                root.removeView(backAction); root.addView(backAction, 3);
                final View protocolsAction = root.getChildAt(root.getChildCount() - 1);
                root.removeView(protocolsAction); root.addView(protocolsAction, 4);
            } else {
                // Hides rows 5 to 11, then moves the mode tile from index 4 to 2, giving header,
                // power, mode, country, account.
                for (int index = 5; index <= 11; index++) root.getChildAt(index).setVisibility(View.GONE);
                final View modeWithoutCard = root.getChildAt(4);
                modeWithoutCard.setTag(PlayThemes.Roles.TRANSPARENT);
                modeWithoutCard.setBackground(null);
                root.removeView(modeWithoutCard); root.addView(modeWithoutCard, 2);
                protocolLabel(a, modeWithoutCard);
                addAction(a, root, t(a, "Настройки", "Settings"), t(a,
                        "DNS, приложения, защита, журнал и обновления",
                        "DNS, apps, protection, logs and updates"), "settings",
                        new Runnable() { public void run() {
                    // Relaunches the same activity class; the new instance reads EXTRA_SETTINGS as
                    // true and builds the settings branch.
                    final Intent intent = new Intent(a, a.getClass());
                    intent.putExtra(EXTRA_SETTINGS, true); a.startActivity(intent);
                } });
                // The Settings card is the last child right after addAction, and it is kept for
                // HomeNavigation.
                settingsTarget = root.getChildAt(root.getChildCount() - 1);
            }

            // Built on both screens but added to root only on the settings screen.
            final TextView footer = label(a,
                    "PPVPN   •   v" + AppInfo.version(a), 11, MUTED, false);
            footer.setTypeface(Typeface.MONOSPACE); footer.setGravity(Gravity.CENTER_HORIZONTAL);
            footer.setPadding(0, dp(a, 20), 0, dp(a, 26));
            // Theme controls; the home screen also gets navigation and the connection badge.
            final TextView pill = PlayThemes.install(a, root, scroll, settings);
            if (settings) root.addView(footer);
            else {
                HomeNavigation.install(a, root, pill, countryTile, accountTile, settingsTarget);
                final ConnectionBadge badge = new ConnectionBadge(a, lowerAction);
                // Caps the badge width. For example, at density 2 and 720px wide, min(560, 720 -
                // 112 = 608) gives 560; at 600px wide, the width drops to 488.
                final int width = Math.min(dp(a, 280),
                        a.getResources().getDisplayMetrics().widthPixels - dp(a, 56));
                final LinearLayout.LayoutParams badgeParams =
                        new LinearLayout.LayoutParams(width, -2);
                badgeParams.gravity = Gravity.CENTER_HORIZONTAL;
                badgeParams.topMargin = dp(a, 12);
                // Inserted at index 1, directly under the header and above the power row.
                root.addView(badge, 1, badgeParams);
                power.setPadding(0, dp(a, 16), 0, dp(a, 8));
            }
            // Posted so the scroll to the top runs after the queued layout of the modified tree.
            scroll.post(new Runnable() { public void run() {
                scroll.fullScroll(View.FOCUS_UP);
            } });
        } catch (RuntimeException failure) {
            // Logs only the exception's class name and leaves the screen partly restyled.
            Log.w("PPVPN-UI", "Presentation fallback: " + failure.getClass().getSimpleName());
        }
    }
}
