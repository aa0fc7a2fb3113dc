/*
 * Signs in with a demo code, then checks that the server list and the protocol dialog show what
 * the control server reports, and that a pick lands in ManagedSession and on the home screen's
 * country indicator. The first test also goes through the reserve entries and expects
 * StrictCountry to hold the NL reserve route afterwards. Helpers read home's indicator from a
 * fresh launch and collect node rows from the list.
 */
package com.alex.lavkavpn;

import static com.alex.lavkavpn.AccountTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 11: choosing a server and a protocol from the lists the control server gives. */
@RunWith(RobolectricTestRunner.class)
public class ServerChoiceTest {
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * Clearing on both sides keeps a session signed in by one test from reaching the next.
     */
    @Before @After public void signedOut() { ManagedSession.clear(app); }

    @Test
    public void serverListShowsCountriesAndStoresTheChosenNode() throws Exception {
        ManagedSession session = CodeVpn.login(app, "DEMO-USER-2025");
        Activity list = Robolectric.buildActivity(ServersActivity.class).setup().get();
        List<Button> rows = new ArrayList<>();
        // The list fills after the control server answers; rows appends to the same list on each
        // poll, and the wait ends when the total reaches two.
        await(() -> rows(list.findViewById(R.id.servers_list), rows) == 2);
        String texts = rows.get(0).getText() + "\n" + rows.get(1).getText();
        assertTrue(texts, texts.contains(" · NL"));
        // DE is matched by its country name in the app's language, e.g. Germany or Германия, while
        // NL is matched by its code after the separator.
        assertTrue(texts, texts.contains(new Locale("", "DE").getDisplayCountry(Locale.forLanguageTag(I18n.language()))));
        // Takes whichever row differs from the session's current node, so the click is a real
        // change of node.
        Button other = session.node.equals(rows.get(0).getTag()) ? rows.get(1) : rows.get(0);
        other.performClick();
        await(list::isFinishing);
        ManagedSession chosen = ManagedSession.get(app);
        assertEquals(other.getTag(), chosen.node);
        CountryRoute route = CountryEntry.forNode(app, chosen.node);
        // The two nodes must lie in different routes, or the indicator check could pass without
        // home following the change.
        assertNotEquals(CountryEntry.forNode(app, session.node), route);
        assertEquals(title(route), indicator());

        // "Другие входы": the NL reserve entry is stored as the route, and home follows it.
        Activity again = Robolectric.buildActivity(ServersActivity.class).setup().get();
        View page = again.getWindow().getDecorView();
        await(() -> VpnFlow.find(page, "Другие входы") != null);
        VpnFlow.find(page, "Другие входы").performClick();
        // The reserve row reads the NL flag, a space and the route label in the app's language;
        // VpnFlow.find needs the whole text to match.
        VpnFlow.find(page, "🇳🇱 " + CountryEntry.routeLabel(CountryRoute.NL_RESERVE,
                Locale.forLanguageTag(I18n.language()))).performClick();
        await(again::isFinishing);
        assertEquals(CountryRoute.NL_RESERVE, StrictCountry.selected(app));
        assertEquals(title(CountryRoute.NL_RESERVE), indicator());
    }

    private String title(CountryRoute route) {
        return CountryStatus.country(route.name()).title(AppLanguage.effective(app).startsWith("ru"));
    }

    /** The country the home screen's indicator shows. */
    private static String indicator() {
        // Launches home again and keeps the text before the first " · ", e.g. "A · B" gives "A".
        return ((android.widget.TextView) StartApp.launch().getWindow().getDecorView()
                .findViewWithTag("country-indicator")).getText().toString().split(" · ")[0];
    }

    @Test
    public void protocolSelectorListsProtocolsAndStoresTheChoice() throws Exception {
        CodeVpn.login(app, "DEMO-USER-2025");
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.mode).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        for (int i = 0; i < ManagedTransport.PROTOCOLS.length; i++) {
            // The test expects radio ids 101 upward in PROTOCOLS order, each label starting with
            // that protocol's label.
            RadioButton choice = content.findViewById(101 + i);
            assertTrue(choice.getText().toString().startsWith(ManagedTransport.label(ManagedTransport.PROTOCOLS[i])));
        }
        RadioButton tls = content.findViewById(101); // vless-tls
        // Waits until vless-tls is enabled and its label ends with the server count, here 2.
        await(() -> tls.isEnabled() && tls.getText().toString().endsWith(I18n.t("Доступных серверов: ") + 2));
        tls.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("vless-tls", ManagedSession.get(app).protocol);
        assertFalse(dialog.isShowing());
        assertEquals(I18n.t("Протокол выбран: ") + ManagedTransport.label("vless-tls"), ShadowToast.getTextOfLatestToast());
    }

    /** Collects the server rows (buttons tagged with their node id). */
    private static int rows(View view, List<Button> out) {
        if (view instanceof Button && view.getTag() instanceof String && ((String) view.getTag()).length() == 36) {
            out.add((Button) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) rows(((ViewGroup) view).getChildAt(i), out);
        }
        return out.size();
    }
}
