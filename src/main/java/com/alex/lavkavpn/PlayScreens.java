/*
 * Registers as an activity lifecycle listener and, whenever one of the app's own activities
 * resumes, recolors its window; dialogs are themed the same way through show. bind keeps one
 * Binding per decor view, stored as a view tag, and also attaches it as a global layout listener
 * so every layout pass repaints. Binding.update sets bar colors and light flags, then paint
 * installs an animated background on the content's first child and walks the view tree, restyling
 * text colors, icons, tints and backgrounds. A weak per-view record of what was last applied lets
 * later passes skip views that have not changed.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.WeakHashMap;

/** Applies the selected Play theme to the app's activities and dialogs. */
public final class PlayScreens implements Application.ActivityLifecycleCallbacks {
    /**
     * Prefix an activity's class name must start with for onActivityResumed to theme it, so
     * activities from other packages are left alone.
     */
    private static final String APP = "com.alex.lavkavpn.";
    /**
     * Glyph names indexed by the designKind of a CyberArt.Icon; some names appear twice, and
     * semantic falls back to "help" for any out-of-range index.
     */
    private static final String[] SEMANTIC = new String[]{"power", "shield", "route", "filter", "apps", "location", "updates", "reconnect", "check", "logs", "back", "eye", "eye_off", "chevron", "check", "settings", "help", "stop", "copy", "trash", "route", "globe"};

    /**
     * Call once with the application; each call registers another listener instance.
     */
    public static void install(Application application) {
        application.registerActivityLifecycleCallbacks(new PlayScreens());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity.getClass().getName().startsWith(APP)) refresh(activity);
    }

    /** Re-applies the current theme to the activity window. */
    public static void refresh(Activity activity) {
        bind(activity, activity.getWindow(), false);
    }

    /**
     * Creates the dialog from the builder, shows and themes it, and returns it so callers can keep
     * a reference.
     */
    public static AlertDialog show(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        show(dialog);
        return dialog;
    }

    public static void show(AlertDialog dialog) {
        // Shown first so the dialog's views exist before bind walks them; its context is then
        // unwrapped through ContextWrapper layers until an Activity is found, and if none is found
        // the dialog stays unthemed.
        dialog.show();
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        if (context instanceof Activity) bind((Activity) context, dialog.getWindow(), true);
    }

    /**
     * The Binding lives as a tag on the decor view under the design_binding id; one left by
     * another activity is detached and its surface stopped before a new one is attached, while a
     * matching one is reused and just updated.
     */
    private static void bind(Activity activity, Window window, boolean dialog) {
        View root = window.getDecorView();
        int key = PlayThemes.resource(activity, "id", "design_binding");
        Binding state = (Binding) root.getTag(key);
        if (state != null && state.activity != activity) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(state);
            if (state.surface != null) state.surface.stop();
            state = null;
        }
        if (state == null) {
            state = new Binding(activity, window, dialog);
            root.setTag(key, state);
            root.getViewTreeObserver().addOnGlobalLayoutListener(state);
        }
        state.update();
    }

    private static String semantic(int index) {
        return index < 0 || index >= SEMANTIC.length ? "help" : SEMANTIC[index];
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle savedState) {}
    @Override public void onActivityDestroyed(Activity activity) {}

    /**
     * Per-view record of the text colors, leading icon and background this code last applied,
     * compared on later passes to detect when something else changed them.
     */
    private static final class Seen {
        ColorStateList themedInk;
        Drawable icon;
        Drawable background;
    }

    /**
     * Theming state for one window; being the layout listener too, it repaints on every layout
     * pass and so catches views added after the first pass.
     */
    private static final class Binding implements ViewTreeObserver.OnGlobalLayoutListener {
        final Activity activity;
        final Window window;
        final boolean dialog;
        PlayThemes.AnimatedSurface surface;
        PlayThemes.Style style;
        /**
         * Weak keys let detached views be collected; cleared whenever the theme index changes so
         * every view is treated as fresh again.
         */
        final WeakHashMap<View, Seen> seen = new WeakHashMap<>();
        private int power;
        private int inkId;
        View canvas;
        /**
         * Theme index in use; -1 means none yet, so the first update always loads a style.
         */
        int index = -1;
        boolean moving;

        Binding(Activity activity, Window window, boolean dialog) {
            this.activity = activity;
            this.window = window;
            this.dialog = dialog;
        }

        @Override public void onGlobalLayout() { paint(); }

        void update() {
            int kind = PlayThemes.selected(activity);
            boolean animate = PlayThemes.motionAllowed(activity);
            // The style is reloaded only when the selected theme index changes, while the motion
            // setting is re-read on every update.
            if (kind != index) { seen.clear(); index = kind; style = PlayThemes.style(activity); }
            moving = animate;
            window.setStatusBarColor(style.top);
            window.setNavigationBarColor(style.top);
            View root = window.getDecorView();
            int flags = root.getSystemUiVisibility();
            // Light styles set both light-bar flags and dark styles clear them; visibility is
            // written only when the flags actually differ.
            int wanted = style.light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            if (wanted != flags) root.setSystemUiVisibility(wanted);
            paint();
        }

        void paint() {
            // Layout callbacks can still arrive after the activity is destroyed, so painting stops
            // then; it also waits until content has a child.
            if (activity.isDestroyed()) return;
            ViewGroup content = window.findViewById(android.R.id.content);
            if (content == null || content.getChildCount() == 0) return;
            View top = content.getChildAt(0);
            // The animated surface is replaced when the top view, theme index or motion setting
            // changed, or when something else replaced the top view's background; the old surface
            // is stopped first.
            if (top != canvas || surface == null || surface.kind != index || surface.animate != moving
                    || top.getBackground() != surface) {
                if (surface != null) surface.stop();
                canvas = top;
                surface = new PlayThemes.AnimatedSurface(activity, style, index, moving);
                top.setBackground(surface);
            }
            visit(top);
        }

        private void visit(View view) {
            Seen state = seen.get(view);
            // A view is fresh the first time it is seen after the last clear; only fresh views get
            // one-time styling such as progress tints and hint colors.
            boolean fresh = state == null;
            if (fresh) { state = new Seen(); seen.put(view, state); }
            // Views carrying these role tags or controls style themselves or are skipped, and
            // their children are not visited.
            if (view.getTag() == PlayThemes.Roles.STATUS) return;
            if (view instanceof ConnectionBadge) { ((ConnectionBadge) view).select(index, style); return; }
            if (view.getTag() instanceof PowerControl) {
                ((PowerControl) view.getTag()).select(index, style, moving);
                return;
            }
            if (view.getTag() == PlayThemes.Roles.PICKER || view.getTag() == PlayThemes.Roles.ICON_PICKER) {
                if (fresh) PlayThemes.label(activity, (TextView) view, style);
                return;
            }
            if (view instanceof TextView) text((TextView) view, state, fresh);
            if (view instanceof ImageView) image((ImageView) view, state, fresh);
            if (fresh && view instanceof ProgressBar) {
                ProgressBar progress = (ProgressBar) view;
                progress.setProgressTintList(states(style.accent));
                progress.setIndeterminateTintList(states(style.accent));
                progress.setProgressBackgroundTintList(ColorStateList.valueOf(style.stroke));
            }
            Drawable current = view.getBackground();
            // TRANSPARENT-tagged views lose their background and tint; any other view except the
            // canvas is restyled when fresh or when its background differs from the one recorded
            // last pass.
            if (view.getTag() == PlayThemes.Roles.TRANSPARENT) {
                if (current != null) view.setBackground(null);
                view.setBackgroundTintList(null);
            } else if (view != canvas && (fresh || current != state.background)) {
                // Checkable widgets keep their background and only get tints; panel backgrounds go
                // to inputs, buttons and image buttons, and to layouts or text views that already
                // had a background.
                if (view instanceof CompoundButton || view instanceof CheckedTextView) {
                    if (view instanceof Switch) {
                        Switch toggle = (Switch) view;
                        toggle.setThumbTintList(checkedColors(style.accent, style.sub));
                        toggle.setTrackTintList(checkedColors(style.stroke, style.surface));
                    } else if (view instanceof CompoundButton) {
                        ((CompoundButton) view).setButtonTintList(checkedColors(style.accent, style.sub));
                    } else {
                        ((CheckedTextView) view).setCheckMarkTintList(states(style.accent));
                    }
                } else if (view instanceof EditText || view instanceof Button || view instanceof ImageButton
                        || (current != null && (view instanceof LinearLayout || view instanceof TextView))) {
                    boolean interactive = view.isClickable();
                    int fill = isPower(view) ? style.accent : style.surface;
                    // Clickable views pass 13 and others 16 as the last panel argument, and
                    // clickable panels are wrapped in a ripple of the accent at alpha 0x33, so
                    // accent 0xffb4f46e gives ripple 0x33b4f46e.
                    Drawable panel = PlayThemes.panel(activity, fill, style.stroke, interactive ? 13 : 16);
                    view.setBackgroundTintList(null);
                    view.setBackground(interactive
                            ? new RippleDrawable(ColorStateList.valueOf((style.accent & 0x00ffffff) | 0x33000000), panel, null)
                            : panel);
                }
                // Recorded even when no branch changed the background, so an untouched view is
                // skipped on the next pass.
                state.background = view.getBackground();
            }
            // Children are visited depth-first after their parent.
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visit(((ViewGroup) view).getChildAt(i));
        }

        private boolean isPower(View view) {
            // The id is looked up lazily and cached; while the lookup yields 0 it is repeated on
            // each call.
            if (power == 0) power = PlayThemes.resource(activity, "id", "power");
            return view.getId() == power;
        }

        /**
         * The disabled state gets the color with alpha forced to 0x90, so 0xff3366cc becomes
         * 0x903366cc; every other state gets the color unchanged.
         */
        private ColorStateList states(int checked) {
            return new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
                    new int[] { 0x90000000 | (0x00ffffff & checked), checked });
        }

        /**
         * The checked state gets the first color, every other state the second.
         */
        private ColorStateList checkedColors(int checked, int normal) {
            return new ColorStateList(new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
                    new int[] { checked, normal });
        }

        /**
         * Maps a view's original text color to a theme role: the power control gets white or dark
         * ink, buttons and inputs get the main text color, known accent hues become the accent,
         * red and amber become brown on light styles, and anything else becomes text when red and
         * green both exceed 0xc4 (0xffe0e0e0 qualifies) and the secondary color otherwise.
         */
        private int foreground(TextView view, int design) {
            if (isPower(view)) return style.light ? 0xffffffff : 0xff09151b;
            if (view instanceof Button || view instanceof EditText || view instanceof CheckedTextView) return style.text;
            if (design == CyberArt.CYAN || design == 0xff70d8c1 || design == CyberArt.PINK) return style.accent;
            if (design == CyberArt.RED || design == CyberArt.AMBER) return style.light ? 0xff8e4024 : design;
            return (Color.red(design) > 0xc4 && Color.green(design) > 0xc4) ? style.text : style.sub;
        }

        private void text(TextView view, Seen state, boolean fresh) {
            // The original color is kept in a view tag so a fresh pass after a theme change
            // derives from it rather than from the last theme's ink; a mismatch on a non-fresh
            // view means the color was set elsewhere, and that color becomes the new original.
            if (view.getTextColors() != state.themedInk) {
                Integer saved = (Integer) view.getTag(inkKey());
                if (!fresh || saved == null) saved = view.getCurrentTextColor();
                view.setTag(inkKey(), saved);
                state.themedInk = states(foreground(view, saved));
                view.setTextColor(state.themedInk);
            }
            if (fresh && view instanceof EditText) {
                view.setHintTextColor(style.sub);
                view.setHighlightColor((style.accent & 0x00ffffff) | 0x55000000);
            }
            Drawable[] icons = view.getCompoundDrawablesRelative();
            Drawable icon = icons[0];
            // Icon work is skipped when the leading icon is unchanged since the last pass.
            if (!fresh && state.icon == icon) return;
            // Outside dialogs, icon-less buttons get a chevron and non-editable text at least 19
            // sp tall gets a heading icon chosen per activity; checkable buttons get none.
            if (icon == null && !(view instanceof CompoundButton) && !dialog) {
                String automatic = null;
                if (view instanceof Button) automatic = "chevron";
                else if (!(view instanceof EditText)) {
                    float sp = activity.getResources().getDisplayMetrics().scaledDensity;
                    if (view.getTextSize() >= 19f * sp) automatic = headingIcon();
                }
                if (automatic != null) {
                    icon = new PlayGlyph(activity, automatic, 22);
                    view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, icons[1], icons[2], icons[3]);
                    view.setCompoundDrawablePadding(PlayThemes.dp(activity, 10));
                }
            }
            if (icon instanceof CyberArt.Icon) {
                int semantic = ((CyberArt.Icon) icon).designKind();
                // The replacement size in dp is the old icon's intrinsic width divided by density,
                // at least 12; 72 px at density 3 gives 24.
                int size = Math.max(12, Math.round(icon.getIntrinsicWidth()
                        / activity.getResources().getDisplayMetrics().density));
                icon = new PlayGlyph(activity, semantic(semantic), size);
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, icons[1], icons[2], icons[3]);
            }
            // Glyphs on the power control use white or dark ink, all others the accent.
            if (icon instanceof PlayGlyph) ((PlayGlyph) icon).style(index,
                    isPower(view) ? (style.light ? 0xffffffff : 0xff09151b) : style.accent, style.surface);
            state.icon = icon;
        }

        /**
         * Maps activity simple names to glyph names; InformationActivity chooses by its page
         * extra, and any other activity gets null, meaning no heading icon.
         */
        private String headingIcon() {
            String name = activity.getClass().getSimpleName();
            switch (name) {
                case "ServersActivity": return "country";
                case "BillingActivity": return "account";
                case "AccountActivity": return "account";
                case "SplitAppsActivity": return "apps";
                case "PlayUpdatesActivity": return "updates";
                case "LogsActivity": return "logs";
                case "ModeComparisonActivity": return "route";
                case "InformationActivity":
                    String page = activity.getIntent().getStringExtra("page");
                    if ("protection".equals(page)) return "shield";
                    if ("protocols".equals(page)) return "protocols";
                    return "help";
                default: return null;
            }
        }

        /**
         * Id for the tag holding a text view's original color, looked up lazily like the power id.
         */
        private int inkKey() {
            if (inkId == 0) inkId = PlayThemes.resource(activity, "id", "design_ink");
            return inkId;
        }

        private void image(ImageView view, Seen state, boolean fresh) {
            Drawable icon = view.getDrawable();
            if (!fresh && state.icon == icon) return;
            // Images tagged with the LauncherArt class get the launcher icon for the current theme
            // instead of a glyph.
            if (view.getTag() == LauncherArt.class) {
                view.setImageResource(LauncherArt.icon(activity, index));
            } else {
                if (icon instanceof CyberArt.Icon) {
                    icon = new PlayGlyph(activity, semantic(((CyberArt.Icon) icon).designKind()), 23);
                    view.setImageDrawable(icon);
                }
                if (icon instanceof PlayGlyph) {
                    view.setImageTintList(null);
                    ((PlayGlyph) icon).style(index, style.accent, style.surface);
                }
            }
            // Read back from the view because the branches above may have replaced the drawable.
            state.icon = view.getDrawable();
        }
    }
}
