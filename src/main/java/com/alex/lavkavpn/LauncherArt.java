/*
 * Switches the launcher appearance by enabling one activity alias named "<package>.Design<index>"
 * and disabling the rest of the PlayThemes.count() aliases; icon looks up the matching
 * "design_mark_<index>" drawable. On API 33 and above, all states go in a single batched call;
 * older versions change each component one at a time.
 */
package com.alex.lavkavpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

final class LauncherArt {
    static int icon(Context context, int index) {
        return PlayThemes.resource(context, "drawable", "design_mark_" + index);
    }

    static void select(Context context, int index) {
        PackageManager manager = context.getPackageManager();
        ComponentName selected = alias(context, index);
        if (Build.VERSION.SDK_INT >= 33) {
            Api33.select(manager, context, index);
            return;
        }
        // Enabling the chosen alias before disabling the others means there is never a moment when
        // every launcher entry is disabled.
        enable(manager, selected, true);
        for (int i = 0; i < PlayThemes.count(); i++) {
            if (i != index) enable(manager, alias(context, i), false);
        }
    }

    private static final class Api33 {
        static void select(PackageManager manager, Context context, int index) {
            ArrayList<PackageManager.ComponentEnabledSetting> changes = new ArrayList<>();
            for (int i = 0; i < PlayThemes.count(); i++) {
                changes.add(new PackageManager.ComponentEnabledSetting(
                        alias(context, i), state(i == index), PackageManager.DONT_KILL_APP));
            }
            // A single call applies every alias state together.
            manager.setComponentEnabledSettings(changes);
        }
    }

    private static ComponentName alias(Context context, int index) {
        return new ComponentName(context, context.getPackageName() + ".Design" + index);
    }

    private static void enable(PackageManager manager, ComponentName component, boolean enabled) {
        // Writes only when the state differs from the current one; DONT_KILL_APP keeps the process
        // running through the change.
        if (manager.getComponentEnabledSetting(component) != state(enabled)) {
            manager.setComponentEnabledSetting(component, state(enabled),
                    PackageManager.DONT_KILL_APP);
        }
    }

    private static int state(boolean enabled) {
        return enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }
}
