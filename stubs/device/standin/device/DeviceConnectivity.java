// Stands in for the phone's connectivity at boot: one validated Wi-Fi network (INTERNET, VALIDATED,
// NOT_SUSPENDED, NOT_VPN, NOT_RESTRICTED, TRANSPORT_WIFI) is connected and the default network, and
// mobile data is off, where Robolectric's default is an unvalidated mobile network. It is set up
// when a ConnectivityManager is made after a reset; everything else stays Robolectric's
// ShadowConnectivityManager (tests may change the networks with its setters).
package standin.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ConnectivityManager.class)
public class DeviceConnectivity extends ShadowConnectivityManager {
    /** The Wi-Fi info installed since Robolectric's last reset of its connectivity state. */
    private static NetworkInfo wifi;
    @RealObject private ConnectivityManager real;

    @Implementation
    protected void __constructor__(Context context, IConnectivityManager service) {
        Shadow.invokeConstructor(ConnectivityManager.class, real,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(IConnectivityManager.class, service));
        synchronized (DeviceConnectivity.class) {
            if (wifi != null && getNetworkInfo(ConnectivityManager.TYPE_WIFI) == wifi) return;
            wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            for (Network n : getAllNetworks()) {
                NetworkInfo info = getNetworkInfo(n);
                if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) removeNetwork(n);
            }
            setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                    NetworkInfo.State.DISCONNECTED));
            setActiveNetworkInfo(wifi);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            ShadowNetworkCapabilities shadow = Shadow.extract(caps);
            shadow.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            for (int c : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET,
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
                    NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                    NetworkCapabilities.NET_CAPABILITY_TRUSTED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED}) {
                shadow.addCapability(c);
            }
            setNetworkCapabilities(getActiveNetwork(), caps);
        }
    }
}
