/*
 * Two tests check home and settings wiring by clicking views and reading the activity or service
 * intent the Robolectric shadow recorded. Nothing runs past that dispatch, so no screen or service
 * actually starts.
 */
package com.alex.lavkavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void launcherReachesRestyledHome() {
        Activity home = StartApp.launch();
        assertTrue(home instanceof MainActivity);
        View decor = home.getWindow().getDecorView();
        // PlayHomeDesign.apply only adds these to the 12-child home column.
        assertNotNull(decor.findViewWithTag("connection-quality"));
        assertNotNull(decor.findViewWithTag("home-navigation"));
        assertNotNull(decor.findViewWithTag("country-indicator"));
        // The country indicator must lead to the server list.
        decor.findViewWithTag("country-indicator").performClick();
        assertEquals(ServersActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsPageReachesScreensAndServiceActions() {
        Activity home = StartApp.launch();
        // The bottom bar holds country, account, then the settings action.
        ((ViewGroup) home.getWindow().getDecorView().findViewWithTag("home-navigation"))
                .getChildAt(2).performClick();
        // StartApp.follow turns the recorded intent into the running settings activity.
        Activity settings = StartApp.follow(shadowOf(home).getNextStartedActivity()).get();
        ShadowActivity shadow = shadowOf(settings);
        // Each button id is paired with the screen it must start; each click pops exactly one
        // recorded intent, so the pairs are checked one by one.
        Object[][] screens = {
                {R.id.apps, SplitAppsActivity.class}, {R.id.protection, InformationActivity.class},
                {R.id.logs, LogsActivity.class}, {R.id.updates, PlayUpdatesActivity.class}};
        for (Object[] screen : screens) {
            settings.findViewById((Integer) screen[0]).performClick();
            assertEquals(((Class<?>) screen[1]).getName(),
                    shadow.getNextStartedActivity().getComponent().getClassName());
        }
        // The filter state is read first, so the toggle check holds whatever the stored default
        // is.
        boolean filter = AdFilter.enabled(settings);
        settings.findViewById(R.id.filter).performClick();
        assertEquals(!filter, AdFilter.enabled(settings));
        // Each settings switch or action also starts the service with its own action, which the
        // tests pop in order.
        assertEquals(LavkaVpnService.FILTER_CHANGED, shadow.getNextStartedService().getAction());
        settings.findViewById(R.id.location).performClick();
        assertTrue(IpPrivacy.hidden(settings));
        assertEquals(LavkaVpnService.PRIVACY_CHANGED, shadow.getNextStartedService().getAction());
        settings.findViewById(R.id.check).performClick();
        assertEquals(LavkaVpnService.CHECK, shadow.getNextStartedService().getAction());
        settings.findViewById(R.id.reconnect).performClick();
        assertEquals(LavkaVpnService.RECONNECT, shadow.getNextStartedService().getAction());
    }
}
