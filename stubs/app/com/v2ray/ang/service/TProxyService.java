// Stand-in for the native packet handler (hev-socks5-tunnel behind TProxyService), which no
// registry serves. On a phone it reads the TUN and carries each TCP flow into the core's SOCKS5
// port. A JVM's sockets cannot be routed into a TUN, so this one works as a fake-DNS tunnel: while
// it runs, it answers the phone's name lookups (the JVM's hosts file, -Djdk.net.hosts.file, which
// stubs/netns-java gives the app's JVM) with an address of its own per name, listens there on 443,
// and relays each connection, by the looked-up name, through the SOCKS5 address and port that its
// tunnel.yaml names. Stopping restores the physical network's answers.
package com.v2ray.ang.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import libv2ray.Wire;

public final class TProxyService {
    private static final int PORT = 443;
    private static final List<ServerSocket> listeners = new ArrayList<>();
    private static final Map<Socket, Socket> open = new ConcurrentHashMap<>();
    private static final AtomicLong txPackets = new AtomicLong(), txBytes = new AtomicLong();
    private static final AtomicLong rxPackets = new AtomicLong(), rxBytes = new AtomicLong();
    /** The hosts file as the physical network's DNS answers it, read at the first start. */
    private static String physicalAnswers;
    private static volatile boolean running;

    private TProxyService() {
    }

    public static synchronized boolean TProxyStartService(String configPath, int fd) {
        TProxyStopService();
        for (AtomicLong counter : new AtomicLong[] {txPackets, txBytes, rxPackets, rxBytes}) {
            counter.set(0);
        }
        String resolver = System.getProperty("jdk.net.hosts.file");
        try {
            InetSocketAddress socks = socksAddress(Paths.get(configPath));
            if (fd < 0 || socks == null || resolver == null) return false;
            Path hosts = Paths.get(resolver);
            if (physicalAnswers == null) physicalAnswers = Files.readString(hosts);
            StringBuilder answers = new StringBuilder(
                    "# answered through the VPN by the packet handler stand-in\n");
            int next = 0;
            for (String line : physicalAnswers.split("\n")) {
                String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
                for (int i = 1; i < fields.length; i++) {
                    if (fields[i].equals("localhost")) {
                        answers.append(fields[0]).append(" localhost\n");
                        continue;
                    }
                    String address = "127.18.0." + ++next;
                    ServerSocket listener = new ServerSocket();
                    listener.setReuseAddress(true);
                    listener.bind(new InetSocketAddress(address, PORT), 64);
                    listeners.add(listener);
                    String name = fields[i];
                    Wire.daemon("tun2socks", () -> accept(listener, name, socks));
                    answers.append(address).append(' ').append(name).append('\n');
                }
            }
            answer(hosts, answers.toString());
            running = true;
            return true;
        } catch (IOException | RuntimeException e) {
            TProxyStopService();
            return false;
        }
    }

    public static synchronized void TProxyStopService() {
        running = false;
        for (ServerSocket listener : listeners) close(listener);
        listeners.clear();
        for (Map.Entry<Socket, Socket> flow : open.entrySet()) {
            close(flow.getKey());
            close(flow.getValue());
        }
        open.clear();
        String resolver = System.getProperty("jdk.net.hosts.file");
        if (physicalAnswers != null && resolver != null) {
            try {
                answer(Paths.get(resolver), physicalAnswers);
            } catch (IOException ignored) {
            }
        }
    }

    public static boolean TProxyIsRunning() {
        return running;
    }

    /** As hev-socks5-tunnel: {tx packets, tx bytes, rx packets, rx bytes}; a packet is a read. */
    public static long[] TProxyGetStats() {
        return new long[] {txPackets.get(), txBytes.get(), rxPackets.get(), rxBytes.get()};
    }

    /** The socks5 section's address and port from tunnel.yaml. */
    private static InetSocketAddress socksAddress(Path config) throws IOException {
        String section = "", address = null;
        int port = -1;
        for (String line : Files.readAllLines(config, StandardCharsets.UTF_8)) {
            if (!line.startsWith(" ")) {
                section = line.trim();
                continue;
            }
            String[] pair = line.trim().split(":\\s*", 2);
            if (!section.equals("socks5:") || pair.length != 2) continue;
            String value = pair[1].replaceAll("^'|'$", "");
            if (pair[0].equals("address")) address = value;
            if (pair[0].equals("port")) port = Integer.parseInt(value);
        }
        return address == null || port < 1 || port > 65535
                ? null : new InetSocketAddress(address, port);
    }

    /** Replaces the resolver's answers in one step, so no lookup sees a half-written file. */
    private static void answer(Path hosts, String content) throws IOException {
        Path next = hosts.resolveSibling(hosts.getFileName() + ".next");
        Files.writeString(next, content);
        Files.move(next, hosts, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static void accept(ServerSocket listener, String name, InetSocketAddress socks) {
        while (!listener.isClosed()) {
            try {
                Socket app = listener.accept();
                Wire.daemon("tun2socks-flow", () -> carry(app, name, socks));
            } catch (IOException e) {
                // Closed by TProxyStopService, or one failed accept.
            }
        }
    }

    /** One flow: SOCKS5 CONNECT name:443 on the core's port, then relay with counting. */
    private static void carry(Socket app, String name, InetSocketAddress socks) {
        Socket proxy = new Socket();
        open.put(app, proxy);
        try {
            proxy.connect(socks, 5_000);
            proxy.setSoTimeout(10_000);
            OutputStream out = proxy.getOutputStream();
            DataInputStream in = new DataInputStream(proxy.getInputStream());
            out.write(new byte[] {5, 1, 0});
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 0) return;
            byte[] host = name.getBytes(StandardCharsets.US_ASCII);
            byte[] request = new byte[7 + host.length];
            request[0] = 5;
            request[1] = 1;
            request[3] = 3;
            request[4] = (byte) host.length;
            System.arraycopy(host, 0, request, 5, host.length);
            request[5 + host.length] = (byte) (PORT >> 8);
            request[6 + host.length] = (byte) PORT;
            out.write(request);
            byte[] reply = new byte[4];
            in.readFully(reply);
            int type = reply[3];
            in.readFully(new byte[(type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()) + 2]);
            if (reply[1] != 0) return;
            proxy.setSoTimeout(0);
            Wire.relay(Wire.Side.of(app), Wire.Side.of(proxy), bytes -> {
                txPackets.incrementAndGet();
                txBytes.addAndGet(bytes);
            }, bytes -> {
                rxPackets.incrementAndGet();
                rxBytes.addAndGet(bytes);
            });
        } catch (IOException e) {
            // The core refused or went away; the app's socket is closed below.
        } finally {
            open.remove(app);
            close(app);
            close(proxy);
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
