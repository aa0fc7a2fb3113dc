/*
 * Provides the app's shared colour palette, integer icon codes and the drawables built from them.
 * surface() makes the rounded, optionally bordered shape that panel(), button() and primary()
 * reuse, the last two wrapping it in a ripple. Backdrop paints a full-screen gradient with a faint
 * grid. Icon turns one of the integer codes into vector strokes drawn on a 24-unit grid, scaled to
 * whatever bounds it is given.
 */
package com.alex.lavkavpn;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

/** Palette, backgrounds and vector icons. */
final class CyberArt {
    /**
     * Palette colours as ARGB ints, all fully opaque, shared by the drawables here and by the view
     * helpers.
     */
    static final int BG = 0xFF090E0B;
    static final int CARD = 0xFF121B15;
    static final int RAISED = 0xFF19251D;
    static final int LINE = 0xFF2B3B2E;
    static final int TEXT = 0xFFEDF5EB;
    static final int MUTED = 0xFF9AAC9D;
    static final int CYAN = 0xFFA3F76B;
    static final int AMBER = 0xFFFFCE78;
    static final int RED = 0xFFFF8991;
    static final int PINK = 0xFF72D7C4;

    /**
     * Icon codes passed to Icon as its kind and matched in Icon.draw; any value outside these
     * falls through to a plain circle.
     */
    static final int POWER = 0;
    static final int SHIELD = 1;
    static final int ROUTE = 2;
    static final int FILTER = 3;
    static final int APPS = 4;
    static final int LOCATION = 5;
    static final int DOWNLOAD = 6;
    static final int REFRESH = 7;
    static final int SCAN = 8;
    static final int TERMINAL = 9;
    static final int BACK = 10;
    static final int EYE = 11;
    static final int EYE_OFF = 12;
    static final int CHEVRON = 13;
    static final int CHECK = 14;
    static final int SETTINGS = 15;
    static final int INFO = 16;
    static final int STOP = 17;
    static final int COPY = 18;
    static final int TRASH = 19;
    static final int NETWORK = 20;
    static final int GLOBE = 21;

    /**
     * The corner radius is given in dp and converted with density. A stroke colour of 0 means no
     * border. Otherwise the border is max(1, round(density)) pixels wide, so density 0.75 still
     * gives 1px and 2.625 gives 3px.
     */
    static Drawable surface(float density, int fill, int stroke, float cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(cornerDp * density);
        if (stroke != 0) drawable.setStroke(Math.max(1, Math.round(density)), stroke);
        return drawable;
    }

    static Drawable panel(float density, int stroke) {
        return surface(density, CARD, stroke, 16f);
    }

    static Drawable button(float density, int stroke) {
        // The ripple uses CYAN's RGB at alpha 0x24 over a CARD surface with 12dp corners. A null
        // mask lets the ripple take its shape from the content drawable.
        return new RippleDrawable(ColorStateList.valueOf(0x24A3F76B),
                surface(density, CARD, stroke, 12f), null);
    }

    static Drawable primary(float density, int fill) {
        // Used for filled call-to-action buttons. The ripple tint is BG's RGB at low alpha, so the
        // press shows as a darkening of the fill.
        return new RippleDrawable(ColorStateList.valueOf(0x28090E0B),
                surface(density, fill, 0, 12f), null);
    }

    /**
     * Screen background: solid BG, a vertical gradient over the top 360dp, and a faint grid
     * limited to the top 220dp. It reports itself as opaque.
     */
    static final class Backdrop extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float density;

        Backdrop(float density) { this.density = density; }

        @Override public void draw(Canvas canvas) {
            Rect r = getBounds();
            canvas.drawColor(BG);
            // The gradient fades from a lighter tint at the top to BG over 360dp. CLAMP keeps
            // everything below that plain BG.
            paint.setShader(new LinearGradient(0, r.top, 0, r.top + density * 360,
                    0xFF142318, BG, Shader.TileMode.CLAMP));
            canvas.drawRect(r, paint);
            // The shader must be cleared before the grid is drawn, or the lines would take the
            // gradient instead of the grid colour.
            paint.setShader(null);
            paint.setColor(0x0AA3F76B);
            paint.setStrokeWidth(density * 0.65f);
            // Grid pitch is 28dp. At density 2 that is 56px, with lines drawn down to at most
            // 440px below the top, or to the bottom edge if that comes first.
            float step = density * 28f;
            for (float x = r.left; x < r.right; x += step)
                canvas.drawLine(x, r.top, x, Math.min(r.bottom, r.top + density * 220f), paint);
            for (float y = r.top; y < Math.min(r.bottom, r.top + density * 220f); y += step)
                canvas.drawLine(r.left, y, r.right, y, paint);
        }
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * Draws the icon selected by kind as round-capped strokes. Colour and alpha are kept in fields
     * and can change after construction; each change triggers a redraw.
     */
    static final class Icon extends Drawable {
        private final int kind;
        private final int size;
        private int color;
        private int alpha = 255;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(int kind, int color, int sizePx) {
            this.kind = kind;
            this.color = color;
            this.size = sizePx;
        }

        /**
         * Does nothing when the colour is unchanged, which avoids a needless redraw.
         */
        void color(int value) {
            if (color == value) return;
            color = value;
            invalidateSelf();
        }

        /**
         * Takes flat x,y pairs in grid units and joins them into an open polyline, so it needs an
         * even count of at least two values.
         */
        private void line(Canvas canvas, float... points) {
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
            canvas.drawPath(path, paint);
        }

        /**
         * Shared outline for the SHIELD and FILTER kinds: straight top and sides closed by two
         * curves into a point at (12,21).
         */
        private void shield(Canvas canvas) {
            Path path = new Path();
            path.moveTo(12, 3);
            path.lineTo(20, 6);
            path.lineTo(19, 13);
            path.cubicTo(18, 17, 15, 20, 12, 21);
            path.cubicTo(9, 20, 6, 17, 5, 13);
            path.lineTo(4, 6);
            path.close();
            canvas.drawPath(path, paint);
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            // Uses the largest centred square that fits the bounds. For bounds of 48x30 the extent
            // is 30, the shift is 9px right and 0 down, and the scale is 1.25.
            float extent = Math.min(b.width(), b.height());
            // The saved state is restored at the end, so the translate and scale do not leak into
            // the caller's canvas.
            int checkpoint = canvas.save();
            canvas.translate(b.left + (b.width() - extent) / 2f,
                    b.top + (b.height() - extent) / 2f);
            // Icons are drawn on a centered 24x24 grid.
            float scale = extent / 24f;
            canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke width is in grid units and is scaled with the canvas, so it stays
            // proportional to the icon size.
            paint.setStrokeWidth(1.75f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
            // Applied after setColor, which replaces the colour's own alpha with the value stored
            // by setAlpha.
            paint.setAlpha(alpha);
            switch (kind) {
                case POWER -> {
                    canvas.drawArc(4, 4, 20, 20, -48, 276, false, paint);
                    line(canvas, 12, 2, 12, 11);
                }
                case SHIELD -> { shield(canvas); line(canvas, 8.5f, 12, 11, 14.5f, 16, 9.5f); }
                case ROUTE -> {
                    canvas.drawCircle(5, 5, 2, paint); canvas.drawCircle(19, 19, 2, paint);
                    line(canvas, 5, 7, 5, 15, 19, 15, 19, 17);
                    line(canvas, 9, 5, 19, 5, 19, 10);
                    line(canvas, 16, 8, 19, 11, 22, 8);
                }
                case FILTER -> { shield(canvas); line(canvas, 8, 9, 16, 9); line(canvas, 9.5f, 12, 14.5f, 12); line(canvas, 11, 15, 13, 15); }
                case APPS -> {
                    // The coordinates take only the values 3 and 14, giving a 2x2 grid of 7-unit
                    // rounded squares.
                    for (int x = 3; x <= 14; x += 11) {
                        for (int y = 3; y <= 14; y += 11) {
                            canvas.drawRoundRect(x, y, x + 7, y + 7, 1.5f, 1.5f, paint);
                        }
                    }
                }
                case LOCATION -> {
                    Path pin = new Path();
                    pin.moveTo(12, 22); pin.cubicTo(10, 19, 5, 14, 5, 9);
                    pin.cubicTo(5, 0, 19, 0, 19, 9); pin.cubicTo(19, 14, 14, 19, 12, 22);
                    canvas.drawPath(pin, paint); canvas.drawCircle(12, 9, 2.5f, paint);
                }
                case DOWNLOAD -> { line(canvas, 12, 3, 12, 15); line(canvas, 7, 10, 12, 15, 17, 10);
                    line(canvas, 4, 16, 4, 21, 20, 21, 20, 16); }
                case REFRESH -> { canvas.drawArc(4, 4, 20, 20, -30, 260, false, paint);
                    line(canvas, 20, 3, 20, 9, 14, 9); }
                case SCAN -> { line(canvas, 3, 8, 3, 3, 8, 3); line(canvas, 16, 3, 21, 3, 21, 8);
                    line(canvas, 21, 16, 21, 21, 16, 21); line(canvas, 8, 21, 3, 21, 3, 16);
                    line(canvas, 5, 12, 8, 12, 10, 8, 14, 16, 16, 12, 19, 12); }
                case TERMINAL -> { canvas.drawRoundRect(2.5f, 4f, 21.5f, 20f, 3f, 3f, paint);
                    line(canvas, 7, 8, 10, 11, 7, 14); line(canvas, 13, 15, 17, 15); }
                case BACK -> { line(canvas, 10, 5, 3, 12, 10, 19); line(canvas, 3, 12, 21, 12); }
                // Both kinds share the eye outline and pupil; only EYE_OFF adds the diagonal
                // strike.
                case EYE, EYE_OFF -> {
                    Path eye = new Path(); eye.moveTo(2,12); eye.cubicTo(7,3,17,3,22,12);
                    eye.cubicTo(17,21,7,21,2,12); canvas.drawPath(eye, paint);
                    canvas.drawCircle(12,12,3,paint); if (kind == EYE_OFF) line(canvas,3,3,21,21);
                }
                case CHEVRON -> line(canvas, 9, 5, 16, 12, 9, 19);
                case CHECK -> line(canvas, 4, 12, 9, 17, 20, 6);
                case SETTINGS -> {
                    canvas.drawCircle(12,12,4,paint);
                    // Eight spokes, 45° apart, each running from radius 8 to radius 10 around the
                    // centre, outside the inner circle of radius 4.
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4;
                        line(canvas, (float) Math.cos(a) * 8f + 12f, (float) Math.sin(a) * 8f + 12f,
                                (float) Math.cos(a) * 10f + 12f, (float) Math.sin(a) * 10f + 12f);
                    }
                    canvas.drawCircle(12,12,8,paint);
                }
                case INFO -> { canvas.drawCircle(12,12,9,paint); line(canvas,12,11,12,17); canvas.drawPoint(12,7,paint); }
                case STOP -> canvas.drawRoundRect(5,5,19,19,2,2,paint);
                case COPY -> { canvas.drawRoundRect(8,8,21,21,2,2,paint); line(canvas,4,16,3,16,3,3,16,3,16,4); }
                case TRASH -> { line(canvas,3,6,21,6); line(canvas,9,6,9,3,15,3,15,6); line(canvas,5,6,6,21,18,21,19,6); line(canvas,10,10,10,17); line(canvas,14,10,14,17); }
                case NETWORK -> { canvas.drawCircle(12,5,2,paint); canvas.drawCircle(5,19,2,paint); canvas.drawCircle(19,19,2,paint); line(canvas,12,7,12,12,5,12,5,17); line(canvas,12,12,19,12,19,17); }
                case GLOBE -> { canvas.drawCircle(12,12,9,paint); canvas.drawOval(8,3,16,21,paint); line(canvas,3,12,21,12); }
                default -> canvas.drawCircle(12,12,8,paint);
            }
            canvas.restoreToCount(checkpoint);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        /**
         * The value is stored rather than set on the paint here, because draw reapplies it after
         * setColor on every frame.
         */
        @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        public int designKind() {
            return kind;
        }
    }
}
