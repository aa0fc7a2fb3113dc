/*
 * Draws animated, theme-specific overlays for a power button, working in a coordinate space
 * centred on (50, 50). The connection phase comes from AppState flags via Phase.current(), and p
 * is the position within one animation cycle. transform changes the canvas matrix for two themes,
 * draw clips to a path and dispatches to one private routine per theme, and confirmed paints a
 * check badge. All routines share and overwrite one Paint and one Path, so each public method sets
 * the paint state it needs before drawing.
 */
package com.alex.lavkavpn;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

final class PowerMotion {
    /**
     * One full turn in radians, so wave(p) repeats once per unit of p.
     */
    private static final float TURN = (float) (Math.PI * 2.0);
    /**
     * Hexagon vertices with the first point repeated at the end, so segment + 1 stays in range for
     * segments 0..5.
     */
    private static final float[] ICE_X = new float[] {50f, 86f, 86f, 50f, 14f, 14f, 50f};
    private static final float[] ICE_Y = new float[] {9f, 29f, 71f, 91f, 71f, 29f, 9f};

    private final int theme;
    private final PlayThemes.Style style;
    /**
     * Shared by every routine, which freely change its style, colour, alpha and width; draw and
     * confirmed reset these before use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for each shape; callers rewind it first so earlier segments do not carry over.
     */
    private final Path detail = new Path();

    PowerMotion(int theme, PlayThemes.Style style) {
        this.theme = theme;
        this.style = style;
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    enum Phase {
        IDLE,
        CONNECTING,
        CONNECTED;

        /**
         * Verified takes priority over the in-progress flags; any one of the four flags alone
         * yields CONNECTING.
         */
        static Phase current() {
            if (AppState.verified) return CONNECTED;
            if (AppState.serviceWanted || AppState.busy || AppState.checking || AppState.active) return CONNECTING;
            return IDLE;
        }
    }

    /**
     * For example, wave(0.25) = 1 and wave(0.5) = 0.
     */
    private static float wave(float phase) {
        return (float) Math.sin(phase * TURN);
    }

    /**
     * Keeps the fractional part in [0, 1): wrap(1.3) = 0.3 and wrap(-0.2) = 0.8.
     */
    private static float wrap(float value) {
        return value - (float) Math.floor(value);
    }

    /**
     * Leaves the canvas matrix changed with no save or restore here. SAKURA sways ±7° when
     * connected and spins one full turn per cycle while connecting. EMBER breathes about (50, 78),
     * with x and y at different frequencies and ±5.5% swing while connecting against ±2.2% when
     * connected.
     */
    void transform(Canvas canvas, Phase phase, float p) {
        if (phase == Phase.IDLE) return;
        if (theme == PlayThemes.SAKURA) {
            canvas.rotate(phase == Phase.CONNECTED ? wave(p) * 7f : p * 360f, 50f, 50f);
        }
        if (theme == PlayThemes.EMBER) {
            float range = phase == Phase.CONNECTED ? 0.022f : 0.055f;
            canvas.scale(1f + wave(p * 2f) * range, 1f + wave(p * 3f) * range, 50f, 78f);
        }
    }

    /**
     * Alpha is scaled from the phase base, so connecting at alpha 128 gives 195*128/255 = 97.
     * save, clip and restore keep the rotations made inside orbit, blossom and compass from
     * reaching later drawing. Themes not in the switch draw nothing.
     */
    void draw(Canvas canvas, Path clip, Phase phase, float p, int alpha) {
        if (phase == Phase.IDLE) return;
        boolean connected = phase == Phase.CONNECTED;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(style.light ? 0xffeffaff : style.surface);
        paint.setAlpha((connected ? 130 : 195) * alpha / 255);
        paint.setStrokeWidth(1.8f);
        canvas.save();
        canvas.clipPath(clip);
        switch (theme) {
            case PlayThemes.CYBER: scanner(canvas, p); break;
            case PlayThemes.OBSIDIAN: orbit(canvas, p); break;
            case PlayThemes.AURORA: water(canvas, p, connected); break;
            case PlayThemes.EMBER: flame(canvas, p, alpha); break;
            case PlayThemes.ICE: facets(canvas, p); break;
            case PlayThemes.SAKURA: blossom(canvas); break;
            case PlayThemes.DUNE: sand(canvas, p, connected); break;
            case PlayThemes.BLUEPRINT: compass(canvas, p); break;
        }
        canvas.restore();
    }

    /**
     * The line sweeps between y = 17 and 83, with a faint band above it and ticks at x = 23, 32 …
     * 77.
     */
    private void scanner(Canvas canvas, float p) {
        float y = 50f - wave(p) * 33f;
        canvas.drawLine(11f, y, 89f, y, paint);
        int a = paint.getAlpha();
        paint.setAlpha(a / 3);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(11f, y - 6f, 89f, y, paint);
        for (int x = 23; x <= 79; x += 9) canvas.drawLine(x, y, x, y + 3f, paint);
        // setColor replaces alpha as well, so the saved alpha is reapplied afterwards.
        paint.setColor(0xfff0ffd2);
        paint.setAlpha(a);
        canvas.drawLine(11f, y - 1.7f, 89f, y - 1.7f, paint);
    }

    /**
     * The satellite uses sin(p + 0.25), a cosine, for x, so it traces an ellipse with radii 37 by
     * 26, the same half-sizes as the drawn oval.
     */
    private void orbit(Canvas canvas, float p) {
        canvas.rotate(-24f, 50f, 50f);
        canvas.drawOval(13f, 24f, 87f, 76f, paint);
        canvas.drawArc(13f, 24f, 87f, 76f, 360f * p - 36f, 36f, false, paint);
        float x = 50f + wave(p + 0.25f) * 37f;
        float y = 50f + wave(p) * 26f;
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, 4.8f, paint);
        int a = paint.getAlpha();
        paint.setColor(0xfff6efff);
        paint.setAlpha(a);
        canvas.drawCircle(x, y, 3.2f, paint);
    }

    /**
     * Drops are spaced 0.382 of a cycle apart; each falls from y = 15 to 77 while the ripple arc
     * widens from radius 8 to 23.
     */
    private void water(Canvas canvas, float p, boolean connected) {
        int drops = connected ? 2 : 5;
        paint.setStyle(Paint.Style.FILL);
        int a = paint.getAlpha();
        paint.setColor(0xff176987);
        paint.setAlpha(a);
        for (int i = 0; i < drops; i++) {
            float t = wrap(p + i * 0.382f);
            // x values run 24, 53, 29, 58, 34 for i = 0..4.
            float x = 24 + (i * 29) % 53;
            // Drops accelerate as they fall
            float y = 15f + 62f * t * t;
            detail.rewind();
            detail.moveTo(x, y - 6f);
            detail.cubicTo(x - 1f, y - 3f, x - 4f, y - 1f, x - 3f, y + 1f);
            detail.cubicTo(x - 2f, y + 5f, x + 4f, y + 4f, x + 3f, y);
            detail.quadTo(x + 2f, y - 2f, x, y - 6f);
            canvas.drawPath(detail, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        float radius = 8f + p * 15f;
        canvas.drawArc(50f - radius, 77f - p * 3f, 50f + radius, 80f + p * 4f, 0f, 180f, false, paint);
    }

    /**
     * Uses the raw alpha rather than the phase-reduced value, so the two flame layers are opaque
     * at alpha 255. lick shifts the tips sideways and lift raises them at three times that
     * frequency.
     */
    private void flame(Canvas canvas, float p, int alpha) {
        float lick = wave(p) * 5f;
        float lift = wave(p * 3f) * 5f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffc44c29);
        paint.setAlpha(alpha);
        detail.rewind();
        detail.moveTo(26f, 68f);
        detail.quadTo(21f, 54f, 34f + lick, 40f + lift);
        detail.quadTo(33f, 53f, 42f, 52f);
        detail.quadTo(44f, 38f, 57f - lick, 21f + lift);
        detail.quadTo(55f, 39f, 66f, 49f);
        detail.quadTo(72f, 47f, 73f + lick, 38f);
        detail.cubicTo(87f, 61f, 75f, 89f, 50f, 89f);
        detail.quadTo(31f, 88f, 26f, 68f);
        canvas.drawPath(detail, paint);
        paint.setColor(0xffffdc87);
        paint.setAlpha(alpha);
        detail.rewind();
        detail.moveTo(34f, 69f);
        detail.quadTo(36f, 57f, 45f + lick, 50f);
        detail.quadTo(43f, 60f, 48f, 60f);
        detail.quadTo(52f, 51f, 57f + lick, 43f + lift);
        detail.cubicTo(60f, 57f, 73f, 65f, 63f, 77f);
        detail.cubicTo(54f, 88f, 33f, 84f, 34f, 69f);
        canvas.drawPath(detail, paint);
    }

    /**
     * Splits the cycle into six edges and needs p in [0, 1). At p = 0.6, position is 3.6, segment
     * is 3 and t is 0.6, giving the point (28.4, 79).
     */
    private void facets(Canvas canvas, float p) {
        float position = p * 6f;
        int segment = (int) position;
        float t = position - segment;
        float x = ICE_X[segment] + (ICE_X[segment + 1] - ICE_X[segment]) * t;
        float y = ICE_Y[segment] + (ICE_Y[segment + 1] - ICE_Y[segment]) * t;
        // Width 3 stays on the shared paint until the next draw resets it to 1.8.
        paint.setStrokeWidth(3f);
        canvas.drawLine(ICE_X[segment], ICE_Y[segment], x, y, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, 3.3f, paint);
        // A faint triangle fans from the centre to the traced part of the current edge.
        paint.setAlpha(paint.getAlpha() / 3);
        detail.rewind();
        detail.moveTo(50f, 50f);
        detail.lineTo(ICE_X[segment], ICE_Y[segment]);
        detail.lineTo(x, y);
        detail.close();
        canvas.drawPath(detail, paint);
    }

    /**
     * Static: five strokes rotated 72° apart complete 360°. Any motion comes from the SAKURA
     * rotation in transform.
     */
    private void blossom(Canvas canvas) {
        for (int i = 0; i < 5; i++) {
            canvas.drawLine(50f, 27f, 53f, 19f, paint);
            canvas.drawLine(53f, 19f, 57f, 17f, paint);
            canvas.rotate(72f, 50f, 50f);
        }
    }

    /**
     * x moves from 8 to 92 across a grain's cycle, and sin(πt) lifts it by up to 29 in the middle.
     * (i*7) % 20 - 8 spreads the grains vertically between -8 and +11.
     */
    private void sand(Canvas canvas, float p, boolean connected) {
        int grains = connected ? 7 : 15;
        for (int i = 0; i < grains; i++) {
            float t = wrap(p + i * 0.173f);
            float x = 8f + t * 84f;
            float y = 76f - wave(t * 0.5f) * 29f + (i * 7) % 20 - 8f;
            canvas.drawLine(x - 2f, y + 1f, x + 1f, y, paint);
        }
    }

    /**
     * Starts pointing up (-90°), and both arcs trail behind the needle drawn after rotating the
     * canvas.
     */
    private void compass(Canvas canvas, float p) {
        float rotation = 360f * p - 90f;
        canvas.drawArc(20f, 20f, 80f, 80f, rotation - 105f, 105f, false, paint);
        canvas.drawArc(25f, 25f, 75f, 75f, rotation - 55f, 55f, false, paint);
        canvas.rotate(rotation, 50f, 50f);
        canvas.drawLine(68f, 50f, 81f, 50f, paint);
        canvas.drawLine(78f, 47f, 78f, 53f, paint);
    }

    /**
     * Sets all paint state itself and uses no clip or save, so it draws wherever the canvas
     * currently stands.
     */
    void confirmed(Canvas canvas, int alpha) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(style.surface);
        paint.setAlpha(alpha);
        canvas.drawCircle(82f, 80f, 12f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(style.accent);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(1.6f);
        canvas.drawCircle(82f, 80f, 10.5f, paint);
        paint.setStrokeWidth(2.5f);
        canvas.drawLine(77f, 80f, 80.5f, 83.5f, paint);
        canvas.drawLine(80.5f, 83.5f, 87f, 76.5f, paint);
    }
}
