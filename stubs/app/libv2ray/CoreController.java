// Stand-in for the Xray core's gomobile binding (libv2ray), which no registry serves. It reads the
// config JSON it is started with, listens on its SOCKS5 inbound (no auth, CONNECT by domain or IP)
// and carries each CONNECT through the first outbound's address:port (the app's protected bridge
// or engine) to the VPN server stand-in, in the framing of Wire: over TCP for the TCP protocols,
// over Wire.Mux datagram streams for the Hysteria family.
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
    private InetSocketAddress upstream;
    private String credential;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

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
        if (socks != null && !"noauth".equals(socks.optString("auth", "noauth"))) {
            throw new Exception("the core stand-in serves SOCKS without authentication only");
        }
        JSONObject outbound = root.getJSONArray("outbounds").getJSONObject(0);
        String protocol = outbound.getString("protocol");
        JSONObject settings = outbound.getJSONObject("settings");
        JSONObject stream = outbound.optJSONObject("streamSettings");
        if (stream != null && stream.optJSONObject("sockopt") != null
                && stream.getJSONObject("sockopt").has("dialerProxy")) {
            throw new Exception("the core stand-in does not chain outbounds");
        }
        JSONObject server;
        boolean datagrams = false;
        switch (protocol) {
            case "vless":
            case "vmess":
                server = settings.getJSONArray("vnext").getJSONObject(0);
                credential = server.getJSONArray("users").getJSONObject(0).getString("id");
                break;
            case "trojan":
            case "shadowsocks":
                server = settings.getJSONArray("servers").getJSONObject(0);
                credential = server.getString("password");
                break;
            case "hysteria":
                server = settings;
                credential = stream.getJSONObject("hysteriaSettings").getString("auth");
                datagrams = true;
                break;
            default:
                throw new Exception("the core stand-in does not carry " + protocol);
        }
        upstream = new InetSocketAddress(server.getString("address"), server.getInt("port"));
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
        handler.onEmitStatus(0, "socks " + listener.getLocalPort() + " -> " + protocol
                + (datagrams ? " over UDP " : " over TCP ") + upstream.getPort()
                + "; dns " + (dns == null ? "[]" : dns.optJSONArray("servers")));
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
     * Opens the carried stream through the outbound, sends the header and answers the SOCKS
     * client with the server's verdict. Returns null when the server refused.
     */
    private Wire.Side connect(Socket client, String host, int port, OutputStream out)
            throws IOException {
        Wire.Side side;
        int status;
        if (mux != null) {
            Wire.Mux.Stream stream = mux.open();
            open.put(client, stream);
            Wire.writeHeader(stream.out, credential, host, port);
            status = stream.in.read();
            side = Wire.Side.of(stream);
        } else {
            Socket socket = new Socket();
            open.put(client, socket);
            socket.connect(upstream, 7_000);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(10_000);
            Wire.writeHeader(socket.getOutputStream(), credential, host, port);
            status = socket.getInputStream().read();
            socket.setSoTimeout(0);
            side = Wire.Side.of(socket);
        }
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
