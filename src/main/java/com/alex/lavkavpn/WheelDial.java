/*
 * Draws a circular dial split into equal wedges, one per label, with a center hub and a fixed
 * pointer at the top, and turns it so a chosen wedge sits under the pointer. The offset field
 * holds the wheel's rotation in degrees: pointTo and its animator write it, and onDraw reads it on
 * every frame. Labels must be set before pointTo, because indexes outside the current labels are
 * ignored.
 */
package com.alex.lavkavpn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

// Rotating sector wheel with a label per sector; the last sector gets its own color.
final class WheelDial extends View {
    private static final int[] COLORS = new int[] {
        0xFF255644, 0xFF224A4B, 0xFF35495B, 0xFF36485A
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path pointer = new Path();
    /**
     * Kept by reference, so later changes to the caller's array show up on the next draw.
     */
    private String[] labels = new String[0];
    private float offset;
    private ValueAnimator motion;

    WheelDial(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    void setLabels(String[] values) {
        labels = values;
        invalidate();
    }

    void pointTo(int index, boolean animate) {
        // Also rejects every index while labels are empty, which keeps the division below away
        // from zero.
        if (index < 0 || index >= labels.length) return;
        // Stops a running spin so two update listeners never fight over offset.
        if (motion != null) motion.cancel();
        // Wedge i is drawn at -90 + offset + i*step and the pointer sits at -90, so offset must be
        // -i*step modulo 360; with 4 labels and index 1 that is 270, and index 0 gives 0.
        float target = (360f - index * 360f / labels.length) % 360f;
        if (animate && ValueAnimator.areAnimatorsEnabled()) {
            // Spin two full turns before settling on the target sector.
            float start = offset % 360f;
            // Adds the forward distance in [0, 360) to two full turns; for start 350 and target
            // 270 the distance is 280 and end is 1350, which equals 270 modulo 360.
            float end = start + 720f + (target - start + 360f) % 360f;
            motion = ValueAnimator.ofFloat(start, end);
            motion.setDuration(1050L);
            motion.setInterpolator(new DecelerateInterpolator());
            motion.addUpdateListener(animation -> {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
            });
            motion.start();
        } else {
            offset = target;
            invalidate();
        }
    }

    @Override protected void onDetachedFromWindow() {
        // Cancelling here stops the animator from invalidating a view that is no longer attached.
        if (motion != null) motion.cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        // Nothing is drawn for empty labels, and this also avoids a zero divisor for step.
        if (labels.length == 0) return;
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        // The 0.89 factor leaves room for the pointer, whose base sits 0.05 radius above the
        // wheel's edge.
        float radius = Math.min(x, y) * 0.89f;
        float step = 360f / labels.length;
        bounds.set(x - radius, y - radius, x + radius, y + radius);
        paint.setTextSize(radius * 0.113f);

        for (int i = 0; i < labels.length; i++) {
            float angle = -90f + offset + i * step;
            paint.setColor(i == labels.length - 1 ? 0xFF815C28 : COLORS[i % COLORS.length]);
            // The wedge is centered on angle and trimmed by 0.55 degrees on each side, leaving a
            // 1.1 degree gap between neighbors.
            canvas.drawArc(bounds, angle - step / 2f + 0.55f, step - 1.1f, true, paint);

            canvas.save();
            // Rotating the canvas lays the wedge's center line along the positive x axis, so the
            // text is placed at 0.68 radius on that axis.
            canvas.rotate(angle, x, y);
            float tx = x + radius * 0.68f;
            float normalized = (angle % 360f + 360f) % 360f;
            // Wedges on the left half would show upside-down text, so it is turned 180 degrees
            // about its own center; angle -90 normalizes to 270 and is not flipped.
            if (normalized > 90f && normalized < 270f) canvas.rotate(180f, tx, y);
            paint.setColor(0xFFFFFFFF);
            // Ascent is negative, so this offset moves the baseline to center the text vertically
            // on the wedge's center line.
            canvas.drawText(labels[i], tx, y - (paint.ascent() + paint.descent()) / 2f, paint);
            canvas.restore();
        }

        // Center hub; the pointer at the top edge shares the inner accent color.
        paint.setColor(0xFF16352D);
        canvas.drawCircle(x, y, radius * 0.200f, paint);
        paint.setColor(0xFFA8EDAC);
        // The accent color is left set on purpose, so the pointer drawn below uses it too.
        canvas.drawCircle(x, y, radius * 0.068f, paint);

        float top = y - radius;
        pointer.reset();
        pointer.moveTo(x - radius * 0.075f, top - radius * 0.050f);
        pointer.lineTo(x + radius * 0.075f, top - radius * 0.050f);
        // The triangle points down, with its tip 0.11 radius inside the wheel's edge.
        pointer.lineTo(x, top + radius * 0.110f);
        pointer.close();
        canvas.drawPath(pointer, paint);
    }
}
