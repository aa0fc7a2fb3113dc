// Stands in for the phone's android.net.Network where Robolectric lacks it: openConnection(URL) and
// openConnection(URL, Proxy) open the connection through this JVM's own network (the private
// namespace stubs/netns-java makes), as the phone opens it through that network. The rest stays
// Robolectric's ShadowNetwork.
package standin.device;

import android.net.Network;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class DeviceNetwork extends ShadowNetwork {
    /** The device's networks carry no HTTP proxy of their own. */
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return PhysicalDns.bind(url.openConnection(Proxy.NO_PROXY));
    }

    @Implementation
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return PhysicalDns.bind(url.openConnection(proxy));
    }
}
