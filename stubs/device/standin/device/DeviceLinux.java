// Stands in for the phone's libcore inet_pton (behind android.system.Os.inet_pton), which
// Robolectric leaves returning null: parses a numeric IPv4 or IPv6 literal of the asked family, and
// answers null for anything else, as the C function does. The rest stays Robolectric's ShadowLinux.
package standin.device;

import android.system.OsConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class DeviceLinux extends ShadowLinux {
    @Implementation
    protected InetAddress inet_pton(int family, String address) {
        if (address == null) return null;
        boolean v4 = family == OsConstants.AF_INET
                && address.matches("(0|[1-9][0-9]{0,2})(\\.(0|[1-9][0-9]{0,2})){3}");
        boolean v6 = family == OsConstants.AF_INET6 && address.indexOf(':') >= 0
                && address.matches("[0-9a-fA-F:.]+");
        if (!v4 && !v6) return null;
        try {
            // Only literals reach here, so no name is looked up.
            InetAddress parsed = InetAddress.getByName(address);
            if (v4 && parsed.getAddress().length != 4) return null;
            return parsed;
        } catch (UnknownHostException | RuntimeException e) {
            return null;
        }
    }
}
