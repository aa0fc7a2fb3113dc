package com.alex.lavkavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.v2ray.ang.service.TProxyService;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import standin.device.DeviceConnectivity;

/** Jobs 3, 4, 5, 10, 11, 12 and 14 through the app's own code, the stand-in core, TUN and servers. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final VpnFlow flow = new VpnFlow();

    @After
    public void stop() {
        flow.close();
    }

    /** As a fresh sign-in leaves it: Hysteria 2 over the UDP bridge, the first route that answers. */
    @Test
    public void hysteriaConnectsThenFilterAndPrivacyApplyAndStopReleasesTheLease()
            throws Exception {
        LavkaVpnService service = flow.connect("DEMO-USER-2025", session -> { });
        ManagedAccess.Lease lease = service.managedLease;
        assertEquals("hysteria2", lease.session.protocol);
        assertEquals(lease.host, AppState.exitIp);
        assertEquals(I18n.t(VpnNotice.CONNECTED.text), flow.notice());
        assertTrue(TProxyService.TProxyGetStats()[1] > 0);

        // The filter switch rebuilds the transport with the plain resolvers, then re-checks it.
        long carried = TProxyService.TProxyGetStats()[1];
        settings().findViewById(R.id.filter).performClick();
        flow.await(() -> AppState.verified && !AppState.busy && !AppState.checking
                && TProxyService.TProxyGetStats()[1] > carried);
        assertFalse(AppState.appliedFilter);

        // Hiding addresses masks them on screen and keeps them out of the notification.
        Activity settings = settings();
        assertTrue(texts(settings.getWindow().getDecorView()).contains(lease.host));
        settings.findViewById(R.id.location).performClick();
        flow.await(() -> true);
        assertFalse(texts(settings.getWindow().getDecorView()).contains(lease.host));
        assertEquals(I18n.t(VpnNotice.CONNECTED.text), flow.notice());

        // The notification's Stop action ends the tunnel and gives the lease back.
        Notification shown = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getNotification(1);
        shown.actions[0].actionIntent.send();
        flow.await(() -> !AppState.active && !TProxyService.TProxyIsRunning());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PPVPN-release")) thread.join(10_000);
        }
        JSONObject next = CodeVpn.lease(flow.home, lease.session, lease.node);
        assertNotEquals(lease.id, next.getJSONObject("profile").getString("id"));
    }

    /** A TCP protocol picked in the selector (Netherlands); checked, rebuilt, lease renewed. */
    @Test
    public void vlessTlsChecksReconnectsAndRenewsItsLease() throws Exception {
        LavkaVpnService service = flow.connect("DEMO-USER-2025", netherlands("vless-tls"));
        ManagedAccess.Lease first = service.managedLease;
        assertEquals("vless-tls", first.session.protocol);
        assertEquals("203.0.113.10", AppState.exitIp);
        assertEquals(first.host, AppState.exitIp);

        Activity settings = settings();
        long carried = TProxyService.TProxyGetStats()[1];
        settings.findViewById(R.id.check).performClick();
        flow.await(() -> !AppState.checking && TProxyService.TProxyGetStats()[1] > carried);
        assertTrue(AppState.verified);

        settings.findViewById(R.id.reconnect).performClick();
        flow.await(() -> service.managedLease != first && AppState.verified
                && !AppState.busy && !AppState.checking);
        ManagedAccess.Lease rebuilt = service.managedLease;
        assertEquals(first.id, rebuilt.id);

        // 300 s leases are renewed from 210 s before their end, on the 5 s maintenance tick.
        StartApp.idle(91_000);
        flow.await(() -> service.managedLease != rebuilt);
        assertTrue(service.managedLease.valid(service));
        assertTrue(AppState.verified);
    }

    /** The server refuses a lease to a lapsed account: the VPN pauses and says why. */
    @Test
    public void refusedLeasePausesTheVpn() throws Exception {
        flow.start("DEMO-EXPIRED-2025", session -> { });
        flow.await(() -> I18n.t(VpnNotice.ACCESS_REQUIRED.text).equals(flow.notice()));
        assertEquals(VpnNotice.ACCESS_REQUIRED.text, AppState.title);
        assertFalse(AppState.active || AppState.verified);
    }

    /** The Wi-Fi goes and mobile data takes over: the transport is rebuilt on it and verified. */
    @Test
    public void changedNetworkIsRecovered() throws Exception {
        LavkaVpnService service = flow.connect("DEMO-USER-2025", session -> { });
        ManagedAccess.Lease lease = service.managedLease;
        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        assertTrue(connectivity.getNetworkCapabilities(service.pingNetwork())
                .hasTransport(NetworkCapabilities.TRANSPORT_WIFI));

        long carried = TProxyService.TProxyGetStats()[1];
        Network cellular = ((DeviceConnectivity) Shadow.extract(connectivity)).wifiToCellular();
        flow.await(() -> cellular.equals(service.pingNetwork()) && AppState.verified
                && !AppState.busy && !AppState.checking);
        assertEquals(lease.host, AppState.exitIp);
        assertTrue(AppState.network, AppState.network.startsWith("Мобильная сеть"));
        assertTrue(TProxyService.TProxyGetStats()[1] > carried);
        // Only the transport behind the TUN was rebuilt: same lease, the VPN stays the active one.
        assertSame(lease, service.managedLease);
        assertTrue(connectivity.getNetworkCapabilities(connectivity.getActiveNetwork())
                .hasTransport(NetworkCapabilities.TRANSPORT_VPN));
    }

    /** WireGuard (UDP bridge), then MASQUE chosen in the selector on the running VPN (TCP). */
    @Test
    public void wireguardThenMasqueChosenOnTheRunningVpnConnect() throws Exception {
        LavkaVpnService service = flow.connect("DEMO-USER-2025", netherlands("wireguard"));
        assertEquals("wireguard", service.managedLease.session.protocol);
        assertEquals(service.managedLease.host, AppState.exitIp);

        flow.home.findViewById(R.id.mode).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioButton masque = dialog.getWindow().getDecorView().findViewById(
                101 + Arrays.asList(ManagedTransport.PROTOCOLS).indexOf("masque"));
        flow.await(masque::isEnabled);
        masque.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitConnected(() -> service.managedLease != null
                && "masque".equals(service.managedLease.session.protocol));
        assertEquals(service.managedLease.host, AppState.exitIp);
    }

    /**
     * "Germany via Netherlands" chosen on the running VPN goes through the NL relay; signed out
     * and in again with it chosen, a chain device carries the German exit in an NL ingress lease.
     */
    @Test
    public void germanyViaNetherlandsConnectsRelayedThenChained() throws Exception {
        LavkaVpnService service = flow.connect("DEMO-USER-2025", session -> { });
        View page = tab(0).getWindow().getDecorView();
        flow.await(() -> VpnFlow.find(page, "Другие входы") != null);
        VpnFlow.find(page, "Другие входы").performClick();
        VpnFlow.find(page, "🇩🇪 " + CountryEntry.routeLabel(CountryRoute.DE_NL,
                Locale.forLanguageTag(I18n.language()))).performClick();
        awaitConnected(() -> service.managedLease != null && service.managedLease.session.viaNl);
        assertEquals("203.0.113.20", AppState.exitIp);
        assertNull(service.managedLease.carrier);

        flow.close();
        LavkaVpnService again = flow.connect("DEMO-USER-2025", session -> { });
        awaitConnected(() -> again.managedLease != null);
        assertEquals("203.0.113.20", AppState.exitIp);
        assertEquals("203.0.113.10", again.managedLease.carrier.host);
    }

    /** The Netherlands with this protocol, stored as the country list and the selector do. */
    private VpnFlow.Choice netherlands(String protocol) {
        return session -> {
            ManagedSession nl = CountryEntry.selectEntry(flow.home, session, CountryRoute.NL);
            ManagedSession.protocol(flow.home, nl, protocol, CountryEntry.forProtocol(
                    flow.home, ManagedProtocols.nodesFor(flow.home, nl, protocol)));
        };
    }

    /** Waits until verified; the notification and home's country line (opened anew) say so. */
    private void awaitConnected(BooleanSupplier lease) {
        flow.await(() -> lease.getAsBoolean() && AppState.verified && !AppState.busy
                && !AppState.checking && I18n.t(VpnNotice.CONNECTED.text).equals(flow.notice()));
        TextView country = StartApp.launch().getWindow().getDecorView()
                .findViewWithTag("country-indicator");
        assertTrue(country.getText().toString(), country.getText().toString().endsWith(
                CountryStatus.Phase.CONFIRMED.label(AppLanguage.effective(flow.home).startsWith("ru"))));
    }

    private Activity settings() {
        return tab(2);
    }

    /** Opens a screen from home's bottom bar: 0 country, 1 account, 2 settings. */
    private Activity tab(int index) {
        ((ViewGroup) flow.home.getWindow().getDecorView().findViewWithTag("home-navigation"))
                .getChildAt(index).performClick();
        return StartApp.follow(shadowOf(flow.home).getNextStartedActivity()).get();
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView
                ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
