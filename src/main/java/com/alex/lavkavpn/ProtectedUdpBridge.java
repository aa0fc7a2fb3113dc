/*
 * Relays UDP datagrams between clients on loopback and one remote endpoint, giving each client
 * address its own outbound socket (a Flow). The constructor binds a loopback listener and starts
 * an upload thread. That thread reads client datagrams, finds or creates the client's Flow under
 * the flows lock, and forwards each datagram through that flow's socket. Each new flow gets a
 * download thread that copies the server's replies back to the client through the listener. Idle
 * or closed flows are dropped by sweep(), which the upload loop runs at intervals, and close()
 * stops every socket.
 */
package com.alex.lavkavpn;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

final class ProtectedUdpBridge implements Closeable {
    /**
     * Runs on each new flow socket before it connects; an exception aborts creation of that flow
     * and is counted as an error by the upload loop.
     */
    interface Prepare { void apply(DatagramSocket socket) throws Exception; }

    private final DatagramSocket listener;
    private final InetSocketAddress remote;
    private final Prepare prepare;
    private final Consumer<String> log;
    private final int limit;
    private final long idleNanos;
    private final long sweepNanos;
    /**
     * Keyed by client socket address and guarded by synchronizing on the map itself; nextSweep is
     * only touched under the same lock.
     */
    private final Map<SocketAddress, Flow> flows = new HashMap<>();
    /**
     * sent and received count payload bytes, not datagrams.
     */
    private final AtomicLong sent = new AtomicLong(), received = new AtomicLong();
    private final AtomicLong total = new AtomicLong(), errors = new AtomicLong();
    private final AtomicLong refused = new AtomicLong(), expired = new AtomicLong();
    private long nextSweep;
    private volatile boolean closed;
    private static final long MAX_SWEEP_NANOS = 1_000_000_000L;

    ProtectedUdpBridge(InetSocketAddress remote, Prepare prepare,
                       Consumer<String> log) throws IOException {
        // The defaults are at most 32 concurrent flows, a 120 second idle expiry and an ephemeral
        // listen port.
        this(remote, prepare, log, 32, 120_000L, 0);
    }

    ProtectedUdpBridge(InetSocketAddress remote, Prepare prepare,
                       Consumer<String> log, int listenPort) throws IOException {
        this(remote, prepare, log, 32, 120_000L, listenPort);
    }

    ProtectedUdpBridge(InetSocketAddress remote, Prepare prepare,
                       Consumer<String> log, int limit,
                       long idleMillis) throws IOException {
        this(remote, prepare, log, limit, idleMillis, 0);
    }

    /** 0 использует эфемерный порт; фиксированный принимает только loopback. */
    ProtectedUdpBridge(InetSocketAddress remote, Prepare prepare,
                       Consumer<String> log, int limit,
                       long idleMillis, int listenPort) throws IOException {
        if (listenPort < 0 || listenPort > 65535
                || remote.isUnresolved()
                || limit < 1 || idleMillis < 1)
            throw new IllegalArgumentException(
                    "Invalid UDP bridge limits/endpoint");
        this.remote = remote;
        this.prepare = prepare;
        this.log = log;
        this.limit = limit;
        // Example: 120000 ms gives 1.2e11 ns of idle time, while sweepNanos is capped at one
        // second; with 300 ms, sweeps run every 300 ms.
        idleNanos = 1_000_000L * idleMillis;
        sweepNanos = Math.min(MAX_SWEEP_NANOS, idleNanos);
        nextSweep = System.nanoTime();
        listener = new DatagramSocket(new InetSocketAddress(
                InetAddress.getByName("127.0.0.1"), listenPort));
        // The timeout is clamped to 20..1000 ms so that the upload loop wakes up and sweeps even
        // with no traffic; 5 ms becomes 20, and 120000 ms becomes 1000.
        listener.setSoTimeout((int) Math.min(1000, Math.max(20, idleMillis)));
        listener.setReceiveBufferSize(1 << 18);
        listener.setSendBufferSize(1 << 18);
        // The upload thread starts only after every field is assigned, because it reads them
        // immediately.
        daemon("lavka-quic-up", this::upload);
    }

    int port() { return listener.getLocalPort(); }
    boolean noServerReply() {
        return sent.get() > 0 && received.get() == 0;
    }
    boolean isClosed() { return closed; }
    int active() { synchronized (flows) { return flows.size(); } }
    /** Remote server endpoint, or null once the bridge is closed. */
    InetSocketAddress pingPeer() { return closed ? null : remote; }
    String stats() {
        return "UDP/QUIC: всего " + total.get()
                + ", активно " + active() + "/" + limit
                + ", ошибок " + errors.get()
                + ", отказов по лимиту " + refused.get()
                + ", по таймауту " + expired.get()
                + "; шифрованных байт отправлено " + sent.get()
                + ", получено " + received.get();
    }

    private static void daemon(String name, Runnable work) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void upload() {
        // One buffer serves both packets, so a datagram is forwarded without copying.
        byte[] data = new byte[65535];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        DatagramPacket outgoing = new DatagramPacket(data, 0);
        try {
            while (!closed) {
                try {
                    // receive() shrinks the packet length to the last datagram, so the full
                    // capacity must be restored before each call.
                    packet.setLength(data.length);
                    listener.receive(packet);
                    // Only loopback senders are served; others are ignored.
                    if (!packet.getAddress().isLoopbackAddress())
                        continue;
                    Flow flow;
                    synchronized (flows) {
                        if (closed)
                            break;
                        long now = System.nanoTime();
                        // The subtraction keeps this comparison correct even if nanoTime wraps.
                        if (now - nextSweep >= 0) {
                            sweep(now);
                            nextSweep = now + sweepNanos;
                        }
                        flow = flows.get(packet.getSocketAddress());
                        if (flow == null) {
                            // At the limit, a datagram from an unknown client is dropped and
                            // counted as refused.
                            if (flows.size() >= limit) {
                                refused.incrementAndGet();
                                continue;
                            }
                            // Construction can throw from prepare or connect; the generic catch
                            // below counts it and the loop continues.
                            flow = new Flow(packet.getSocketAddress());
                            // If close() began while the flow was being built, its socket is
                            // closed here rather than registered.
                            if (closed) {
                                flow.socket.close();
                                break;
                            }
                            flows.put(flow.local, flow);
                            total.incrementAndGet();
                            Flow created = flow;
                            daemon("lavka-quic-down",
                                    () -> download(created));
                        }
                    }
                    flow.last = System.nanoTime();
                    outgoing.setData(packet.getData(),
                            packet.getOffset(), packet.getLength());
                    outgoing.setSocketAddress(remote);
                    flow.socket.send(outgoing);
                    sent.addAndGet(packet.getLength());
                } catch (SocketTimeoutException idle) {
                    synchronized (flows) {
                        long now = System.nanoTime();
                        sweep(now);
                        nextSweep = now + sweepNanos;
                    }
                } catch (Exception e) {
                    // Only the first eight errors are logged, but every error is counted.
                    if (!closed && errors.incrementAndGet() <= 8)
                        log.accept("UDP к серверу: "
                                + e.getClass().getSimpleName());
                    // A closed listener cannot recover, so the loop ends instead of spinning on
                    // errors.
                    if (listener.isClosed())
                        break;
                }
            }
        } finally {
            close();
        }
    }

    private void download(Flow flow) {
        byte[] data = new byte[65535];
        DatagramPacket packet = new DatagramPacket(data, data.length);
        // Replies always go back to the client address that opened this flow.
        DatagramPacket outgoing = new DatagramPacket(data, 0, flow.local);
        try {
            // The loop ends when sweep() or close() closes the flow socket; the resulting receive
            // exception is not counted as an error.
            while (!closed && !flow.socket.isClosed()) {
                try {
                    packet.setLength(data.length);
                    flow.socket.receive(packet);
                    flow.last = System.nanoTime();
                    received.addAndGet(packet.getLength());
                    outgoing.setData(packet.getData(),
                            packet.getOffset(), packet.getLength());
                    listener.send(outgoing);
                } catch (SocketTimeoutException idle) {
                    // A quiet flow stays open; idle expiry is left to sweep().
                }
            }
        } catch (IOException e) {
            if (!closed && !flow.socket.isClosed())
                errors.incrementAndGet();
        } finally {
            flow.socket.close();
            synchronized (flows) {
                // The identity check keeps a newer flow registered for the same client address
                // from being removed by an old thread.
                if (flows.get(flow.local) == flow)
                    flows.remove(flow.local);
            }
        }
    }

    /**
     * The caller must hold the flows lock. Sockets that are already closed are also removed and
     * counted as expired.
     */
    private void sweep(long now) {
        Iterator<Flow> iterator = flows.values().iterator();
        while (iterator.hasNext()) {
            Flow flow = iterator.next();
            if (flow.socket.isClosed()
                    || now - flow.last > idleNanos) {
                iterator.remove();
                flow.socket.close();
                expired.incrementAndGet();
            }
        }
    }

    /**
     * The flag is set first so that the worker threads treat the socket exceptions this causes as
     * shutdown, not as errors.
     */
    @Override public void close() {
        closed = true;
        listener.close();
        synchronized (flows) {
            for (Flow flow : flows.values())
                flow.socket.close();
            flows.clear();
        }
    }

    private final class Flow {
        final SocketAddress local;
        final DatagramSocket socket;
        volatile long last = System.nanoTime();

        Flow(SocketAddress local) throws Exception {
            this.local = local;
            // The socket is created unbound so that prepare can configure it before connect()
            // binds it.
            socket = new DatagramSocket(null);
            try {
                socket.setReceiveBufferSize(1 << 18);
                socket.setSendBufferSize(1 << 18);
                prepare.apply(socket);
                // This closes a race where close() runs while prepare is working, so no socket
                // connects after shutdown.
                if (closed)
                    throw new IOException("UDP bridge closed");
                socket.connect(remote);
                // The one second timeout lets the download loop recheck the closed flags
                // regularly.
                socket.setSoTimeout(1000);
            } catch (Exception e) {
                socket.close();
                throw e;
            }
        }
    }
}
