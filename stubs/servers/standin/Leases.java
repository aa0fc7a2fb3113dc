// Stands in for the control server's lease table: the VPN leases it has handed out, in memory.
// The VPN server stand-in (same JVM) reads it to accept only live leases and to dial from
// entry.host.
package standin;

import java.util.HashMap;
import java.util.Map;

public final class Leases {
    /** One issued lease. A renewal or a release replaces the entry of its profile. */
    public static final class Entry {
        public final String leaseId, profileId, protocol, host;
        public final int port;
        public final long expiresAt;
        public final boolean released;

        Entry(String leaseId, String profileId, String protocol, String host, int port,
                long expiresAt, boolean released) {
            this.leaseId = leaseId; this.profileId = profileId; this.protocol = protocol;
            this.host = host; this.port = port; this.expiresAt = expiresAt; this.released = released;
        }

        public boolean live(long nowSeconds) { return !released && nowSeconds < expiresAt; }
    }

    private static final Map<String, Entry> byProfile = new HashMap<>();

    private Leases() {}

    /** The latest lease of the profile with this "id" UUID, or null. */
    public static synchronized Entry find(String profileId) { return byProfile.get(profileId); }

    static synchronized void put(Entry entry) { byProfile.put(entry.profileId, entry); }

    /** Marks the lease released if it is still its profile's latest; false if unknown. */
    static synchronized boolean release(String profileId, String leaseId) {
        Entry e = byProfile.get(profileId);
        if (e == null || !e.leaseId.equals(leaseId)) return false;
        byProfile.put(profileId, new Entry(e.leaseId, e.profileId, e.protocol, e.host, e.port,
                e.expiresAt, true));
        return true;
    }
}
