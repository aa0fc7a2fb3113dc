// Stands in for the "what is my IP" sites the app's exit check asks, HTTPS on 443 at the addresses
// stubs/hosts gives them: api.ipify.org `GET /` answers the caller's address as text/plain;
// www.cloudflare.com `GET /cdn-cgi/trace` answers key=value lines with one `ip=<caller's address>`.
// The address is the source address of the TCP connection, never a fixed value.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import libv2ray.Wire;

public final class ExitEcho {
    private ExitEcho() {
    }

    public static void start(SSLContext tls) throws IOException {
        for (String site : new String[] {"api.ipify.org", "www.cloudflare.com"}) {
            SSLServerSocket listener = (SSLServerSocket) tls.getServerSocketFactory()
                    .createServerSocket();
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(InetAddress.getByName(site), 443), 64);
            Wire.daemon("exit-echo", () -> {
                while (!listener.isClosed()) {
                    try {
                        Socket client = listener.accept();
                        Wire.daemon("exit-echo", () -> answer(client, site));
                    } catch (IOException e) {
                        // One failed accept does not stop the site.
                    }
                }
            });
        }
    }

    private static void answer(Socket client, String site) {
        try (Socket socket = client) {
            socket.setSoTimeout(10_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.US_ASCII));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String host = null, agent = "";
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Host")) host = value;
                if (name.equalsIgnoreCase("User-Agent")) agent = value;
            }
            String caller = socket.getInetAddress().getHostAddress();
            String body = null;
            if (request.length == 3 && "GET".equals(request[0]) && site.equals(host)) {
                if (site.equals("api.ipify.org") && request[1].equals("/")) {
                    body = caller;
                } else if (site.equals("www.cloudflare.com")
                        && request[1].equals("/cdn-cgi/trace")) {
                    // The trace body holds only the keys h, ip, ts, visit_scheme, uag and http,
                    // with http always http/1.1, unlike Cloudflare's real trace, which also gives
                    // keys such as loc, colo and tls and reports the protocol actually used.
                    body = "h=" + site + "\nip=" + caller + "\nts="
                            + System.currentTimeMillis() / 1000.0 + "\nvisit_scheme=https\nuag="
                            + agent + "\nhttp=http/1.1\n";
                }
            }
            byte[] content = (body == null ? "not found\n" : body)
                    .getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            // Each connection answers one request and is then closed, whereas the real sites can
            // keep an HTTPS connection open for further requests.
            out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                    + "\r\nContent-Type: text/plain\r\nContent-Length: " + content.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(content);
            out.flush();
        } catch (IOException e) {
            // The caller went away.
        }
    }
}
