/*
 * Installs screen handling and applies the language at process start, then loads the managed
 * session on an "account-store" background thread so onCreate does not wait for it.
 */
package com.alex.lavkavpn;

import android.app.Application;
import android.content.res.Configuration;

public final class LavkaApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        PlayScreens.install(this);
        AppLanguage.init(this);
        new Thread(() -> ManagedSession.get(this), "account-store").start();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change, such as a new system locale, reapplies the language and tells
        // the VPN service to refresh its text.
        AppLanguage.init(this);
        LavkaVpnService.refreshLanguage();
    }
}
