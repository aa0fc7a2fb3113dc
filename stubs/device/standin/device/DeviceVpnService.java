// Stands in for the phone's VpnService parts that Robolectric lacks: protect(DatagramSocket), which
// the UDP bridge needs before it binds a datagram socket to the physical network. The VPN
// permission stays Robolectric's: prepare() answers the system dialog's intent until the user has
// accepted it (tests then call ShadowVpnService.setPrepareResult(null)).
package standin.device;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class DeviceVpnService extends ShadowVpnService {
    /** Here every socket already leaves by the physical network, so only a closed one fails. */
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return socket != null && !socket.isClosed();
    }
}
