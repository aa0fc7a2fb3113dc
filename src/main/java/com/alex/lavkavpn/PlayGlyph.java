/*
 * Draws one named icon in a 24×24 unit grid, scaled to whatever bounds it is given, after first
 * stroking a decorative frame chosen by the current theme family. style() sets the family and
 * colors and asks for a redraw only when something changed. draw() maps the bounds onto the grid
 * and strokes the frame, then shrinks the canvas around a pivot so the icon sits inside that
 * frame. It then strokes the icon picked by its name. Every stroke and fill goes through one
 * shared Paint that pen() reconfigures, so the drawable's alpha and color filter reach all parts.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Векторные пиктограммы в сетке 24×24 с декоративной рамкой, зависящей от семейства оформления. */
public final class PlayGlyph extends Drawable {
  /**
   * Reused for every element, so cap, style and color carry over between calls; draw therefore
   * sets the cap again at the start of each pass.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * A family value matching no case in the first switch in draw gets no frame and no icon scaling;
   * a glyph name matching no case falls to the default icon.
   */
  private final String glyph; private final int sizePx; private int family;
  /**
   * Default accent and surface colors until style() is called; an alpha of 255 is fully opaque.
   */
  private int accent = 0xffa3f76b, surface = 0xff102119, alpha = 255; private ColorFilter filter;
  public PlayGlyph(Context c, String glyph, int dp) {
    this.glyph = glyph;
    // Sizes below 12 dp are raised to 12 before the density conversion: at density 2.0, 24 dp
    // gives 48 px and 8 dp gives 24 px.
    sizePx = Math.round(Math.max(12, dp) * c.getResources().getDisplayMetrics().density);
    paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
  }
  public void style(int fam, int acc, int surf) {
    // Skipping unchanged values avoids a needless invalidateSelf() and redraw.
    if (family != fam || accent != acc || surface != surf) {
      family = fam; accent = acc; surface = surf; invalidateSelf();
    }
  }
  @Override public int getIntrinsicWidth() { return sizePx; }
  @Override public int getIntrinsicHeight() { return sizePx; }
  /**
   * Alpha is applied after setColor because setColor also replaces the paint's alpha with the
   * color's own alpha channel.
   */
  private void pen(int color, float width, Paint.Style style) { paint.setColor(color); paint.setStrokeWidth(width); paint.setStyle(style); paint.setAlpha(alpha); paint.setColorFilter(filter); }
  private void line(Canvas c, float x1, float y1, float x2, float y2) { c.drawLine(x1, y1, x2, y2, paint); }
  private void circle(Canvas c, float cx, float cy, float r) { c.drawCircle(cx, cy, r, paint); }
  /**
   * Takes flat x,y pairs and needs an even count of at least two values. The line stays open, so a
   * closed shape must repeat its first point, as the ICE frame and "spark" do.
   */
  private void path(Canvas c, float... p) { Path out = new Path(); out.moveTo(p[0], p[1]); for (int i = 2; i < p.length; i += 2) out.lineTo(p[i], p[i+1]); c.drawPath(out, paint); }
  @Override public void draw(Canvas canvas) {
    // Scaling by width/24 and height/24 lets all later coordinates use grid units: 48×48 bounds
    // give a factor of 2. The save here is paired with the restore at the end of draw.
    Rect b = getBounds(); if (b.width() <= 0 || b.height() <= 0) return; canvas.save(); canvas.translate(b.left, b.top); canvas.scale(b.width() / 24f, b.height() / 24f);
    paint.setStrokeCap(Paint.Cap.ROUND); pen(accent, 1.25f, Paint.Style.STROKE);
    // Each frame case ends by scaling around a pivot, and that scale stays in force for the icon
    // switch. For example, 0.71 around (12,12) moves grid x=2 to 12−10×0.71≈4.9, which pulls the
    // icon inside the frame.
    switch (family) { case PlayThemes.OBSIDIAN: canvas.drawArc(1, 1, 23, 23, -72, 164, false, paint); circle(canvas, 6, 3, 1); canvas.scale(.71f, .71f, 12, 12); break;
      case PlayThemes.AURORA: Path radar = new Path(); radar.moveTo(1, 17); radar.cubicTo(7, 11, 14, 25, 23, 16); canvas.drawPath(radar, paint); canvas.translate(0, -2); canvas.scale(.73f, .73f, 12, 12); break;
      case PlayThemes.EMBER: path(canvas, 2, 15, 2, 20, 9, 22); path(canvas, 15, 2, 22, 4, 22, 9); canvas.scale(.80f, .80f, 12, 12); break;
      case PlayThemes.ICE: path(canvas, 12, 1, 22, 6.5f, 22, 17.5f, 12, 23, 2, 17.5f, 2, 6.5f, 12, 1); canvas.scale(.67f, .67f, 12, 12); break;
      case PlayThemes.SAKURA: Path flame = new Path(); flame.moveTo(2, 13); flame.quadTo(1, 21, 11, 22); flame.moveTo(4, 18); flame.quadTo(0, 17, 1.5f, 12); flame.quadTo(5.5f, 14, 4, 18); flame.moveTo(7, 21); flame.quadTo(6, 16, 9, 15); flame.quadTo(11, 19, 7, 21); canvas.drawPath(flame, paint); canvas.scale(.76f, .76f, 13, 9); break;
      case PlayThemes.DUNE: Path wave = new Path(); wave.moveTo(1, 18); wave.cubicTo(9, 10, 14, 24, 23, 16); wave.moveTo(3, 21); wave.cubicTo(10, 15, 15, 25, 22, 20); canvas.drawPath(wave, paint); canvas.translate(0, -2); canvas.scale(.72f, .72f, 12, 11); break;
      case PlayThemes.BLUEPRINT: path(canvas, 1.5f, 2, 1.5f, 21.5f, 22.5f, 21.5f); for (int x = 5; x < 22; x += 4) line(canvas, x, 21.5f, x, 19.5f); path(canvas, 17, 2.5f, 22, 2.5f, 22, 7.5f); canvas.scale(.74f, .74f, 14, 10); break; }
    // Icon strokes are heavier than the 1.25-unit frame, and only EMBER gets square line ends.
    paint.setStrokeCap(family == PlayThemes.EMBER ? Paint.Cap.SQUARE : Paint.Cap.ROUND); pen(accent, 1.85f, Paint.Style.STROKE);
    switch (glyph) {
      case "spark": path(canvas, 12,2,14.2f,9.6f,22,12,14.2f,14.4f,12,22,9.6f,14.4f,2,12,9.6f,9.6f,12,2); break;
      case "globe": circle(canvas, 12, 12, 9); canvas.drawOval(new RectF(8.4f, 3, 15.6f, 21), paint); line(canvas, 3.5f, 12, 20.5f, 12); line(canvas, 5, 8, 19, 8); line(canvas, 5, 16, 19, 16); break;
      // The outline is stroked first, then the pen switches to fill for the four paint dots.
      case "palette": Path p = new Path(); p.moveTo(12,2.6f); p.cubicTo(6.2f,2.6f,2.6f,6.8f,2.6f,12); p.cubicTo(2.6f,17.7f,6.8f,21.4f,11.5f,21.4f); p.cubicTo(13.8f,21.4f,14.9f,19.7f,14.1f,17.8f); p.cubicTo(13.7f,16.5f,14.5f,15.1f,16.3f,15.1f); p.cubicTo(19.3f,15.1f,21.4f,12.8f,21.4f,10.3f); p.cubicTo(21.4f,5.9f,17.7f,2.6f,12,2.6f); p.close(); canvas.drawPath(p, paint); pen(accent, 1.4f, Paint.Style.FILL); circle(canvas, 7.5f, 9.3f, 1.25f); circle(canvas, 11.9f, 6.4f, 1.25f); circle(canvas, 17, 9.2f, 1.25f); circle(canvas, 7.7f, 15.3f, 1.25f); break;
      // Both names draw the same shield outline with a tick inside.
      case "account": case "shield": Path sh = new Path(); sh.moveTo(12,2.4f); sh.lineTo(20,5.9f); sh.lineTo(19,13); sh.cubicTo(18,18,15.1f,20.3f,12,22); sh.cubicTo(8.9f,20.3f,6,18,5,13); sh.lineTo(4,5.9f); sh.close(); canvas.drawPath(sh, paint); path(canvas, 8.3f, 11.9f, 10.9f, 14.6f, 16.2f, 9.7f); break;
      case "check": circle(canvas, 10.4f, 10.2f, 6.7f); line(canvas, 15.3f, 15.2f, 21, 21); path(canvas, 7.4f, 10, 9.6f, 12.2f, 13.7f, 8.1f); break;
      // The arc starts at −49° and sweeps 278°, which leaves a gap at the top where the vertical
      // line passes.
      case "power": pen(accent, 2.15f, Paint.Style.STROKE); line(canvas, 12, 2.7f, 12, 11.5f); canvas.drawArc(new RectF(4,4,20,21), -49, 278, false, paint); break;
      case "back": line(canvas, 20, 12, 4, 12); path(canvas, 10, 6, 4, 12, 10, 18); break; case "reconnect": canvas.drawArc(new RectF(3.4f, 3.5f, 20.5f, 20.5f), 38, 287, false, paint); path(canvas, 17, 4.1f, 20.6f, 7.2f, 21.4f, 2.4f); break; case "chevron": path(canvas, 9, 5.5f, 15, 12, 9, 18.5f); break; case "country": Path c2 = new Path(); c2.moveTo(12, 21); c2.cubicTo(9, 17.5f, 5, 13, 5, 9); c2.cubicTo(5, 5.2f, 8, 3, 12, 3); c2.cubicTo(16, 3, 19, 5.2f, 19, 9); c2.cubicTo(19, 13, 15, 17.5f, 12, 21); canvas.drawPath(c2, paint); circle(canvas, 12, 9, 2.5f); break;
      // Four rounded squares with a side of 7 and a pitch of 10.3; for k=1 a square spans x 13.5
      // to 20.5.
      case "apps": for (int r = 0; r < 2; r++) for (int k = 0; k < 2; k++) canvas.drawRoundRect(k*10.3f + 3.2f, r*10.3f + 3.2f, k*10.3f + 10.2f, r*10.3f + 10.2f, 1.8f, 1.8f, paint); break;
      // Mid-case pen changes only affect the rest of this pass, because the next draw resets the
      // pen before the frame.
      case "route": line(canvas, 5, 6, 5, 18); line(canvas, 5, 18, 19, 18); pen(accent, 1.8f, Paint.Style.FILL); circle(canvas, 5, 6, 2.6f); circle(canvas, 19, 18, 2.6f); pen(accent, 1.7f, Paint.Style.STROKE); path(canvas, 13, 11, 17, 7, 21, 11); break;
      case "updates": line(canvas, 12, 3, 12, 15); path(canvas, 8, 11, 12, 15, 16, 11); line(canvas, 5, 18, 5, 21); line(canvas, 5, 21, 19, 21); line(canvas, 19, 21, 19, 18); break;
      case "trash": path(canvas, 6,7,7,21,17,21,18,7); line(canvas, 3, 6, 21, 6); line(canvas, 9, 3, 15, 3); break;
      case "copy": canvas.drawRoundRect(7, 7, 20, 21, 2, 2, paint); path(canvas, 4, 16, 4, 3, 16, 3); break;
      // "eye_off" is the same eye with a diagonal stroke added across it.
      case "eye": case "eye_off": Path e = new Path(); e.moveTo(2,12); e.quadTo(12,-1,22,12); e.quadTo(12,25,2,12); canvas.drawPath(e, paint); circle(canvas, 12, 12, 2.7f); if (glyph.equals("eye_off")) line(canvas, 3, 3, 21, 21); break;
      case "stop": canvas.drawRoundRect(5, 5, 19, 19, 2, 2, paint); break;
      // Surface-colored filled discs are drawn over the lines before the accent rings, so the
      // lines appear broken under each knob. Reversing this order would show the lines through the
      // rings.
      case "settings": line(canvas, 4, 6, 20, 6); line(canvas, 4, 12, 20, 12); line(canvas, 4, 18, 20, 18); pen(surface, 3.1f, Paint.Style.FILL); circle(canvas, 9, 6, 3); circle(canvas, 16, 12, 3); circle(canvas, 8, 18, 3); pen(accent, 1.8f, Paint.Style.STROKE); circle(canvas, 9, 6, 2.65f); circle(canvas, 16, 12, 2.65f); circle(canvas, 8, 18, 2.65f); break;
      case "logs": canvas.drawRoundRect(new RectF(5,3,19,21), 2.4f, 2.4f, paint); line(canvas, 8, 8, 16, 8); line(canvas, 8, 12, 16, 12); line(canvas, 8, 16, 14, 16); break;
      case "help": circle(canvas, 12, 12, 9); canvas.drawArc(new RectF(8,5.2f,16,13.2f), 195, 250, false, paint); line(canvas, 12, 13, 12, 15.3f); pen(accent, 1.5f, Paint.Style.FILL); circle(canvas, 12, 18, 1.1f); break;
      case "mode": line(canvas, 5, 7, 5, 17); line(canvas, 5, 17, 18, 17); path(canvas, 14, 13, 18, 17, 14, 21); pen(accent, 1.6f, Paint.Style.FILL); circle(canvas, 5, 7, 2.4f); circle(canvas, 18, 6, 2.4f); pen(accent, 1.8f, Paint.Style.STROKE); line(canvas, 7.5f, 7, 15, 7); break;
      case "location": circle(canvas, 12, 12, 7.6f); circle(canvas, 12, 12, 2.5f); line(canvas, 12, 1.8f, 12, 5); line(canvas, 12, 19, 12, 22.2f); line(canvas, 1.8f, 12, 5, 12); line(canvas, 19, 12, 22.2f, 12); break;
      // Fallback for any unmatched name: a circle with a vertical bar and a dot below it.
      default: circle(canvas, 12, 12, 8); line(canvas, 12, 8, 12, 15); circle(canvas, 12, 18, 1); }
    // Undoes the translate and all scaling, so the caller's canvas is left as it was received.
    canvas.restore();
  }
  /**
   * Stored only; pen() applies it to the paint on the next draw.
   */
  @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
  @Override public void setColorFilter(ColorFilter value) { filter = value; invalidateSelf(); }
  /**
   * Reports translucent for every alpha, since the icons leave most of their bounds unpainted.
   */
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
