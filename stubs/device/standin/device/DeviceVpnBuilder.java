// Stands in for the phone's VpnService.Builder parts that Robolectric lacks: the String forms of
// addAddress / addRoute / addDnsServer (Android's numeric-literal parser is missing), the installed
// app check of addDisallowedApplication, and establish(), which the OS answers with the TUN's
// descriptor: here a real open ParcelFileDescriptor, while a VPN network (TRANSPORT_VPN, the
// builder's addresses and DNS servers in its LinkProperties) becomes the active network. Closing the
// descriptor takes the VPN network down and makes the previous (or since changed) physical network
// active again, as the OS does.
// Without VPN permission establish() answers null, as the OS does.
package standin.device;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class DeviceVpnBuilder {
    /** The TUN of the VPN network that is up, and the network that was active before it. */
    private static Tun current;
    private static NetworkInfo previous;

    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real.addDnsServer(numeric(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        service().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnService service = service();
        if (VpnService.prepare(service) != null) return null;
        List<LinkAddress> addresses = ReflectionHelpers.getField(real, "mAddresses");
        VpnConfig config = ReflectionHelpers.getField(real, "mConfig");
        if (addresses.isEmpty()) throw new IllegalArgumentException("At least one address must be specified");
        File device = new File(service.getCacheDir(), "tun0");
        Tun tun = new Tun(ParcelFileDescriptor.open(device,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE),
                device.toPath().toRealPath());
        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = Shadow.extract(connectivity);
        synchronized (DeviceVpnBuilder.class) {
            if (current == null) previous = connectivity.getActiveNetworkInfo();
            current = tun;
            shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true,
                    NetworkInfo.State.CONNECTED));
            Network vpn = connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            ShadowNetworkCapabilities caps = Shadow.extract(capabilities);
            caps.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            caps.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            for (int capability : new int[] {NetworkCapabilities.NET_CAPABILITY_INTERNET,
                    NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
                    NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED}) {
                caps.addCapability(capability);
            }
            LinkProperties link = new LinkProperties();
            link.setInterfaceName("tun0");
            for (LinkAddress address : addresses) link.addLinkAddress(address);
            for (String dns : config.dnsServers) link.addDnsServer(numeric(dns));
            shadow.setLinkProperties(vpn, link);
            shadow.setNetworkCapabilities(vpn, capabilities);
            tun.network = vpn;
            tun.connectivity = shadow;
        }
        return tun;
    }

    /**
     * The physical network under an up VPN changed: closing the VPN then makes this one active.
     * False when no VPN is up.
     */
    static synchronized boolean underlying(NetworkInfo network) {
        if (current == null) return false;
        previous = network;
        return true;
    }

    @Resetter
    public static synchronized void reset() {
        current = null;
        previous = null;
    }

    private VpnService service() {
        return ReflectionHelpers.getField(real, "this$0");
    }

    /** As Android's InetAddress.parseNumericAddress: literals only, never a name lookup. */
    private static InetAddress numeric(String address) {
        if (address == null || !address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }

    /** The TUN descriptor; closing it takes its VPN network down. */
    private static final class Tun extends ParcelFileDescriptor {
        private final ParcelFileDescriptor file;
        private final Path device;
        private volatile boolean closed;
        Network network;
        ShadowConnectivityManager connectivity;

        Tun(ParcelFileDescriptor file, Path device) {
            super(file);
            this.file = file;
            this.device = device;
        }

        /** The number the kernel gave this open descriptor (found in /proc/self/fd). */
        @Override
        public int getFd() {
            File[] open = new File("/proc/self/fd").listFiles();
            for (File fd : open == null || closed ? new File[0] : open) {
                try {
                    if (Files.readSymbolicLink(fd.toPath()).equals(device)) {
                        return Integer.parseInt(fd.getName());
                    }
                } catch (IOException | RuntimeException gone) {
                    // Descriptors come and go while the folder is read.
                }
            }
            throw new IllegalStateException("TUN descriptor is closed");
        }

        @Override
        public void close() throws IOException {
            try {
                closed = true;
                // Closes the kernel descriptor itself (Robolectric's close needs reflection into
                // java.io that Java 17 refuses).
                new FileOutputStream(file.getFileDescriptor()).close();
            } finally {
                synchronized (DeviceVpnBuilder.class) {
                    if (current == this) {
                        current = null;
                        connectivity.removeNetwork(network);
                        connectivity.setLinkProperties(network, null);
                        if (previous != null) connectivity.setActiveNetworkInfo(previous);
                        previous = null;
                    }
                }
            }
        }
    }
}
