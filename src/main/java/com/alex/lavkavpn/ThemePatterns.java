/*
 * Draws three animated background patterns onto an Android Canvas: drifting petal shapes, layered
 * wave ridges, and a grid with rotating dial hands. Each method scales the canvas into a virtual
 * space 360 units wide and restores it at the end. The phase argument acts as an animation clock,
 * so repeated redraws with a growing phase move the shapes. The caller's Paint, and the Path where
 * one is passed, are overwritten on every call.
 */
package com.alex.lavkavpn;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

final class ThemePatterns {
    private ThemePatterns() {}

    /**
     * Sets every paint property the patterns depend on. Alpha is applied after the color because
     * setColor also replaces alpha with the color's own top byte.
     */
    private static void ink(Paint paint, int color, int alpha, Paint.Style style, float width) {
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setStyle(style);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    static void petals(Canvas canvas, Paint paint, Path path, float width, float height, float phase, int color) {
        canvas.save();
        // A uniform scale keeps the petals undistorted. The visible height in virtual units
        // becomes 360*height/width, so a 1080x1920 view gives 640.
        float unit = width / 360f;
        canvas.scale(unit, unit);
        float virtualHeight = 360f * height / width;
        path.rewind();
        path.moveTo(0f, 6f);
        path.cubicTo(-7f, 2f, -7f, -4f, -2f, -6f);
        path.lineTo(0f, -3.8f);
        path.lineTo(2.6f, -6.4f);
        path.cubicTo(7f, -3f, 5f, 3f, 0f, 6f);
        path.close();
        for (int i = 0; i < 27; i++) {
            float range = virtualHeight + 18f;
            // Gives a fixed pseudo-random spread: (i*43+7)%101 picks one of 101 slots across
            // range, so i=2 lands in slot 93, near the bottom. Range adds 18 units so a petal
            // leaves the screen completely before it wraps.
            float y = (i * 43 + 7) % 101 * range / 101f;
            int speed = i % 4;
            float x = (i * 79 + 11) % 360 + (float) Math.sin(phase * 0.35f + i) * 11f;
            float scale = 0.42f + speed * 0.2f;
            canvas.save();
            // Fall speed rises with speed, from 5 to 8 units per phase unit. The modulo wraps y
            // back into range, and the -9 shift starts each petal above the top edge.
            canvas.translate(x, (y + phase * (5 + speed)) % range - 9f);
            canvas.rotate(i * 47 + (i % 2 == 0 ? phase * 11 : -phase * 8));
            canvas.scale(scale, scale);
            ink(paint, color, 41 + speed * 15, Paint.Style.FILL, 1f);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
        canvas.restore();
    }

    static void dunes(Canvas canvas, Paint paint, Path path, float width, float height, float phase, int color) {
        canvas.save();
        // Unlike the other two patterns, this scales x and y separately into a 360x640 space, so
        // the ridges stretch with the view's aspect ratio.
        canvas.scale(width / 360f, height / 640f);
        for (int band = 0; band < 4; band++) {
            float drift = (float) Math.sin(phase * 0.26f + band * 0.85f) * 16f;
            for (int ridge = 0; ridge < 6; ridge++) {
                // Four bands sit 171 units apart, and each holds six ridges whose spacing widens
                // with the band. Band 2, for example, starts at 371 with ridges 7 units apart.
                float base = 29 + band * 171 + ridge * (5 + band);
                path.rewind();
                path.moveTo(-18f, base + 31f);
                path.cubicTo(drift + 59f, base + 62f, drift + 129f, base - 58f, 215f, base - 19f);
                path.cubicTo(drift + 282f, base + 12f, 319f, base + 47f, 378f, base + 15f);
                // The first ridge in each band is drawn thicker and more opaque than its five
                // echoes.
                ink(paint, color, ridge == 0 ? 67 : 29, Paint.Style.STROKE, ridge == 0 ? 1.4f : 0.8f);
                canvas.drawPath(path, paint);
            }
        }
        canvas.restore();
    }

    static void drafting(Canvas canvas, Paint paint, float width, float height, float phase, int color) {
        canvas.save();
        float unit = width / 360f;
        canvas.scale(unit, unit);
        float virtualHeight = 360f * height / width;
        ink(paint, color, 22, Paint.Style.STROKE, 0.65f);
        for (int x = 10; x < 360; x += 22) canvas.drawLine(x, 0f, x, virtualHeight, paint);
        // Grid lines are spaced 22 units apart and inset from the edges. The loop bound uses
        // virtualHeight, so the grid fills the full view height.
        for (int y = 12; y < virtualHeight; y += 22) canvas.drawLine(0f, y, 360f, y, paint);
        for (int i = 0; i < 3; i++) {
            // Dials 0 and 2 sit near the right edge and dial 1 near the left, at 16%, 50% and 84%
            // of the height.
            float centerX = i == 1 ? 32f : 294f;
            float centerY = virtualHeight * (0.16f + i * 0.34f);
            float radius = 42 + i * 11;
            float angle = (phase * 8f + i * 95) % 360f;
            ink(paint, color, 53, Paint.Style.STROKE, 0.9f);
            canvas.drawCircle(centerX, centerY, radius, paint);
            canvas.drawLine(centerX - radius - 8f, centerY, centerX + radius + 8f, centerY, paint);
            canvas.drawLine(centerX, centerY - radius - 8f, centerX, centerY + radius + 8f, paint);
            ink(paint, color, 99, Paint.Style.STROKE, 1.5f);
            // The arc covers the 74 degrees ending at the hand's angle, so it trails behind the
            // rotating hand.
            canvas.drawArc(centerX - radius, centerY - radius, centerX + radius, centerY + radius, angle - 74f, 74f, false, paint);
            canvas.save();
            // Rotating about the dial centre lets the hand and its tip dot be drawn along the
            // plain x-axis.
            canvas.rotate(angle, centerX, centerY);
            canvas.drawLine(centerX, centerY, centerX + radius, centerY, paint);
            canvas.drawCircle(centerX + radius, centerY, 2.5f, paint);
            canvas.restore();
        }
        canvas.restore();
    }
}
