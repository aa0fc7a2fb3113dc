/*
 * Builds a fixed-color update screen in code: a scroll view holding a vertical column of labels, a
 * status line and two buttons. The first button opens this app's store listing and the second
 * closes the screen; installing updates is left to the store.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Update screen for Play builds; updates are opened in the store. */
public final class PlayUpdatesActivity extends Activity {
    /**
     * Fixed colors for this screen, independent of the selected theme; BACK also serves as button
     * text over the ACCENT tint.
     */
    private static final int BACK = 0xff101920, TEXT = 0xfff0f5fa, MUTED = 0xff98a4b0, ACCENT = 0xffb4f46e;
    private TextView status;

    private void label(LinearLayout root, String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size); view.setTextColor(color);
        // Padding here is in raw pixels, unlike the dp-scaled root padding.
        view.setPadding(0, 12, 0, 12); root.addView(view);
    }
    private void button(LinearLayout root, String caption, Runnable action) {
        Button button = new Button(this); button.setText(caption); button.setAllCaps(false);
        button.setTextColor(BACK); button.setBackgroundTintList(ColorStateList.valueOf(ACCENT));
        root.addView(button); button.setOnClickListener(new View.OnClickListener(){@Override public void onClick(View view){action.run();}});
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(BACK); getWindow().setNavigationBarColor(BACK);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(BACK);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // 20 dp of padding, which is 60 px at density 3.
        int pad = (int)(20 * getResources().getDisplayMetrics().density); root.setPadding(pad,pad,pad,pad); scroll.addView(root); setContentView(scroll);
        label(root, "PPVPN  /  GOOGLE PLAY", 24, ACCENT); label(root, "Обновления", 21, TEXT);
        label(root, "Версия из Google Play обновляется через магазин. PPVPN не скачивает и не устанавливает APK из сторонних источников.", 15, MUTED);
        // Kept as a field so openPlay can report a failure here.
        status = new TextView(this); status.setTextColor(TEXT); status.setTextSize(15); root.addView(status);
        button(root, "Проверить обновления в Google Play", new Runnable(){@Override public void run(){openPlay();}});
        button(root, "Назад", new Runnable(){@Override public void run(){finish();}});
    }

    private void openPlay() {
        String packageUri = "details?id=" + getPackageName();
        // Tries the store app first through a market URI limited to the store package; if that
        // start throws, it falls back to the web listing with the same details path, and if that
        // also throws, the status line shows an error.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + packageUri)).setPackage("com.android.vending");
        try { startActivity(market); return; } catch (Exception ignored) {}
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + packageUri))); }
        catch (Exception error) { status.setText("Не удалось открыть Google Play. Проверьте установку магазина."); }
    }
}
