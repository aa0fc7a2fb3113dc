/*
 * Checks without any screen the account rules that lease and connection code rest on. A lease is
 * accepted only when it matches the session and node it was issued for, and only with the expected
 * protocol. Ended access fails with an access-denied code, and each API error code decides both
 * the message shown and whether access counts as denied. Every test starts and ends signed out
 * because the session persists in application state.
 */
package com.alex.lavkavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the account jobs rest on: what a lease and a challenge must match, and API errors. */
@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * Running before and after every test keeps a session left by one test from reaching the next.
     */
    @Before @After public void signedOut() { ManagedSession.clear(app); }

    @Test
    public void leaseIsTakenOnlyWhenItMatchesTheSession() throws Exception {
        ManagedSession s = CodeVpn.login(app, "DEMO-USER-2025");
        // A challenge naming another session is never signed.
        ManagedSession other = new ManagedSession(s.json().put("device", UUID.randomUUID().toString()), s.revision);
        // Only the device differs from the real session, and that alone is enough for the lease
        // request to be refused.
        assertThrows(IllegalArgumentException.class, () -> CodeVpn.lease(app, other, s.node));
        JSONObject lease = CodeVpn.lease(app, s, s.node);
        CodeVpn.stopped(app);
        // The unaltered lease must pass first, so each refusal below comes from the single field
        // that row changes.
        new ManagedAccess.Lease(s, s.node, lease, 1, 2);
        String[][] broken = {{"device_id", UUID.randomUUID().toString()}, {"generation", "0"},
                {"expires_at", String.valueOf(lease.getLong("issued_at") + 301)}};
        for (String[] change : broken) {
            // Values shorter than 20 characters become longs, so "0" becomes 0; a 36-character
            // UUID stays a string. Example: the expiry row becomes issued_at plus 301 as a number.
            JSONObject copy = new JSONObject(lease.toString()).put(change[0], change[1].length() < 20
                    ? (Object) Long.parseLong(change[1]) : change[1]);
            assertThrows(change[0], IllegalArgumentException.class, () -> new ManagedAccess.Lease(s, s.node, copy, 1, 2));
        }
        JSONObject otherProtocol = new JSONObject(lease.toString());
        // The protocol sits in the nested profile object, so only that object is changed and the
        // rest of the lease stays valid.
        otherProtocol.getJSONObject("profile").put("protocol", "trojan-tls");
        assertThrows(IllegalArgumentException.class, () -> ManagedProtocols.verifyLease(s, otherProtocol));
    }

    @Test
    public void endedAccessIsRefusedWithAnAccessDeniedCode() throws Exception {
        ManagedSession s = CodeVpn.login(app, "DEMO-EXPIRED-2025");
        ManagedApi.Failure refused = assertThrows(ManagedApi.Failure.class, () -> ManagedAccess.acquire(app, s, null));
        assertEquals("subscription_required", refused.code);
        assertTrue(refused.accessDenied());
        assertEquals(ManagedApi.message("subscription_required"), refused.getMessage());
    }

    @Test
    public void apiErrorCodesDecideMessageAndAccess() {
        assertFalse(new ManagedApi.Failure("rate_limited", 429).accessDenied());
        assertFalse(new ManagedApi.Failure("node_unavailable", 503).accessDenied());
        assertTrue(new ManagedApi.Failure("device_required", 400).accessDenied());
        assertTrue(new ManagedApi.Failure("invalid_credentials", 401).accessDenied());
        // Expired and unavailable codes share one message, and an unknown code falls back to the
        // message for a null code.
        assertEquals(ManagedApi.message("code_expired"), ManagedApi.message("code_unavailable"));
        assertEquals(ManagedApi.message(null), ManagedApi.message("no_such_code"));
        // A path passes only with a listed protocol value and without a parent-directory step.
        assertTrue(ManagedProtocols.validApiPath("/v1/nodes?protocol=hysteria2"));
        assertFalse(ManagedProtocols.validApiPath("/v1/nodes?protocol=other"));
        assertFalse(ManagedProtocols.validApiPath("/v1/me/../account"));
    }
}
