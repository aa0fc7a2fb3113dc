package com.alex.lavkavpn;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfo {
    private AppInfo() { }

    /** The installed version name, or "?" when the package manager does not know it. */
    static String version(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "?" : name;
        } catch (PackageManager.NameNotFoundException missing) {
            return "?";
        }
    }
}
