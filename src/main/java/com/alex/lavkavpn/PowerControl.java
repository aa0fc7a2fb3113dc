/*
 * Turns the main card's power button into a custom drawn mark whose glyph follows the button's
 * label and whose animation follows the current connection phase. attach wires one controller per
 * button, and select applies the theme and motion preference. After that, sync runs before every
 * draw while the button is attached. It reapplies the styling if other code overwrote it, maps the
 * status badge colour onto the theme palette and hides every other card child. Animation frames
 * come from run, which is posted on the button; framePending and phaseStart tie run and syncMotion
 * together.
 */
package com.alex.lavkavpn;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Restyles the power button of the main card as a drawn mark that follows the connection phase. */
final class PowerControl implements ViewTreeObserver.OnPreDrawListener,
        View.OnAttachStateChangeListener, Runnable {

    /**
     * May be null; syncMotion then ignores power-save mode.
     */
    private final PowerManager powerManager;
    private final LinearLayout card;
    private final View protocol;
    private final Button button;
    private final TextView badge;
    private final int size;
    private final int gap;
    /**
     * Compared with the button text in sync to choose the glyph; any other label gets the power
     * symbol.
     */
    private final String disconnect = I18n.t("Отключить VPN");
    private final String vpnSettings = I18n.t("Настройки VPN");
    /**
     * Stays null until select runs, and onPreDraw skips sync until then.
     */
    private PowerMark mark;
    /**
     * The label the current glyph was chosen for; reset to null so a new mark gets its action on
     * the next sync.
     */
    private CharSequence lastLabel;
    private ColorStateList caption;
    private boolean motionEnabled;
    private PlayThemes.Style style;
    /**
     * Colour the app last wrote to the badge, before themed mapping.
     */
    private int badgeSource;
    /**
     * Themed colour last written to the badge here; it tells this class's own writes apart from
     * the app's.
     */
    private int badgeInk;
    /**
     * True while run is posted, so syncMotion never queues a second frame.
     */
    private boolean framePending;
    /**
     * Uptime at which the current phase began; run measures the animation cycle from it.
     */
    private long phaseStart;

    private PowerControl(Activity activity, Button button, TextView badge,
                         LinearLayout card, View protocol) {
        powerManager = activity.getSystemService(PowerManager.class);
        this.card = card;
        this.protocol = protocol;
        card.setTag(PlayThemes.Roles.TRANSPARENT);
        card.setBackground(null);
        card.setPadding(0, PlayThemes.dp(activity, 28f), 0, PlayThemes.dp(activity, 20f));
        this.button = button;
        this.badge = badge;
        // The badge's starting colour counts as app-set, since no mapped colour has been written
        // yet.
        badgeSource = badge.getCurrentTextColor();
        size = PlayThemes.dp(activity, 136f);
        gap = PlayThemes.dp(activity, 6f);
        // The cast throws unless the button's layout params are LinearLayout ones.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button.getLayoutParams();
        lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(lp);
        // Removes the default press elevation animation; press feedback comes from the mark's own
        // shrink in draw.
        button.setStateListAnimator(null);
        button.setGravity(android.view.Gravity.CENTER);
        // Leaves room for the mark plus padding on both sides, e.g. 136dp + 2 × 6dp = 148dp.
        button.setMinWidth(size + gap * 2);
        button.setCompoundDrawablePadding(gap);
        button.addOnAttachStateChangeListener(this);
        // The attach callback does not fire for a view that is already attached, so the listener
        // is registered here directly.
        if (button.isAttachedToWindow()) onViewAttachedToWindow(button);
    }

    /**
     * Does nothing if the power button is missing, already carries a controller tag, the root is
     * not a LinearLayout, or its first child is not a TextView; the tag makes repeat calls no-ops.
     */
    static void attach(Activity activity, View root, View protocol) {
        Button button = root.findViewById(PlayThemes.resource(activity,
                "id", "power"));
        if (button == null || button.getTag() instanceof PowerControl
                || !(root instanceof LinearLayout)) return;
        LinearLayout card = (LinearLayout) root;
        View statusView = card.getChildAt(0);
        if (!(statusView instanceof TextView)) return;
        PowerControl control = new PowerControl(activity, button,
                (TextView) statusView, card, protocol);
        button.setTag(control);
        statusView.setTag(PlayThemes.Roles.STATUS);
        control.select(PlayThemes.selected(activity),
                PlayThemes.style(activity), PlayThemes.motionAllowed(activity));
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        view.getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Drops the pre-draw hook and any queued frame, so nothing stays posted on a detached
        // view.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        cancelFrame();
    }

    @Override
    public boolean onPreDraw() {
        if (mark != null) sync();
        // Returning true lets the pending draw go ahead.
        return true;
    }

    /**
     * When the same theme object comes back, only the motion flag changes and variant is ignored;
     * a new theme rebuilds the caption colours (sub when disabled, accent otherwise) and the mark.
     */
    void select(int variant, PlayThemes.Style theme, boolean motion) {
        motionEnabled = motion;
        if (theme == style) {
            syncMotion();
            return;
        }
        style = theme;
        caption = new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{style.sub, style.accent});
        mark = new PowerMark(size, variant, style);
        lastLabel = null;
        sync();
    }

    private void sync() {
        // Re-applies the styling when something gave the button a background or the mark is not
        // the button's current compound drawable, for example right after select built a new mark.
        if (button.getBackground() != null || mark.getCallback() != button) {
            button.setBackgroundTintList(null);
            button.setBackground(null);
            button.setPadding(gap, gap, gap, gap);
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, mark, null, null);
        }
        ColorStateList color = button.getTextColors();
        // Reference check, so the same list is not set again on every pre-draw.
        if (color != caption) button.setTextColor(caption);
        CharSequence label = button.getText();
        if (!TextUtils.equals(lastLabel, label)) {
            // 1 draws the stop square, 2 the settings sliders, 0 the power symbol.
            int action = TextUtils.equals(label, disconnect) ? 1
                    : TextUtils.equals(label, vpnSettings) ? 2 : 0;
            mark.action(action);
            lastLabel = label;
        }
        // Remember the colour set by the app, then map it onto the theme palette.
        int phaseColor = badge.getCurrentTextColor();
        // A badge colour differing from the last mapped one means the app changed it, so it
        // becomes the new source.
        if (phaseColor != badgeInk) badgeSource = phaseColor;
        // CYAN maps to the theme accent, AMBER to a fixed colour on light themes or AMBER itself
        // on dark ones, and anything else to the theme's sub colour.
        badgeInk = badgeSource == CyberArt.CYAN
                ? style.accent
                : badgeSource == CyberArt.AMBER
                ? (style.light ? -8239077 : CyberArt.AMBER)
                : style.sub;
        // Written only when different, so the next sync sees phaseColor == badgeInk and keeps
        // badgeSource.
        if (phaseColor != badgeInk) badge.setTextColor(badgeInk);
        // Runs on every sync, so any sibling that other code makes visible again is hidden before
        // the next draw.
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            if (child == button || child.getVisibility() == View.GONE) continue;
            child.setVisibility(View.GONE);
        }
        if (protocol != null) {
            // The protocol view shows only while AppState.verified is false.
            int visibility = AppState.verified ? View.GONE : View.VISIBLE;
            if (protocol.getVisibility() != visibility) protocol.setVisibility(visibility);
        }
        // The state description needs API 30; it mirrors the badge text so accessibility services
        // read the phase.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !TextUtils.equals(button.getStateDescription(), badge.getText())) {
            button.setStateDescription(badge.getText());
        }
        syncMotion();
    }

    private boolean visible() {
        // Frames run only while the button is shown, its window has focus and the window is
        // visible.
        return button.isShown() && button.hasWindowFocus()
                && button.getWindowVisibility() == View.VISIBLE;
    }

    private void cancelFrame() {
        button.removeCallbacks(this);
        framePending = false;
    }

    private void syncMotion() {
        PowerMotion.Phase phase = PowerMotion.Phase.current();
        // A new phase restarts the cycle clock and resets the mark to its resting frame, 0.125.
        if (mark.phase != phase) {
            phaseStart = SystemClock.uptimeMillis();
            mark.phase = phase;
            mark.frame = 0.125f;
            mark.invalidateSelf();
        }
        // Animates only outside IDLE, with motion allowed by the user and the system, the button
        // visible and power-save mode off.
        boolean animate = phase != PowerMotion.Phase.IDLE
                && motionEnabled && visible()
                && ValueAnimator.areAnimatorsEnabled()
                && (powerManager == null || !powerManager.isPowerSaveMode());
        if (!animate) {
            if (framePending) cancelFrame();
            // Holds the still pose whenever animation is off.
            mark.frame(0.125f);
        } else if (!framePending) {
            framePending = true;
            // CONNECTING steps every 50 ms; other animated phases every 100 ms.
            button.postDelayed(this,
                    phase == PowerMotion.Phase.CONNECTING ? 50L : 100L);
        }
    }

    @Override
    public void run() {
        // Cleared first so the syncMotion call below can post the next frame; an invisible button
        // stops the chain until a later pre-draw sync restarts it.
        framePending = false;
        if (!visible()) return;
        syncMotion();
        // No new frame was posted, so syncMotion has already set the still pose.
        if (!framePending) return;
        long period = mark.phase == PowerMotion.Phase.CONNECTING ? 1600L : 5800L;
        // Fraction of the cycle elapsed, e.g. CONNECTING 2000 ms after phaseStart gives (2000 %
        // 1600) / 1600 = 0.25.
        mark.frame((float) ((SystemClock.uptimeMillis() - phaseStart) % period) / period);
    }

    /**
     * Draws in a 100 × 100 unit space scaled to its bounds: a themed outline, a motion layer, then
     * the action glyph.
     */
    private static final class PowerMark extends Drawable {
        private final int size;
        private final int index;
        private final int fill;
        private final int ink;
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final PowerMotion motion;
        private boolean pressed;
        private boolean disabled;
        private boolean focused;
        private int action;
        private int alpha = 255;
        private PowerMotion.Phase phase = PowerMotion.Phase.IDLE;
        private float frame = 0.125f;

        PowerMark(int size, int index, PlayThemes.Style style) {
            this.size = size;
            this.index = index;
            fill = style.accent;
            // -1 is opaque white, used on light themes.
            ink = style.light ? -1 : -16181989;
            motion = new PowerMotion(index, style);
            outline();
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Takes x,y pairs, starts at the first pair and closes the shape back to it.
         */
        private void polygon(float... points) {
            path.moveTo(points[0], points[1]);
            for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
            path.close();
        }

        private void outline() {
            // An index matching no case leaves the path empty, so only the glyph and motion layers
            // show.
            switch (index) {
                case PlayThemes.OBSIDIAN -> path.addCircle(50f, 50f, 44f, Path.Direction.CW);
                case PlayThemes.AURORA -> {
                    path.moveTo(64f, 4f);
                    path.cubicTo(64f, 25f, 90f, 42f, 86f, 64f);
                    path.cubicTo(79f, 100f, 28f, 106f, 16f, 73f);
                    path.cubicTo(4f, 43f, 46f, 36f, 64f, 4f);
                    path.close();
                }
                case PlayThemes.EMBER -> {
                    path.moveTo(57f, 2f);
                    path.cubicTo(62f, 20f, 54f, 30f, 67f, 37f);
                    path.quadTo(75f, 32f, 75f, 20f);
                    path.cubicTo(95f, 45f, 95f, 70f, 78f, 86f);
                    path.cubicTo(58f, 106f, 20f, 96f, 13f, 69f);
                    path.quadTo(8f, 49f, 27f, 28f);
                    path.quadTo(25f, 45f, 35f, 46f);
                    path.cubicTo(34f, 28f, 52f, 21f, 57f, 2f);
                    path.close();
                }
                case PlayThemes.ICE -> polygon(50f, 3f, 91f, 26f, 91f, 74f, 50f, 97f, 9f, 74f, 9f, 26f);
                case PlayThemes.SAKURA -> {
                    path.moveTo(50f, 16f);
                    path.cubicTo(67f, -6f, 90f, 7f, 83f, 32f);
                    path.cubicTo(109f, 40f, 99f, 66f, 80f, 69f);
                    path.cubicTo(84f, 94f, 58f, 106f, 47f, 85f);
                    path.cubicTo(28f, 105f, 7f, 88f, 18f, 67f);
                    path.cubicTo(-6f, 56f, 2f, 33f, 21f, 30f);
                    path.cubicTo(20f, 5f, 39f, -3f, 50f, 16f);
                    path.close();
                }
                case PlayThemes.DUNE -> {
                    path.moveTo(7f, 69f);
                    path.cubicTo(23f, 51f, 38f, 31f, 59f, 20f);
                    path.cubicTo(58f, 41f, 72f, 49f, 95f, 69f);
                    path.quadTo(68f, 91f, 43f, 82f);
                    path.quadTo(20f, 78f, 7f, 69f);
                    path.close();
                    path.addCircle(23f, 27f, 11f, Path.Direction.CW);
                }
                case PlayThemes.BLUEPRINT -> polygon(11f, 13f, 73f, 13f, 89f, 29f, 89f, 86f, 27f, 86f, 11f, 70f);
                case PlayThemes.CYBER -> {
                    path.moveTo(50f, 4f);
                    path.lineTo(89f, 17f);
                    path.lineTo(86f, 51f);
                    path.quadTo(83f, 77f, 50f, 96f);
                    path.quadTo(17f, 77f, 14f, 51f);
                    path.lineTo(11f, 17f);
                    path.close();
                }
            }
        }

        /**
         * Invalidates only on a real change, so the repeated 0.125 writes from syncMotion cost no
         * redraw.
         */
        void frame(float value) {
            if (frame != value) {
                frame = value;
                invalidateSelf();
            }
        }

        void action(int value) {
            if (action == value) return;
            action = value;
            invalidateSelf();
        }

        @Override public int getIntrinsicWidth() {
            return size;
        }

        @Override public int getIntrinsicHeight() {
            return size;
        }

        /**
         * Returns true only when pressed, enabled or focused changed, which tells the view to
         * redraw.
         */
        @Override protected boolean onStateChange(int[] state) {
            boolean nextPressed = false;
            boolean nextEnabled = false;
            boolean nextFocused = false;
            for (int token : state) {
                if (token == android.R.attr.state_pressed) nextPressed = true;
                if (token == android.R.attr.state_enabled) nextEnabled = true;
                if (token == android.R.attr.state_focused) nextFocused = true;
            }
            if (pressed == nextPressed && disabled == !nextEnabled && focused == nextFocused) {
                return false;
            }
            pressed = nextPressed;
            disabled = !nextEnabled;
            focused = nextFocused;
            invalidateSelf();
            return true;
        }

        private void brush(int color, int alpha, Paint.Style style, float width) {
            paint.setColor(color);
            // Combines brush alpha with the drawable's alpha, e.g. 115 × 128 / 255 = 57.
            paint.setAlpha(alpha * this.alpha / 255);
            paint.setStyle(style);
            paint.setStrokeWidth(width);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Maps 100 units onto the bounds, e.g. 136 px bounds give a scale of 1.36.
            canvas.scale(bounds.width() / 100f, bounds.height() / 100f);
            // Pressing shrinks the whole mark to 93% around (50, 52).
            if (pressed) canvas.scale(0.93f, 0.93f, 50f, 52f);
            canvas.save();
            // The motion transform covers only the outline and motion layers; the restore below
            // keeps the glyph steady.
            motion.transform(canvas, phase, frame);
            brush(fill, disabled ? 115 : 255, Paint.Style.FILL, 0f);
            canvas.drawPath(path, paint);
            canvas.save();
            // Inner outline at 88%, drawn faint, or solid and thicker when focused.
            canvas.scale(0.88f, 0.88f, 50f, 52f);
            brush(ink, focused ? 255 : 72, Paint.Style.STROKE, focused ? 2.4f : 1f);
            canvas.drawPath(path, paint);
            canvas.restore();
            // The motion layer is drawn at half alpha while disabled.
            motion.draw(canvas, path, phase, frame, disabled ? alpha / 2 : alpha);
            canvas.restore();
            // Vertical centre of the glyph, shifted for outlines whose visual centre sits lower.
            float cy = switch (index) {
                case PlayThemes.DUNE, PlayThemes.EMBER -> 58f;
                case PlayThemes.AURORA -> 57f;
                default -> 50f;
            };
            // The stroke brush serves the slider and power glyphs; the stop square switches it to
            // fill.
            brush(ink, 255, Paint.Style.STROKE, 4.2f);
            if (action == 1) {
                brush(ink, 255, Paint.Style.FILL, 0f);
                canvas.drawRoundRect(41f, cy - 9f, 59f, cy + 9f, 2f, 2f, paint);
            } else if (action == 2) {
                for (int i = 0; i < 3; i++) {
                    float y = cy - 8f + i * 8f;
                    canvas.drawLine(38f, y, 62f, y, paint);
                    canvas.drawCircle(i == 1 ? 55f : 45f, y, 3f, paint);
                }
            } else {
                // The arc starts at −53° and sweeps 286°, leaving a 74° gap centred on the top,
                // through which the vertical line runs.
                canvas.drawArc(37f, cy - 12f, 63f, cy + 14f, -53f, 286f, false, paint);
                canvas.drawLine(50f, cy - 16f, 50f, cy - 1f, paint);
            }
            // The confirmation overlay is drawn outside the motion transform but still inside the
            // press scale.
            if (phase == PowerMotion.Phase.CONNECTED) motion.confirmed(canvas, alpha);
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        @Override public int getOpacity() {
            // Translucent because the outline never fills its whole bounds.
            return PixelFormat.TRANSLUCENT;
        }

        @Override public boolean isStateful() {
            // Makes the button pass its drawable state to onStateChange.
            return true;
        }
    }
}
