/*
 * Manages eight colour themes. The chosen index is stored in private shared preferences and
 * clamped to a valid position on every read. install adds a label row that opens a dialog listing
 * every theme. Choosing a row saves the index, refreshes screens and plays a staggered card
 * animation. A separate motion preference, combined with the system animator scale and power
 * saving, decides whether transitions run. AnimatedSurface paints a theme's gradient background
 * and one motif picked by its kind, and it redraws itself about every 80 ms only while it may
 * move.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

/** Self-contained visual themes with low-power adaptive motion. */
public final class PlayThemes {
    /**
     * Each constant is a position in THEMES and a kind value switched on in AnimatedSurface.draw,
     * so the two must stay in the same order.
     */
    static final int CYBER = 0;
    static final int OBSIDIAN = 1;
    static final int AURORA = 2;
    static final int EMBER = 3;
    static final int ICE = 4;
    static final int SAKURA = 5;
    static final int DUNE = 6;
    static final int BLUEPRINT = 7;
    private static final String PREF = "ppvpn_visuals";
    private static final String KEY = "theme";
    private static final String KEY_MOTION = "motion";

    /**
     * Holds the colour set for one theme plus its display name. ru holds the motif text used when
     * the effective language starts with "ru", and en holds the text used otherwise.
     */
    static final class Style {
        final String name;
        final String ru;
        final String en;
        final int top;
        final int bottom;
        final int glow;
        final int accent;
        final int surface;
        final int stroke;
        final int text;
        final int sub;
        final boolean light;
        Style(String name, String ru, String en, int top, int bottom, int glow, int accent,
              int surface, int stroke, int text, int sub, boolean light) {
            this.name = name; this.ru = ru; this.en = en; this.top = top; this.bottom = bottom;
            this.glow = glow; this.accent = accent; this.surface = surface; this.stroke = stroke;
            this.text = text; this.sub = sub; this.light = light;
        }
    }
    /**
     * Entries follow the constant order CYBER through BLUEPRINT. Adding or reordering entries
     * shifts both the saved indexes and the motif each index draws.
     */
    private static final Style[] THEMES = {
        new Style("Cyber Mint", "сканер", "scanner", -16379378, -15588066, -14954617,
            -6031509, -15520992, -13544381, -1310735, -6046291, false),
        new Style("Obsidian", "орбиты", "orbits", -16251367, -14870975, -7972883,
            -5271553, -15067851, -11517835, -725249, -4607790, false),
        new Style("Aurora", "волны", "waves", -16377815, -16438218, -14903607,
            -10360606, -16175558, -13932940, -1507329, -6898233, false),
        new Style("Ember", "импульс", "pulse", -15003637, -12969710, -1811151,
            -18325, -13493482, -8826308, -3875, -3036525, false),
        new Style("Minimal Ice", "сияние", "shimmer", -1510149, -3482647, -8206871,
            -15770491, -590849, -6505268, -15518908, -12559760, true),
        new Style("Sakura", "падающие лепестки", "falling petals", -14412765, -13032906,
            -5351300, -19247, -13294796, -8955798, -4107, -2376502, false),
        new Style("Dune", "линии барханов", "drifting dunes", -462884, -1188936,
            -2380958, -9157859, -2072, -5467792, -13424362, -10072007, true),
        new Style("Blueprint", "построение дуг", "drafting arcs", -16179652, -15452836,
            -14195558, -6366721, -15651248, -11767152, -1247489, -4797214, false)
    };
    enum Roles { PICKER, ICON_PICKER, STATUS, TRANSPARENT }

    private PlayThemes() { }

    /** Looks up a resource by type and name in the package that owns the app icon. */
    static int resource(Context c, String type, String name) {
        Resources r = c.getResources();
        // The package comes from the app icon's resource, so lookups resolve in the package that
        // owns that icon. getIdentifier returns 0 when no match exists.
        return r.getIdentifier(name, type, r.getResourcePackageName(c.getApplicationInfo().icon));
    }
    private static boolean ru(Activity activity) {
        return AppLanguage.effective(activity).startsWith("ru");
    }
    static int selected(Context context) {
        // The saved value may be out of range, so it is clamped. A stored 9 becomes 7, a stored -2
        // becomes 0, and a missing key gives 0.
        int saved = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY, 0);
        return Math.max(0, Math.min(THEMES.length - 1, saved));
    }
    static Style style(Context context) { return THEMES[selected(context)]; }
    static int count() { return THEMES.length; }
    /**
     * Rounds to the nearest pixel. For example, 12 dp at density 2.75 is 33 px.
     */
    static int dp(Context c, float dp) { return Math.round(dp * c.getResources().getDisplayMetrics().density); }
    static GradientDrawable panel(Activity a, int fill, int stroke, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(a,radiusDp));
        // The border is always 1 dp wide, whatever the radius.
        d.setStroke(dp(a,1), stroke);
        return d;
    }
    private static String title(Activity a, Style s) {
        return s.name + " · " + (ru(a) ? s.ru : s.en);
    }
    static void label(Activity a, TextView l, Style s) {
        l.setText((ru(a)?"ОФОРМЛЕНИЕ  ·  ":"APPEARANCE  ·  ") + title(a,s));
        PlayGlyph p = new PlayGlyph(a,"palette",20);
        PlayGlyph chev = new PlayGlyph(a,"chevron",17);
        int i = selected(a); p.style(i,s.accent,s.surface); chev.style(i,s.accent,s.surface);
        l.setCompoundDrawablesRelativeWithIntrinsicBounds(p,null,chev,null);
        l.setCompoundDrawablePadding(dp(a,12)); l.setTextColor(s.accent); l.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        l.setTypeface(Typeface.DEFAULT_BOLD); l.setGravity(Gravity.CENTER_VERTICAL);
        // ANDing with 0x4fffffff keeps the accent's RGB and limits its alpha bits, so an opaque
        // accent ripples at alpha 0x4f over the rounded surface panel.
        l.setPadding(dp(a,14),dp(a,16),dp(a,12),dp(a,16)); l.setBackground(new RippleDrawable(ColorStateList.valueOf(s.accent & 0x4fffffff), panel(a,s.surface,s.stroke,17), null));
        // This reads the tag set in install before label is called. Without the tag, the icon
        // layout is skipped and the text row stays.
        if (l.getTag() == Roles.ICON_PICKER) {
            // The text is cleared and set to size zero, so only the 38 dp palette glyph on top
            // takes space. The tooltip then carries the name that the text would have shown.
            l.setText(null); l.setTextSize(0); l.setIncludeFontPadding(false); l.setMinimumHeight(dp(a,76));
            PlayGlyph front = new PlayGlyph(a,"palette",38); front.style(selected(a),s.accent,s.surface);
            l.setCompoundDrawablesRelativeWithIntrinsicBounds(null,front,null,null);
            l.setCompoundDrawablePadding(0); l.setGravity(Gravity.CENTER); int pad=dp(a,18); l.setPadding(pad,pad,pad,pad);
            l.setBackground(null); l.setTooltipText(ru(a)?"Оформление":"Appearance");
        }
    }

    public static TextView install(final Activity a, final LinearLayout home, ScrollView scroll, boolean decorative) {
        if (a.isFinishing()) return null;
        TextView l = new TextView(a);
        l.setContentDescription(ru(a)?"Выбор оформления VPN":"VPN appearance");
        l.setFocusable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1,-2);
        lp.topMargin = dp(a, 9); lp.bottomMargin = dp(a, 5);
        // Decorative rows are placed at most at position 5. With 8 children the label goes at 5
        // and the checkbox at 6. With 3 children it goes at 3 and the checkbox at 4.
        int index = home.getChildCount(); if (decorative) index = Math.min(index, 5);
        home.addView(l, index, lp);
        if (decorative) {
            CheckBox motion = new CheckBox(a);
            motion.setText(ru(a)?"Движение фона и плавные переходы":"Animated background and transitions");
            motion.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
            motion.setPadding(dp(a,12),dp(a,6),dp(a,12),dp(a,9));
            motion.setChecked(a.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_MOTION, true));
            // Math.min keeps the insert index within the child count that now includes the label.
            home.addView(motion, Math.min(index + 1, home.getChildCount()), new LinearLayout.LayoutParams(-1,-2));
            // The preference is written before refresh, so screens rebuilt by the refresh read the
            // new motion setting.
            motion.setOnCheckedChangeListener((v,c) -> { a.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_MOTION,c).apply(); PlayScreens.refresh(a); });
        }
        l.setOnClickListener(v -> showPicker(a, home));
        // The tag must be set before label runs, because label chooses between the text layout and
        // the icon layout from it.
        l.setTag(decorative ? Roles.PICKER : Roles.ICON_PICKER);
        label(a,l,style(a)); return l;
    }

    private static void showPicker(final Activity a, final LinearLayout home) {
        // now is read once, so the whole dialog is styled in the theme active when it opened, not
        // the one about to be picked.
        if (a.isFinishing()) return; Style now = THEMES[selected(a)]; boolean ru = ru(a);
        LinearLayout box = new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(a,18),dp(a,20),dp(a,18),dp(a,12));
        TextView heading = new TextView(a); heading.setText(ru?"Оформление PPVPN":"PPVPN appearance"); heading.setTextColor(now.text); heading.setTextSize(TypedValue.COMPLEX_UNIT_SP,21); heading.setTypeface(Typeface.DEFAULT_BOLD); heading.setPadding(dp(a,3),0,0,dp(a,3)); box.addView(heading);
        TextView sub = new TextView(a); sub.setText(ru?"Выберите цвет и характер движения":"Choose colour and motion"); sub.setTextColor(now.sub); sub.setTextSize(TypedValue.COMPLEX_UNIT_SP,12); sub.setPadding(dp(a,3),0,0,dp(a,11)); box.addView(sub);

        // A one-element array lets the row click lambdas reach the dialog, which is only created
        // after the loop.
        final AlertDialog[] refs = new AlertDialog[1];
        for (int i=0;i<THEMES.length;i++) {
            Style s=THEMES[i]; boolean current=i==selected(a);
            LinearLayout row=new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            // Only the current row is filled with its own bottom colour and accent border. Other
            // rows use the active theme's surface and stroke, so each row shows which theme is in
            // use.
            row.setPadding(dp(a,11),dp(a,9),dp(a,8),dp(a,9)); row.setBackground(new RippleDrawable(ColorStateList.valueOf(now.accent & 0x44ffffff), panel(a,current?s.bottom:now.surface,current?s.accent:now.stroke,14), null));
            LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2); rp.bottomMargin=dp(a,7); box.addView(row,rp);
            ImageView mark = new ImageView(a); mark.setImageResource(LauncherArt.icon(a, i)); mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams markParams=new LinearLayout.LayoutParams(dp(a,39),dp(a,39));
            markParams.rightMargin=dp(a,12); row.addView(mark,markParams);
            LinearLayout texts=new LinearLayout(a); texts.setOrientation(LinearLayout.VERTICAL);
            row.addView(texts,new LinearLayout.LayoutParams(0,-2,1));
            TextView name=new TextView(a); name.setText(s.name); name.setTextSize(TypedValue.COMPLEX_UNIT_SP,14); name.setTextColor(now.text); name.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL)); texts.addView(name);
            TextView desc=new TextView(a); desc.setText(ru?s.ru:s.en); desc.setTextSize(TypedValue.COMPLEX_UNIT_SP,11); desc.setTextColor(now.sub); texts.addView(desc);
            // The radio button cannot be clicked or focused, so taps and focus go to the row and
            // its single click handler.
            RadioButton radio=new RadioButton(a); radio.setChecked(current); radio.setButtonTintList(ColorStateList.valueOf(now.accent)); radio.setClickable(false); radio.setFocusable(false); row.addView(radio,new LinearLayout.LayoutParams(dp(a,32),dp(a,38)));
            // Inner texts and the radio are hidden from accessibility, so the row's content
            // description from title() is read as one item.
            row.setFocusable(true); row.setSelected(current); texts.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); radio.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.setContentDescription(title(a,s));
            final int selected=i;
            // The dialog is dismissed first. The new index is then saved before
            // PlayScreens.refresh, so refreshed screens read the new theme. The cards animate
            // after the refresh.
            row.setOnClickListener(v -> { if (refs[0]!=null) refs[0].dismiss(); LauncherArt.select(a,selected); a.getSharedPreferences(PREF,Context.MODE_PRIVATE).edit().putInt(KEY,selected).apply(); PlayScreens.refresh(a); animateCards(a, home); });
        }
        ScrollView sc=new ScrollView(a); sc.addView(box);
        AlertDialog d=new AlertDialog.Builder(a).setView(sc).setNegativeButton(ru?"Закрыть":"Close",null).create(); refs[0]=d;
        // Window styling runs on show because the window and button exist only then. The width is
        // the screen width less 28 dp, capped at 460 dp. For example, 1080 px at density 2.625
        // gives min(1006, 1208) = 1006 px.
        d.setOnShowListener(x -> { if (d.getWindow()!=null) { d.getWindow().setBackgroundDrawable(panel(a,now.surface,now.stroke,19)); int width=Math.min(a.getResources().getDisplayMetrics().widthPixels-dp(a,28),dp(a,460)); d.getWindow().setLayout(width,-2); } d.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(now.accent); });
        d.show();
    }

    private static void animateCards(Activity a, LinearLayout home) {
        // Only the first six visible children move, each starting 32 ms after the previous one (0,
        // 32, … 160 ms). Gone or invisible children are skipped and not counted.
        if (!motionAllowed(a)) return; int animated=0;
        for (int i=0;i<home.getChildCount()&&animated<6;i++) {
            // Cancelling a running animation first lets a fast second pick restart from the same
            // 80% alpha and 9 dp offset, instead of stacking animations.
            View c=home.getChildAt(i); if (c.getVisibility()!=View.VISIBLE) continue; c.animate().cancel(); c.setAlpha(0.80f); c.setTranslationY(dp(a,9));
            c.animate().translationY(0).alpha(1).setStartDelay(32L*animated).setDuration(285).start(); animated++;
        }
    }
    /**
     * Motion needs all three conditions: the saved motion preference is on, the global animator
     * duration scale is above zero, and power saving is off. If reading the scale throws, it is
     * treated as 1.
     */
    static boolean motionAllowed(Activity a) {
        if (!a.getSharedPreferences(PREF,Context.MODE_PRIVATE).getBoolean(KEY_MOTION,true)) return false;
        float scale=1f; try { scale=Settings.Global.getFloat(a.getContentResolver(),Settings.Global.ANIMATOR_DURATION_SCALE,1f); } catch (Exception ignored) { }
        PowerManager p=(PowerManager)a.getSystemService(Context.POWER_SERVICE);
        return scale>0f && (p==null || !p.isPowerSaveMode());
    }

    /** Low-frequency ambient drawable; it stops while hidden and in power save. */
    static final class AnimatedSurface extends Drawable implements Runnable {
        /**
         * One Paint is shared by every motif and reset at the start of each draw, so the motif
         * methods can leave colour, alpha and style changed between frames.
         */
        private final Style theme; final int kind; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path motif=new Path();
        private final PowerManager power; final boolean animate; private boolean stopped;
        /**
         * start is fixed at construction, so motion phase counts from when this drawable was
         * created.
         */
        private final long start=SystemClock.uptimeMillis(); private Shader base, haze; private int cacheW=-1, cacheH=-1;
        AnimatedSurface(Context c, Style theme, int kind, boolean animate) {
            this.theme=theme; this.kind=kind; this.power=(PowerManager)c.getSystemService(Context.POWER_SERVICE); this.animate=animate;
        }
        /**
         * After stop, canMove stays false. Later draws then show the still frame with f at 0, and
         * no further redraws are scheduled.
         */
        void stop(){ stopped=true; unscheduleSelf(this); }
        /**
         * Motion also stops when the screen is not interactive or power save is on. With no
         * PowerManager, only the animate flag, the stop flag and visibility decide.
         */
        private boolean canMove(){ if(!animate||stopped||!isVisible()) return false; return power==null || (power.isInteractive() && !power.isPowerSaveMode()); }
        /**
         * Resetting the cached size forces cache to rebuild both shaders on the next draw.
         */
        @Override protected void onBoundsChange(Rect b) { super.onBoundsChange(b); cacheW=-1; cacheH=-1; }
        private void cache(float w,float h) {
            // Shaders are rebuilt only when the integer width or height changes, so steady frames
            // allocate no new background gradients.
            if (cacheW==(int)w && cacheH==(int)h) return; cacheW=(int)w; cacheH=(int)h;
            base=new LinearGradient(0,0,w,h,theme.top,theme.bottom,Shader.TileMode.CLAMP);
            // The haze is centred at 62% across and 21% down, with a radius of 59% of the longer
            // side. It fades from glow at alpha 0x54, through alpha 0x10 at 55%, to a transparent
            // bottom colour.
            haze=new RadialGradient(w*0.62f,h*0.21f,Math.max(w,h)*0.59f,new int[]{(theme.glow&0x00ffffff)|0x54000000,(theme.glow&0x00ffffff)|0x10000000,theme.bottom&0x00ffffff},new float[]{0f,0.55f,1f},Shader.TileMode.CLAMP);
        }
        /**
         * Sets style, colour, width and round caps and joins together, so each motif starts from a
         * known brush.
         */
        private void brush(int color, float width, Paint.Style style){ paint.setStyle(style); paint.setColor(color); paint.setStrokeWidth(width); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
        /**
         * The grid step is at least 31 px, for example 1080/17 ≈ 63.5 px on a 1080 px wide
         * surface. The scan line moves 62 px per second and wraps at the height, so at h = 1000
         * and f = 20 it sits at 1240 % 1000 = 240.
         */
        private void grid(Canvas canvas, float w, float h, float f){ float step=Math.max(31f,w/17f); brush((theme.accent&0x00ffffff)|0x19000000,1f,Paint.Style.STROKE); for(float x=0;x<w;x+=step)canvas.drawLine(x,0,x,h,paint); for(float y=0;y<h;y+=step)canvas.drawLine(0,y,w,y,paint); float scan=(f*62f)%Math.max(h,1f); paint.setStyle(Paint.Style.FILL); paint.setShader(new LinearGradient(0,scan-45,0,scan+45,new int[]{theme.accent&0x00ffffff,(theme.accent&0x00ffffff)|0x39000000,(theme.accent&0x00ffffff)|0x02000000},new float[]{0,0.5f,1},Shader.TileMode.CLAMP)); canvas.drawRect(0,scan-45,w,scan+45,paint); paint.setShader(null); brush((theme.accent&0x00ffffff)|0x5e000000,1.6f,Paint.Style.STROKE); canvas.drawLine(0,scan,w,scan,paint); }
        /**
         * The rings tilt within ±8 degrees around a point at 70% across and 23% down. setAlpha
         * replaces the brush colour's alpha per ring (36, 47, 58, 69). A dot orbits the centre at
         * 0.33 radians per second.
         */
        private void orbits(Canvas canvas, float w, float h, float f){ canvas.save(); float tilt=(float)Math.sin(f*0.20f)*8f; float cx=w*0.70f, cy=h*0.23f; canvas.rotate(tilt,cx,cy); brush((theme.accent&0x00ffffff)|0x35000000,1.6f,Paint.Style.STROKE); for(int i=0;i<4;i++){float r=w*(0.20f+i*0.105f),vr=r*(0.72f+i*0.04f); paint.setAlpha(36+i*11); canvas.drawOval(new RectF(cx-r,cy-vr,cx+r,cy+vr),paint);} paint.setAlpha(255); canvas.restore(); brush((theme.accent&0x00ffffff)|0x80000000,2.6f,Paint.Style.FILL); double angle=f*0.33f; canvas.drawCircle(cx+(float)Math.cos(angle)*w*0.31f,cy+(float)Math.sin(angle)*w*0.26f,2.6f,paint); }
        /**
         * Five wavy strokes are sampled every 10 px across the width. Band alpha rises from 0x14
         * to 0x34 and stroke width from 5 to 27 px. The shift binds before the OR, so the alpha
         * lands in the top byte.
         */
        private void aurora(Canvas canvas, float w, float h, float f){ paint.setStyle(Paint.Style.STROKE); for(int band=0;band<5;band++){paint.setStrokeWidth(5f+band*5.5f); paint.setColor((theme.accent&0x00ffffff)|(0x14+band*0x08)<<24); Path path=new Path(); for(int x=0;x<=((int)w)+10;x+=10){float n=x/Math.max(1f,w); float y=h*(0.11f+band*0.082f)+(float)Math.sin(n*5.8f+f*0.32f+band*0.75f)*h*0.023f+(float)Math.cos(n*10.2f-f*0.2f+band)*h*0.008f; if(x==0)path.moveTo(x,y); else path.lineTo(x,y);} canvas.drawPath(path,paint);} paint.setStyle(Paint.Style.FILL); }
        /**
         * pulse swings between 0 and 1 about every 5.7 seconds, growing the glow radius from 30%
         * to 40% of the width and pushing each ring out by up to 8 px.
         */
        private void ember(Canvas canvas, float w, float h, float f){ float pulse=0.5f+0.5f*(float)Math.sin(f*1.1f); float cx=w*0.70f, cy=h*0.24f, r=w*(0.30f+0.10f*pulse); paint.setStyle(Paint.Style.FILL); paint.setShader(new RadialGradient(cx,cy,r,new int[]{(theme.glow&0x00ffffff)|0x2b000000,theme.bottom&0x00ffffff},null,Shader.TileMode.CLAMP)); canvas.drawCircle(cx,cy,r,paint); paint.setShader(null); brush((theme.accent&0x00ffffff)|0x44000000,2f,Paint.Style.STROKE); for(int ring=0;ring<3;ring++){paint.setAlpha(22+ring*12); canvas.drawCircle(cx,cy,w*(0.23f+ring*0.14f)+8f*pulse,paint);} paint.setAlpha(255); }
        /**
         * The band offset runs from -125 to w + 125 and then wraps, so the shine enters and leaves
         * off screen. For example, w = 1000 and f = 10 gives 270 % 1250 - 125 = 145.
         */
        private void ice(Canvas canvas, float w, float h, float f){ paint.setStyle(Paint.Style.FILL); float offset=(f*27f)%(w+250f)-125f; paint.setShader(new LinearGradient(offset,0,offset+w*0.30f,0,new int[]{0x00ffffff,0x38ffffff,0x00ffffff},new float[]{0,0.52f,1},Shader.TileMode.CLAMP)); Path band=new Path(); band.moveTo(offset,0); band.lineTo(offset+w*0.13f,0); band.lineTo(offset+w*0.41f,h); band.lineTo(offset+w*0.26f,h); band.close(); canvas.drawPath(band,paint); paint.setShader(null); brush((theme.accent&0x00ffffff)|0x19000000,1f,Paint.Style.STROKE); canvas.drawLine(w*0.11f,0,w*0.42f,h,paint); canvas.drawLine(w*0.47f,0,w*0.79f,h,paint); }
        /**
         * f counts seconds since start, wrapped every 180 s to keep the float small. When motion
         * is off, f is 0 and every motif draws its fixed frame.
         */
        @Override public void draw(Canvas canvas) { Rect b=getBounds(); float w=b.width(), h=b.height(); if(w<=0||h<=0)return; cache(w,h); boolean anim=canMove(); float f=anim?((SystemClock.uptimeMillis()-start)%180000L)/1000f:0f; paint.setAlpha(255); paint.setColorFilter(null); paint.setStyle(Paint.Style.FILL); paint.setColor(0xffffffff); paint.setShader(base); canvas.drawRect(b,paint); paint.setShader(haze); canvas.drawRect(b,paint); paint.setShader(null);
            switch(kind){case CYBER:grid(canvas,w,h,f);break;case OBSIDIAN:orbits(canvas,w,h,f);break;case AURORA:aurora(canvas,w,h,f);break;case EMBER:ember(canvas,w,h,f);break;case ICE:ice(canvas,w,h,f);break;case SAKURA:ThemePatterns.petals(canvas,paint,motif,w,h,f,theme.accent);break;case DUNE:ThemePatterns.dunes(canvas,paint,motif,w,h,f,theme.accent);break;case BLUEPRINT:ThemePatterns.drafting(canvas,paint,w,h,f,theme.accent);break;default:break;}
            // The 18 specks take fixed spread-out positions from modular arithmetic. For example,
            // i = 1 gives x = 0.128·w and y = 0.204·h. They drift only while animating, with alpha
            // 19 to 47 and radius 1.2 to 3.2 px.
            brush((theme.accent&0x00ffffff)|0x30000000,1f,Paint.Style.FILL); for(int i=0;i<18;i++){float x=(((i*109+19)%1000)/1000f*w),y=(((i*157+47)%1000)/1000f*h),dx=anim?(float)Math.sin(f*0.2f+i)*7f:0,dy=anim?(float)Math.cos(f*0.23f+i)*8f:0; paint.setAlpha(19+(i%5)*7); canvas.drawCircle(x+dx,y+dy,1.2f+(i%3),paint);} paint.setAlpha(255);
            // Unscheduling before scheduling keeps at most one pending frame. A drawable with no
            // callback never reschedules, because nothing would invalidate it.
            if(anim&&getCallback()!=null){unscheduleSelf(this); scheduleSelf(this,SystemClock.uptimeMillis()+80);} }
        /**
         * run redraws only while canMove holds, and that redraw schedules the next run, forming
         * the 80 ms loop. Hiding cancels the pending run. Alpha and colour filters are ignored,
         * and the surface always reports itself opaque.
         */
        @Override public void run(){if(canMove())invalidateSelf();} @Override public boolean setVisible(boolean visible, boolean restart){if(!visible)unscheduleSelf(this); return super.setVisible(visible,restart);} @Override public int getOpacity(){return android.graphics.PixelFormat.OPAQUE;} @Override public void setAlpha(int alpha){} @Override public void setColorFilter(ColorFilter colorFilter){}
    }
}
