/*
 * Checks the lease rules in isolation: LeaseWindow's validity and refresh boundaries, LeaseExits'
 * match of an observed exit address against the lease and the stored country choice, and the core
 * config ManagedProfile builds from a lease. Leases come from the lease helper, which builds
 * session and lease JSON and passes it through ManagedAccess.Lease's own parser. The country
 * choice is written straight to the preferences and the ad filter is switched through AdFilter, so
 * the tests share state through the application context.
 */
package com.alex.lavkavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lease rules the connection rests on: its window, the exit check and the core's config. */
@RunWith(RobolectricTestRunner.class)
public class LeaseRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void windowIsValidForItsTtlAndRenewsFrom210SecondsBeforeTheEnd() {
        // The boundaries fit a 300 s span (1_300 − 1_000) counted in milliseconds from 5_000:
        // valid below 5_000 + 300_000 = 305_000, with refresh due from 305_000 − 210_000 = 95_000.
        LeaseWindow window = new LeaseWindow(1_000, 1_300, 5_000, 5_100);
        assertTrue(window.valid(304_999));
        assertFalse(window.valid(305_000));
        assertFalse(window.refreshDue(94_999));
        assertTrue(window.refreshDue(95_000));
        // A 301 s span, a zero span, and a fourth value of 1_000 with the third at 0 are all
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> new LeaseWindow(1_000, 1_301, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new LeaseWindow(1_000, 1_000, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> new LeaseWindow(1_000, 1_001, 0, 1_000));
    }

    @Test
    public void exitMustBeTheLeaseHostOrTheChosenCountrysExit() throws Exception {
        ManagedSession.clear(context);
        // With no lease, no address matches.
        assertFalse(LeaseExits.matches(context, null, "203.0.113.20"));
        ManagedAccess.Lease direct = lease("vless-tls", "203.0.113.20", null);
        assertTrue(LeaseExits.matches(context, direct, "203.0.113.20"));
        assertFalse(LeaseExits.matches(context, direct, "127.0.0.1"));

        // With Germany chosen, only the German exit passes, even though the lease's exit policy
        // lists both addresses.
        choose("DE");
        ManagedAccess.Lease german = lease("vless-tls", "203.0.113.20",
                new JSONArray().put("203.0.113.20").put("203.0.113.10"));
        assertTrue(LeaseExits.matches(context, german, "203.0.113.20"));
        // A Netherlands address never passes for Germany, even when the lease lists it.
        assertFalse(LeaseExits.matches(context, german, "203.0.113.10"));

        choose("NL");
        assertTrue(LeaseExits.matches(context, lease("vless-tls", "203.0.113.10", null),
                "203.0.113.10"));
        // Once the Netherlands is chosen, the direct lease no longer matches even its own host, so
        // the stored choice decides ahead of the host.
        assertFalse(LeaseExits.matches(context, direct, "203.0.113.20"));
    }

    @Test
    public void coreConfigCarriesTheLeaseAndTheChosenResolvers() throws Exception {
        ManagedAccess.Lease hysteria = lease("hysteria2", "203.0.113.20", null);
        // The arguments are the local inbound port 1080, the port 2000 the outbound dials, the
        // lease and "firefox".
        JSONObject config = new JSONObject(ManagedProfile.config(context, 1080, 2000, hysteria, "firefox"));
        JSONObject inbound = config.getJSONArray("inbounds").getJSONObject(0);
        // One joined string checks the listen address, port, auth mode and UDP flag of the first
        // inbound together.
        assertEquals("127.0.0.1:1080:noauth:true", inbound.getString("listen") + ":"
                + inbound.getInt("port") + ":" + inbound.getJSONObject("settings").getString("auth")
                + ":" + inbound.getJSONObject("settings").getBoolean("udp"));
        JSONObject proxy = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("hysteria", proxy.getString("protocol"));
        assertEquals(2000, proxy.getJSONObject("settings").getInt("port"));
        // The hysteria2 password from the lease profile becomes the outbound's auth.
        assertEquals(hysteria.transport.password, proxy.getJSONObject("streamSettings")
                .getJSONObject("hysteriaSettings").getString("auth"));
        // JSONArray.toString escapes slashes, so they are unescaped before comparing; with the
        // filter not yet switched off, both filtering resolvers are listed.
        assertEquals("[\"tcp://94.140.14.14\",\"tcp://94.140.15.15\"]",
                servers(config).replace("\\/", "/"));

        // With the filter off, the config keeps only the plain resolver and records that no filter
        // was applied.
        AdFilter.setEnabled(context, false);
        ManagedAccess.Lease tls = lease("vless-tls", "203.0.113.10", null);
        config = new JSONObject(ManagedProfile.config(context, 1080, 2001, tls, "firefox"));
        JSONObject vnext = config.getJSONArray("outbounds").getJSONObject(0)
                .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
        // The vless outbound points at the local port and uses the lease id as its user id.
        assertEquals("127.0.0.1:2001:" + tls.id, vnext.getString("address") + ":"
                + vnext.getInt("port") + ":"
                + vnext.getJSONArray("users").getJSONObject(0).getString("id"));
        assertEquals("[\"tcp://1.1.1.1\"]", servers(config).replace("\\/", "/"));
        assertFalse(AppState.appliedFilter);
    }

    private static String servers(JSONObject config) throws Exception {
        return config.getJSONObject("dns").getJSONArray("servers").toString();
    }

    private void choose(String country) {
        // commit writes synchronously, so the next LeaseExits call already sees the choice.
        context.getSharedPreferences("ppvpn-country-entry", 0).edit()
                .putString("choice", country).commit();
    }

    /** A lease as the control server hands it out, read by the app's own parser. */
    private ManagedAccess.Lease lease(String protocol, String host, JSONArray exits)
            throws Exception {
        // Fresh node and device ids per lease keep leases from sharing ids; the session and lease
        // value carry the same ones.
        String node = UUID.randomUUID().toString(), device = UUID.randomUUID().toString();
        ManagedSession session = new ManagedSession(new JSONObject().put("account", "a1")
                .put("token", "vpn2_" + "t".repeat(30)).put("login", "demo").put("label", "Demo")
                .put("device", device).put("node", node).put("protocol", protocol), 1);
        JSONObject profile = new JSONObject().put("protocol", protocol).put("host", host)
                .put("port", 35448).put("server_name", "vpn.example")
                .put("id", UUID.randomUUID().toString());
        // Only hysteria2 profiles get a password, which the config test reads back as the auth.
        if (protocol.equals("hysteria2")) profile.put("password", "pph2_" + "ab".repeat(32));
        JSONObject value = new JSONObject().put("profile", profile).put("device_id", device)
                .put("generation", 1).put("issued_at", 1_000).put("expires_at", 1_300);
        // The exit policy is added only when exits are given and always names Germany and this
        // lease's node.
        if (exits != null) {
            value.put("exit_policy", new JSONObject().put("node", node).put("country", "DE")
                    .put("addresses", exits));
        }
        return new ManagedAccess.Lease(session, node, value, 0, 0);
    }
}
