/*
 * Drives home through Robolectric as a user would and checks that a chosen language and a chosen
 * launcher theme both outlast a fresh launch. Each test makes its pick in the dialog home opens,
 * asserts what was stored, then launches home again via StartApp and reads what the new activity
 * shows.
 */
package com.alex.lavkavpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Language and theme, chosen on home as a user does. */
@RunWith(RobolectricTestRunner.class)
public class LookTest {
    @Test
    public void chosenLanguageIsStoredAndScreensShowIt() {
        Activity home = StartApp.launch();
        home.findViewById(R.id.language).performClick();
        // Clicks position 4 of the language list; the test expects that row to be German, stored
        // as the tag de-DE.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 4, 4);
        assertEquals("de-DE", AppLanguage.selection(home));
        Activity again = StartApp.launch();
        // The second launch must apply the stored language, so the power button reads in German.
        assertEquals("VPN verbinden", ((Button) again.findViewById(R.id.power)).getText().toString());
    }

    @Test
    public void chosenThemeSwitchesLauncherAliasAndIcon() {
        Activity home = StartApp.launch();
        home.getWindow().getDecorView().findViewWithTag(PlayThemes.Roles.ICON_PICKER).performClick();
        ArrayList<View> rows = new ArrayList<>();
        // Theme rows are matched by content description, so the Ember row must carry that text;
        // the first match is clicked.
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(rows, "Ember", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        rows.get(0).performClick();
        PackageManager packages = home.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(
                new ComponentName(home, "com.alex.lavkavpn.Design3")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(
                new ComponentName(home, "com.alex.lavkavpn.Design0")));
        Activity again = StartApp.launch();
        ImageView mark = again.getWindow().getDecorView().findViewWithTag(LauncherArt.class);
        assertEquals(LauncherArt.icon(again, 3), shadowOf(mark.getDrawable()).getCreatedFromResId());
    }
}
