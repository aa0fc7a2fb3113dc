/*
 * Works out which language the app shows and loads that language's translation table from assets.
 * selection reads the user's choice: per-app locales from the platform on Android 13 and later, or
 * a saved preference on older versions, with an empty tag meaning follow the system. effective
 * turns that into a concrete tag by walking the system locales. init loads the catalogue for that
 * tag into I18n, and wrap applies the same tag to a Context. choose and addButton provide the
 * picker dialog and its toolbar button.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Russian is the base language: the I18n.t keys are Russian text, and "ru" needs no catalogue
 * file.
 */
final class AppLanguage {
    // "" means the system language.
    static final String[] TAGS = {
            "", "ru", "en-GB", "es-ES", "de-DE", "fr-FR", "it-IT", "pt-PT"
    };
    /**
     * Kept in the same order as TAGS so one index picks both a label and its tag; entry 0 is
     * replaced by a translated label when the dialog opens.
     */
    private static final String[] NAMES = {
            "", "Русский", "English (United Kingdom)", "Español (España)",
            "Deutsch", "Français", "Italiano", "Português (Portugal)"
    };
    /**
     * Tag whose catalogue is installed now; null forces the next init to load again.
     */
    private static String loadedTag;

    static String selection(Context context) {
        String tag = "";
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleList locales = context.getSystemService(LocaleManager.class)
                    .getApplicationLocales();
            if (!locales.isEmpty()) tag = I18n.resolve(locales.get(0).toLanguageTag());
        } else {
            // Mode 0 is the private preferences mode; "language"/"tag" must match the keys written
            // in choose.
            tag = context.getSharedPreferences("language", 0).getString("tag", "");
        }
        return tag;
    }

    static String effective(Context context) {
        String tag = selection(context);
        if (!tag.isEmpty()) return tag;
        LocaleList locales = Build.VERSION.SDK_INT >= 33
                ? context.getSystemService(LocaleManager.class).getSystemLocales()
                : Resources.getSystem().getConfiguration().getLocales();
        // A locale that resolves to "ru" without really being Russian is skipped so a later,
        // supported system language can win; for example, if resolve returned "ru" for "ja-JP", a
        // following "de-DE" would be used. If no locale qualifies, or the list is empty, the base
        // language is used.
        for (int i = 0; i < locales.size(); i++) {
            tag = I18n.resolve(locales.get(i).toLanguageTag());
            if (!"ru".equals(tag) || "ru".equals(locales.get(i).getLanguage())) return tag;
        }
        return "ru";
    }

    static Context wrap(Context base) {
        // Loads the catalogue first so strings and resources switch to the same language.
        init(base);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocales(LocaleList.forLanguageTags(effective(base)));
        return base.createConfigurationContext(configuration);
    }

    static synchronized void init(Context context) {
        String tag = effective(context);
        // Also skips reloading when the language has not changed; a null loadedTag never matches.
        if (tag.equals(loadedTag)) return;
        // On any failure fall back to the base language; a failed load is
        // not cached, so the next call tries again.
        Map<String, String> catalogue = new HashMap<>();
        try {
            // The base language installs an empty catalogue.
            if (!"ru".equals(tag)) {
                try (InputStream input = context.getAssets().open("i18n/" + tag + ".json");
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = input.read(buffer)) != -1;) {
                        // Caps the file at 1 MiB before each write: with 8192-byte reads, 128 full
                        // reads reach exactly 1048576 bytes and any further data throws.
                        if (output.size() + count > 1024 * 1024)
                            throw new IOException("Catalogue too large");
                        output.write(buffer, 0, count);
                    }
                    JSONObject json = new JSONObject(
                            new String(output.toByteArray(), StandardCharsets.UTF_8));
                    for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                        String key = keys.next();
                        catalogue.put(key, json.getString(key));
                    }
                }
            }
            I18n.install(tag, catalogue);
            loadedTag = tag;
        } catch (Exception unavailable) {
            I18n.install("ru", catalogue);
            loadedTag = null;
        }
    }

    static void choose(Activity activity) {
        String current = selection(activity);
        int selected = 0;
        // If the saved tag is not in TAGS, index 0 (system) stays preselected.
        for (int index = 0; index < TAGS.length; index++) {
            if (TAGS[index].equals(current)) selected = index;
        }
        // Cloned so the translated first label never overwrites the shared NAMES array.
        String[] labels = NAMES.clone();
        labels[0] = I18n.t("Как в системе");
        PlayScreens.show(new AlertDialog.Builder(activity)
                .setTitle(I18n.t("Язык приложения"))
                .setSingleChoiceItems(labels, selected, (dialog, index) -> {
                    dialog.dismiss();
                    String tag = TAGS[index];
                    String previous = selection(activity);
                    // Choosing the current entry changes nothing.
                    if (tag.equals(previous)) return;
                    // On Android 13+ the platform stores the choice, so only the catalogue is
                    // reloaded here.
                    if (Build.VERSION.SDK_INT >= 33) {
                        activity.getSystemService(LocaleManager.class)
                                .setApplicationLocales(LocaleList.forLanguageTags(tag));
                        init(activity);
                    } else if (activity.getSharedPreferences("language", 0).edit()
                            .putString("tag", tag).commit()) {
                        init(activity);
                        LavkaVpnService.refreshLanguage();
                        activity.recreate();
                    } else {
                        Toast.makeText(activity,
                                I18n.t("Не удалось сохранить язык. Попробуй ещё раз."),
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(I18n.t("Закрыть"), null));
    }

    /**
     * Adds a 48 dp square globe button with 12 dp padding and an 8 dp start margin; its label and
     * tooltip are translated once, when the button is created.
     */
    static void addButton(Activity activity, LinearLayout actions) {
        ImageButton language = new ImageButton(activity);
        language.setId(R.id.language);
        language.setImageDrawable(new CyberArt.Icon(CyberArt.GLOBE, CyberArt.CYAN, CyberUi.dp(activity, 23)));
        language.setPadding(CyberUi.dp(activity, 12), CyberUi.dp(activity, 12),
                CyberUi.dp(activity, 12), CyberUi.dp(activity, 12));
        language.setBackground(CyberArt.button(CyberUi.density(activity), CyberArt.LINE));
        language.setContentDescription(I18n.t("Язык приложения"));
        language.setTooltipText(I18n.t("Язык приложения"));
        language.setOnClickListener(v -> choose(activity));
        LinearLayout.LayoutParams parameters =
                new LinearLayout.LayoutParams(CyberUi.dp(activity, 48), CyberUi.dp(activity, 48));
        parameters.setMarginStart(CyberUi.dp(activity, 8));
        actions.addView(language, parameters);
    }

}
