// Stands in for the VPN servers behind the leases: TCP and UDP on 35448, 35452 (the German XHTTP
// port), 35454 (the chained Netherlands ingress) and 35463 (MASQUE) at each node address. The
// servers read the core stand-in's stream header (libv2ray.Wire; over UDP through Wire.Mux),
// accept only a live lease from Leases (credential = the profile id, or its password, or the
// WireGuard preshared key), dial the target from the lease's host address, so that the exit echo
// sees that address as the source, and then carry raw bytes both ways. Also stands in for the
// Romania ingress at 203.0.113.10, which RomaniaEntry uses for strict countries: datagrams on 443
// go on to the German server, on 8443 to the Netherlands server, and TCP on 443 to the German
// XHTTP port; and for the Netherlands relay of "Germany via Netherlands" at 203.0.113.10:45452,
// TCP on to the German XHTTP port.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import libv2ray.Wire;

public final class VpnServer {
    static final String[] HOSTS = {"203.0.113.10", "203.0.113.20", "203.0.113.30"};
    static final int[] PORTS = {35448, 35452, 35454, 35463};
    static final String INGRESS = "203.0.113.10";

    private VpnServer() {
    }

    public static void start() throws IOException {
        for (String host : HOSTS) for (int port : PORTS) {
            InetSocketAddress address = new InetSocketAddress(host, port);
            ServerSocket tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(address, 128);
            Wire.daemon("vpn-server", () -> {
                while (true) {
                    try {
                        Socket socket = tcp.accept();
                        Wire.Side side = Wire.Side.of(socket);
                        Wire.daemon("vpn-server", () -> carry(side));
                    } catch (IOException e) {
                        if (tcp.isClosed()) return;
                    }
                }
            });
            Wire.Mux.server(new DatagramSocket(address),
                    stream -> carry(Wire.Side.of(stream)));
        }
        forwardUdp(new InetSocketAddress(INGRESS, 443), new InetSocketAddress(HOSTS[1], 35448));
        forwardUdp(new InetSocketAddress(INGRESS, 8443), new InetSocketAddress(HOSTS[0], 35448));
        forwardTcp(new InetSocketAddress(INGRESS, 443), new InetSocketAddress(HOSTS[1], 35452));
        forwardTcp(new InetSocketAddress(INGRESS, 45452), new InetSocketAddress(HOSTS[1], 35452));
    }

    /** Ingress or relay: each TCP connection is carried on to the exit as it is. */
    private static void forwardTcp(InetSocketAddress at, InetSocketAddress exit)
            throws IOException {
        ServerSocket ingress = new ServerSocket();
        ingress.setReuseAddress(true);
        ingress.bind(at, 128);
        Wire.daemon("vpn-server", () -> {
            while (true) {
                try {
                    Socket client = ingress.accept(), next = new Socket();
                    Wire.daemon("vpn-server", () -> {
                        try {
                            next.connect(exit, 5_000);
                            Wire.relay(Wire.Side.of(client), Wire.Side.of(next), null, null);
                        } catch (IOException e) {
                            close(client);
                            close(next);
                        }
                    });
                } catch (IOException e) {
                    // One failed accept does not stop the ingress.
                }
            }
        });
    }

    /** Ingress: each client address gets its own socket towards the exit, replies go back. */
    private static void forwardUdp(InetSocketAddress at, InetSocketAddress exit) throws IOException {
        DatagramSocket listener = new DatagramSocket(at);
        Map<SocketAddress, DatagramSocket> flows = new ConcurrentHashMap<>();
        Wire.daemon("vpn-server", () -> {
            byte[] buffer = new byte[65535];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (true) {
                try {
                    packet.setLength(buffer.length);
                    listener.receive(packet);
                    SocketAddress client = packet.getSocketAddress();
                    DatagramSocket flow = flows.get(client);
                    if (flow == null) {
                        DatagramSocket created = new DatagramSocket();
                        created.connect(exit);
                        flows.put(client, flow = created);
                        Wire.daemon("vpn-server", () -> {
                            byte[] reply = new byte[65535];
                            DatagramPacket back = new DatagramPacket(reply, reply.length);
                            try {
                                created.setSoTimeout(120_000);
                                while (true) {
                                    back.setLength(reply.length);
                                    created.receive(back);
                                    listener.send(new DatagramPacket(reply, back.getLength(),
                                            client));
                                }
                            } catch (IOException idle) {
                                flows.remove(client, created);
                                created.close();
                            }
                        });
                    }
                    flow.send(new DatagramPacket(buffer, packet.getLength()));
                } catch (IOException e) {
                    // A lost datagram is the client's to resend.
                }
            }
        });
    }

    /** One carried connection: header, lease check, dial from the lease host, relay. */
    private static void carry(Wire.Side carrier) {
        Socket target = new Socket();
        try {
            String[] header = Wire.readHeader(carrier.in);
            String profile = header[0].matches("[0-9a-f-]{36}")
                    ? header[0] : Control.profileOfPassword(header[0]);
            Leases.Entry lease = profile == null ? null : Leases.find(profile);
            if (lease == null || !lease.live(System.currentTimeMillis() / 1000)) {
                answer(carrier, Wire.DENIED);
                return;
            }
            try {
                target.bind(new InetSocketAddress(lease.host, 0));
                target.connect(new InetSocketAddress(header[1], Integer.parseInt(header[2])),
                        5_000);
            } catch (IOException unreachable) {
                answer(carrier, Wire.UNREACHABLE);
                return;
            }
            answer(carrier, Wire.OK);
            Wire.relay(carrier, Wire.Side.of(target), null, null);
        } catch (Exception e) {
            // The client went away before its header was complete.
        } finally {
            carrier.close();
            try {
                target.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void answer(Wire.Side carrier, int status) throws IOException {
        carrier.out.write(status);
        carrier.out.flush();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
