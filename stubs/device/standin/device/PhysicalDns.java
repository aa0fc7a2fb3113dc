// Stands in for the phone's per-network DNS on a physical (Wi-Fi / mobile) network: a connection
// opened on that Network looks its host up with that network's own DNS, never with the default
// network's (which is the VPN's while a tunnel is up, see TProxyService). The physical network's
// DNS answers from the hosts file the servers use too (-Dstandin.dns, set by stubs/netns-java).
package standin.device;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class PhysicalDns extends SSLSocketFactory {
    private final SSLSocketFactory tls;

    private PhysicalDns(SSLSocketFactory tls) {
        this.tls = tls;
    }

    /** Makes a direct HTTPS connection resolve its host on the physical network. */
    public static URLConnection bind(URLConnection connection) {
        if (connection instanceof HttpsURLConnection && System.getProperty("standin.dns") != null) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(new PhysicalDns(https.getSSLSocketFactory()));
        }
        return connection;
    }

    static InetAddress lookup(String host) throws IOException {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.dns")))) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < fields.length; i++) {
                if (fields[i].equalsIgnoreCase(host)) return InetAddress.getByName(fields[0]);
            }
        }
        throw new UnknownHostException(host);
    }

    /** The direct connection's plain socket: HttpsURLConnection then layers TLS over it. */
    @Override public Socket createSocket() {
        return new Socket() {
            @Override public void connect(SocketAddress endpoint, int timeout) throws IOException {
                InetSocketAddress target = (InetSocketAddress) endpoint;
                String host = target.getHostString();
                super.connect(new InetSocketAddress(host.matches("[0-9.]+|.*:.*")
                        ? target.getAddress() : lookup(host), target.getPort()), timeout);
            }
        };
    }

    @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        return tls.createSocket(socket, host, port, autoClose);
    }

    @Override public Socket createSocket(String host, int port) throws IOException {
        return tls.createSocket(lookup(host), port);
    }

    @Override public Socket createSocket(String host, int port, InetAddress local, int localPort)
            throws IOException {
        return tls.createSocket(lookup(host), port, local, localPort);
    }

    @Override public Socket createSocket(InetAddress host, int port) throws IOException {
        return tls.createSocket(host, port);
    }

    @Override public Socket createSocket(InetAddress host, int port, InetAddress local,
                                         int localPort) throws IOException {
        return tls.createSocket(host, port, local, localPort);
    }

    @Override public String[] getDefaultCipherSuites() {
        return tls.getDefaultCipherSuites();
    }

    @Override public String[] getSupportedCipherSuites() {
        return tls.getSupportedCipherSuites();
    }
}
