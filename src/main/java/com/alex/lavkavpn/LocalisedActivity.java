/*
 * Base activity that wraps its context with the app's chosen language and recreates itself when
 * the language changed while it was not in front.
 */
package com.alex.lavkavpn;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

abstract class LocalisedActivity extends Activity {
    private String displayedLanguage;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppLanguage.wrap(base));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        AppLanguage.init(this);
        displayedLanguage = I18n.language();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLanguage.init(this);
        // Compares with the language recorded in onCreate; after recreate, onCreate records it
        // again.
        if (!I18n.language().equals(displayedLanguage)) {
            displayedLanguage = I18n.language();
            recreate();
        }
    }
}
