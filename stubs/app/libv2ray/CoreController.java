// Stand-in for the Xray core's gomobile binding (libv2ray), which no registry serves. It reads the
// config JSON it is started with, listens on its SOCKS5 inbound (no auth, CONNECT by domain or IP)
// and carries each CONNECT through the first outbound's address:port (the app's protected bridge
// or engine) to the VPN server stand-in, in the framing of Wire: over TCP for the TCP protocols
// (VLESS, VMess, Trojan, Shadowsocks, MASQUE), over Wire.Mux datagram streams for the Hysteria
// family and WireGuard. An outbound whose sockopt.dialerProxy names another outbound is carried
// inside a stream of that one: one header per hop, outermost first.
package libv2ray;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    /** Each SOCKS client with the upstream it is carried over (itself until there is one). */
    private final Map<Socket, Closeable> open = new ConcurrentHashMap<>();
    private volatile boolean running;
    private ServerSocket listener;
    private Wire.Mux mux;
    /** The outbounds each stream goes through, the one the bridge reaches first. */
    private final List<Hop> hops = new ArrayList<>();

    /** One outbound: the credential the server checks, where it goes, and over what. */
    private static final class Hop {
        final String credential;
        final InetSocketAddress address;
        final boolean datagrams;

        Hop(String credential, InetSocketAddress address, boolean datagrams) {
            this.credential = credential;
            this.address = address;
            this.datagrams = datagrams;
        }
    }

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    /**
     * Only the first inbound whose protocol is socks is served, and tunFd is never read; the Xray
     * core starts every inbound that the config lists.
     */
    public synchronized void startLoop(String config, int tunFd) throws Exception {
        if (running) throw new Exception("core is already running");
        JSONObject root = new JSONObject(config);
        JSONObject inbound = null;
        JSONArray inbounds = root.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length() && inbound == null; i++) {
            if ("socks".equals(inbounds.getJSONObject(i).optString("protocol"))) {
                inbound = inbounds.getJSONObject(i);
            }
        }
        if (inbound == null) throw new Exception("config has no SOCKS inbound");
        JSONObject socks = inbound.optJSONObject("settings");
        // Xray's SOCKS inbound also accepts auth "password" with its accounts, but here any auth
        // other than noauth makes startup fail.
        if (socks != null && !"noauth".equals(socks.optString("auth", "noauth"))) {
            throw new Exception("the core stand-in serves SOCKS without authentication only");
        }
        JSONArray outbounds = root.getJSONArray("outbounds");
        // Only the first outbound, with its dialerProxy chain, ever carries traffic, and the
        // routing section is never read; Xray picks an outbound per connection by its routing
        // rules and falls back to the first one only when no rule matches.
        JSONObject outbound = outbounds.getJSONObject(0);
        String protocol = outbound.getString("protocol");
        hops.clear();
        hops.add(hop(outbound));
        for (String via = dialerProxy(outbound); !via.isEmpty(); via = dialerProxy(outbound)) {
            outbound = null;
            for (int i = 0; i < outbounds.length() && outbound == null; i++) {
                if (via.equals(outbounds.getJSONObject(i).optString("tag"))) {
                    outbound = outbounds.getJSONObject(i);
                }
            }
            if (outbound == null || hops.size() == outbounds.length()) {
                throw new Exception("no outbound to dial through: " + via);
            }
            hops.add(0, hop(outbound));
        }
        InetSocketAddress upstream = hops.get(0).address;
        boolean datagrams = hops.get(0).datagrams;
        if (upstream.isUnresolved()) throw new Exception("unresolved outbound address");
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName(
                inbound.optString("listen", "127.0.0.1")), inbound.getInt("port")), 64);
        try {
            mux = datagrams ? Wire.Mux.client(upstream) : null;
        } catch (IOException e) {
            listener.close();
            throw e;
        }
        running = true;
        Wire.daemon("core-socks", this::accept);
        handler.startup();
        JSONObject dns = root.optJSONObject("dns");
        // The dns section is only echoed in this status text; nothing here resolves through those
        // servers, and a requested domain is passed on as a name.
        handler.onEmitStatus(0, "socks " + listener.getLocalPort() + " -> " + protocol
                + (hops.size() > 1 ? " via " + (hops.size() - 1) + " hop(s)" : "")
                + (datagrams ? " over UDP " : " over TCP ") + upstream.getPort()
                + "; dns " + (dns == null ? "[]" : dns.optJSONArray("servers")));
    }

    private static Hop hop(JSONObject outbound) throws Exception {
        String protocol = outbound.getString("protocol");
        JSONObject settings = outbound.getJSONObject("settings");
        JSONObject stream = outbound.optJSONObject("streamSettings");
        switch (protocol) {
            case "vless":
            case "vmess": {
                JSONObject server = settings.getJSONArray("vnext").getJSONObject(0);
                return hop(server.getJSONArray("users").getJSONObject(0).getString("id"),
                        server, false);
            }
            case "trojan":
            case "shadowsocks": {
                JSONObject server = settings.getJSONArray("servers").getJSONObject(0);
                return hop(server.getString("password"), server, false);
            }
            case "masque":
                return hop(stream.getJSONObject("masqueSettings").getString("pass"), settings,
                        false);
            case "hysteria":
                return hop(stream.getJSONObject("hysteriaSettings").getString("auth"), settings,
                        true);
            case "wireguard": {
                JSONObject peer = settings.getJSONArray("peers").getJSONObject(0);
                String endpoint = peer.getString("endpoint");
                int colon = endpoint.lastIndexOf(':');
                return new Hop(peer.getString("preSharedKey"), new InetSocketAddress(
                        endpoint.substring(0, colon),
                        Integer.parseInt(endpoint.substring(colon + 1))), true);
            }
            // Xray also has outbounds such as freedom, blackhole, http and socks, but any protocol
            // besides the five cases above makes startup fail here.
            default:
                throw new Exception("the core stand-in does not carry " + protocol);
        }
    }

    private static Hop hop(String credential, JSONObject server, boolean datagrams)
            throws Exception {
        return new Hop(credential, new InetSocketAddress(server.getString("address"),
                server.getInt("port")), datagrams);
    }

    private static String dialerProxy(JSONObject outbound) {
        JSONObject stream = outbound.optJSONObject("streamSettings");
        JSONObject sockopt = stream == null ? null : stream.optJSONObject("sockopt");
        return sockopt == null ? "" : sockopt.optString("dialerProxy");
    }

    public synchronized void stopLoop() throws Exception {
        if (!running) return;
        running = false;
        listener.close();
        if (mux != null) mux.close();
        for (Map.Entry<Socket, Closeable> entry : open.entrySet()) {
            closeQuietly(entry.getKey());
            closeQuietly(entry.getValue());
        }
        open.clear();
        handler.shutdown();
    }

    public boolean getIsRunning() {
        return running;
    }

    private void accept() {
        while (running) {
            try {
                Socket client = listener.accept();
                Wire.daemon("core-connection", () -> serve(client));
            } catch (IOException e) {
                if (listener.isClosed()) return;
            }
        }
    }

    /** One SOCKS5 connection: greeting, CONNECT request, then the carried stream. */
    private void serve(Socket client) {
        open.put(client, client);
        try {
            client.setSoTimeout(10_000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            boolean noAuth = false;
            for (int methods = in.readUnsignedByte(); methods > 0; methods--) {
                noAuth |= in.readUnsignedByte() == 0;
            }
            out.write(new byte[] {5, (byte) (noAuth ? 0 : 0xff)});
            if (!noAuth || in.readUnsignedByte() != 5) return;
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            String host;
            if (type == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else if (type == 1 || type == 4) {
                byte[] address = new byte[type == 1 ? 4 : 16];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            } else {
                reply(out, 8);
                return;
            }
            int port = in.readUnsignedShort();
            // Only CONNECT is carried, and UDP ASSOCIATE gets reply 7; Xray's SOCKS inbound can
            // relay UDP when its udp setting is on.
            if (command != 1) {
                reply(out, 7);
                return;
            }
            Wire.Side carried = connect(client, host, port, out);
            if (carried == null) return;
            client.setSoTimeout(0);
            Wire.relay(Wire.Side.of(client), carried, null, null);
        } catch (Exception e) {
            if (running) handler.onEmitStatus(1, "connection failed: " + e);
        } finally {
            closeQuietly(client);
            closeQuietly(open.remove(client));
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /**
     * Opens the carried stream through the outbound, sends one header per hop (each naming the
     * next hop, the last the target) and answers the SOCKS client with the servers' verdict.
     * Returns null when a server refused.
     */
    private Wire.Side connect(Socket client, String host, int port, OutputStream out)
            throws IOException {
        Wire.Side side;
        Socket socket = null;
        if (mux != null) {
            Wire.Mux.Stream stream = mux.open();
            open.put(client, stream);
            side = Wire.Side.of(stream);
        } else {
            socket = new Socket();
            open.put(client, socket);
            socket.connect(hops.get(0).address, 7_000);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(10_000);
            side = Wire.Side.of(socket);
        }
        int status = Wire.OK;
        for (int i = 0; i < hops.size() && status == Wire.OK; i++) {
            InetSocketAddress next = i + 1 < hops.size() ? hops.get(i + 1).address : null;
            Wire.writeHeader(side.out, hops.get(i).credential,
                    next == null ? host : next.getHostString(),
                    next == null ? port : next.getPort());
            status = side.in.read();
        }
        if (socket != null) socket.setSoTimeout(0);
        if (status != Wire.OK) {
            reply(out, status == Wire.DENIED ? 2 : 5);
            return null;
        }
        reply(out, 0);
        return side;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }
}
