/*
 * Adds a full-width button to the given layout; clicking it opens the service's registration page
 * outside the app through an ACTION_VIEW intent. The listener keeps the activity it was attached
 * with and uses it both to launch the intent and to show a fallback toast.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

/** Кнопка пробного периода: открывает страницу регистрации в браузере. */
public final class TrialEntry implements View.OnClickListener {
    private final Activity activity;
    private TrialEntry(Activity activity) { this.activity = activity; }
    public static void attach(Activity activity, LinearLayout layout) {
        Button trial = new Button(activity);
        trial.setText(I18n.t("Получить 7 дней бесплатно"));
        trial.setAllCaps(false);
        trial.setOnClickListener(new TrialEntry(activity));
        layout.addView(trial, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    @Override public void onClick(View view) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://service.example/control/register")));
        } catch (ActivityNotFoundException e) {
            // When no installed app can handle the view intent, startActivity throws, and a long
            // toast tells the user to open the address by hand.
            Toast.makeText(activity,
                    I18n.t("Откройте service.example/control/register в браузере"),
                    Toast.LENGTH_LONG).show();
        }
    }
}
