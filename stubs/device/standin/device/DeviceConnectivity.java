// Stands in for the phone's connectivity: at boot one validated Wi-Fi network (INTERNET, VALIDATED,
// NOT_SUSPENDED, NOT_VPN, NOT_RESTRICTED, NOT_VCN_MANAGED, TRANSPORT_WIFI) is connected and the
// default network, and mobile data is off, where Robolectric's default is an unvalidated mobile
// network. It is set up when a ConnectivityManager is made after a reset; everything else stays
// Robolectric's ShadowConnectivityManager (tests may change the networks with its setters). Later
// the phone may leave the Wi-Fi for mobile data, told to the registered callbacks as the OS tells
// them (wifiToCellular).
package standin.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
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
            setNetworkCapabilities(getActiveNetwork(), validated(NetworkCapabilities.TRANSPORT_WIFI,
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
        }
    }

    /**
     * Mobile data takes over from the Wi-Fi, as the OS does when the Wi-Fi goes: a validated LTE
     * network comes up (onAvailable, onCapabilitiesChanged, onLinkPropertiesChanged), then the
     * Wi-Fi is lost (onLost) and leaves getAllNetworks. The new network becomes the active one,
     * unless a VPN is up: that stays active and falls back to the new network when it closes.
     * Every callback is told on the main looper; the app's one asks for INTERNET and NOT_VPN,
     * which both networks have. Returns the mobile network.
     */
    public Network wifiToCellular() {
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true,
                NetworkInfo.State.CONNECTED);
        Network cellular = ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE);
        Network lost = getNetworkInfo(ConnectivityManager.TYPE_WIFI) == wifi
                ? ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI) : null;
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("rmnet_data0");
        Handler main = new Handler(Looper.getMainLooper());
        synchronized (DeviceConnectivity.class) {
            addNetwork(cellular, mobile);
            setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
            setLinkProperties(cellular, link);
            // Robolectric posts onAvailable and onCapabilitiesChanged to the matching callbacks.
            setNetworkCapabilities(cellular, validated(NetworkCapabilities.TRANSPORT_CELLULAR));
            for (ConnectivityManager.NetworkCallback callback : getNetworkCallbacks()) {
                main.post(() -> callback.onLinkPropertiesChanged(cellular, link));
            }
            synchronized (DeviceVpnBuilder.class) {
                if (!DeviceVpnBuilder.underlying(mobile)) setActiveNetworkInfo(mobile);
            }
            if (lost == null) return cellular;
            wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
            setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            removeNetwork(lost);
            setNetworkCapabilities(lost, null);
            setLinkProperties(lost, null);
            for (ConnectivityManager.NetworkCallback callback : getNetworkCallbacks()) {
                main.post(() -> callback.onLost(lost));
            }
        }
        return cellular;
    }

    /** A validated, unrestricted, non-VPN internet network of the given transport. */
    private static NetworkCapabilities validated(int transport, int... more) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadow = Shadow.extract(caps);
        shadow.addTransportType(transport);
        for (int c : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                // Every network but a VCN's has it; callbacks' requests ask for it since Android 12.
                NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED}) {
            shadow.addCapability(c);
        }
        for (int c : more) shadow.addCapability(c);
        return caps;
    }
}
