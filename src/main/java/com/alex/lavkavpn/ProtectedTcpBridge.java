/*
 * Runs a loopback TCP listener on a port the OS picks and, for each accepted local connection,
 * opens a new socket to one fixed endpoint and copies bytes both ways. Each outgoing socket passes
 * through the SocketPolicy hook before it connects. An optional UploadPrelude handles the start of
 * the upload, and an optional SOCKS5 mode first requires the client to ask for exactly that
 * endpoint. A semaphore caps concurrent connections, a scheduled task closes stalled relays, and
 * shared counters feed stats and noServerReply. After close, register refuses new sockets, and the
 * listener, relays and tracked sockets are shut.
 */
package com.alex.lavkavpn;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class ProtectedTcpBridge implements Closeable {
    private final InetSocketAddress endpoint;
    private final SocketPolicy policy;
    private final Logger logger;
    private final UploadPrelude prelude;
    private final boolean socksConnect;
    private final ServerSocket listener;
    /**
     * Plain HashSet; it is only touched inside the synchronized register, release and close, which
     * share the instance lock.
     */
    private final Set<Socket> sockets = new HashSet<Socket>();
    /**
     * Concurrent set because the reaper thread iterates it while relay threads add and remove
     * entries.
     */
    private final Set<Relay> relays = ConcurrentHashMap.newKeySet();
    /**
     * Runs expireIdle every 500 ms on one daemon thread, so it never keeps the process alive.
     */
    private final ScheduledExecutorService reaper =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(
                        runnable, "lavka-connection-cleanup"
                );
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Each relay uses two pool threads: one runs relay and then the download pump, and the other
     * runs the upload pump.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "lavka-encrypted-stream");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Numbers connections for log lines; only ids 1 to 8 get a success line.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    /**
     * sent and received count bytes written through pump's counting stream, including bytes the
     * prelude writes.
     */
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong received = new AtomicLong();
    private final AtomicInteger connected = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private final AtomicInteger rejected = new AtomicInteger();
    private final AtomicInteger reclaimed = new AtomicInteger();
    /**
     * Used only for display; the slots semaphore does the limiting.
     */
    private final int capacity;
    private final long halfCloseIdleMillis;
    private final Semaphore slots;
    /**
     * Volatile so the accept loop and relay threads see shutdown without taking the lock.
     */
    private volatile boolean closed;

    /**
     * prepare runs on every outgoing socket, in probe and relay, before connect is called.
     */
    interface SocketPolicy { void prepare(Socket socket) throws Exception; }
    /**
     * Gets the raw client stream, the counting upstream stream and the upstream socket. Reads on
     * the client socket time out after 5 s while it runs. Plain copying resumes from wherever it
     * stops reading.
     */
    interface UploadPrelude { void forward(InputStream clientInput, OutputStream upstreamOutput,
                                           Socket upstreamSocket) throws IOException; }
    interface Logger { void log(String message); }

    /**
     * Defaults: 256 concurrent connections, 30 s half-close idle limit, no prelude, no SOCKS.
     */
    ProtectedTcpBridge(InetSocketAddress endpoint, SocketPolicy policy, Logger logger)
            throws IOException {
        this(endpoint, policy, logger, 256, 30_000L);
    }

    ProtectedTcpBridge(InetSocketAddress endpoint, SocketPolicy policy, Logger logger,
                       int maxConnections, long halfCloseIdleMillis) throws IOException {
        this(endpoint, policy, logger, maxConnections, halfCloseIdleMillis, null);
    }

    ProtectedTcpBridge(InetSocketAddress endpoint, SocketPolicy policy, Logger logger,
                       UploadPrelude prelude) throws IOException {
        this(endpoint, policy, logger, 256, 30_000L, prelude);
    }

    ProtectedTcpBridge(InetSocketAddress endpoint, SocketPolicy policy, Logger logger,
                       UploadPrelude prelude, boolean socksConnect) throws IOException {
        this(endpoint, policy, logger, 256, 30_000L, prelude, socksConnect);
    }

    private ProtectedTcpBridge(InetSocketAddress endpoint, SocketPolicy policy, Logger logger,
                       int maxConnections, long halfCloseIdleMillis,
                       UploadPrelude prelude) throws IOException {
        this(endpoint, policy, logger, maxConnections, halfCloseIdleMillis, prelude, false);
    }

    private ProtectedTcpBridge(InetSocketAddress endpoint, SocketPolicy policy, Logger logger,
                       int maxConnections, long halfCloseIdleMillis,
                   UploadPrelude prelude, boolean socksConnect) throws IOException {
        this.endpoint = endpoint;
        this.policy = policy;
        this.logger = logger;
        this.prelude = prelude;
        this.socksConnect = socksConnect;
        this.capacity = maxConnections;
        this.halfCloseIdleMillis = halfCloseIdleMillis;
        this.slots = new Semaphore(maxConnections);
        // Port 0 lets the OS choose a free port, which port() reports; backlog is 128 and only
        // loopback can connect.
        this.listener = new ServerSocket(0, 128, InetAddress.getByName("127.0.0.1"));
        reaper.scheduleAtFixedRate(this::expireIdle, 500, 500, TimeUnit.MILLISECONDS);
        // Started last, so every field is assigned before the accept thread reads any of them.
        Thread thread = new Thread(this::accept, "lavka-loopback");
        thread.setDaemon(true);
        thread.start();
    }

    int port() { return listener.getLocalPort(); }
    /**
     * Cumulative over the bridge's life, e.g. connected=3, sent=1200, received=0 gives true; a
     * single reply byte ever received makes it false.
     */
    boolean noServerReply() { return connected.get() > 0 && sent.get() > 0 && received.get() == 0; }

    long probe() throws Exception {
        return probe(7_000);
    }

    /**
     * Returns the TCP connect time in milliseconds. The socket is registered so close() can abort
     * it, and it is released whether connect succeeds, times out or fails.
     */
    long probe(int timeoutMillis) throws Exception {
        Socket socket = register(new Socket(Proxy.NO_PROXY));
        try {
            policy.prepare(socket);
            long startedAt = System.nanoTime();
            socket.connect(endpoint, timeoutMillis);
            return (System.nanoTime() - startedAt) / 1_000_000L;
        } finally {
            release(socket);
        }
    }

    /**
     * The active count is relays.size(), so connections still in SOCKS handshake or connect are
     * not included.
     */
    String stats() {
        return "TCP: всего " + connected.get()
                + ", активно " + relays.size() + "/" + capacity
                + ", ошибок " + failed.get() + ", отказов по лимиту " + rejected.get()
                + ", освобождено по таймауту " + reclaimed.get()
                + "; шифрованных байт отправлено " + sent.get()
                + ", получено " + received.get();
    }

    /**
     * Checks closed under the same lock close() holds, so a socket is either swept by close() or
     * closed here with a SocketException.
     */
    private synchronized Socket register(Socket socket) throws IOException {
        if (closed) { socket.close(); throw new SocketException("Подключение отменено"); }
        sockets.add(socket);
        return socket;
    }
    private synchronized void release(Socket socket) { sockets.remove(socket); try { socket.close(); } catch (IOException ignored) {} }

    private void accept() {
        while (!closed) {
            Socket incoming = null;
            boolean slotAcquired = false;
            try {
                incoming = register(listener.accept());
                // tryAcquire never blocks: when all slots are taken, the client is dropped at
                // once, and only the first three rejections are logged.
                slotAcquired = slots.tryAcquire();
                if (!slotAcquired) {
                    if (rejected.incrementAndGet() <= 3) {
                        logger.log("Лимит транспорта: " + capacity + " активных соединений");
                    }
                    release(incoming);
                    continue;
                }
                // From here the slot belongs to relay(), which returns it through Relay.close or
                // its own catch.
                final Socket accepted = incoming;
                workers.execute(() -> relay(accepted));
            } catch (Exception error) {
                // Reached when execute refuses the task, e.g. after workers is shut down, or when
                // accept fails. Once the listener is closed the error is expected and left
                // unlogged.
                if (incoming != null) release(incoming);
                if (slotAcquired) slots.release();
                if (!closed) logger.log("Локальный транспорт: " + error.getClass().getSimpleName());
            }
        }
    }

    private void relay(Socket local) {
        int id = sequence.incrementAndGet();
        Socket remote = null;
        Relay relay = null;
        try {
            if (socksConnect) {
                // The SOCKS handshake finishes before any upstream socket is opened, so rejected
                // requests cost no outbound connection.
                try (SocketDeadline localDeadline = new SocketDeadline(local, 5_000)) {
                    acceptFixedDestination(local);
                }
            }
            remote = register(new Socket(Proxy.NO_PROXY));
            policy.prepare(remote);
            long startedAt = System.nanoTime();
            remote.connect(endpoint, 7_000);
            remote.setTcpNoDelay(true);
            local.setTcpNoDelay(true);
            // Read timeouts are cleared so quiet streams are not broken; idle cleanup is left to
            // expireIdle.
            remote.setSoTimeout(0);
            local.setSoTimeout(0);
            // Success is sent only after the upstream connect worked, so the client never gets
            // success for an unreachable server.
            if (socksConnect) {
                // SOCKS5 success reply, bound address 127.0.0.1:0
                OutputStream clientOutput = local.getOutputStream();
                clientOutput.write(new byte[] {
                        5, 0, 0, 1, 127, 0, 0, 1, 0, 0
                });
            }
            connected.incrementAndGet();
            if (id <= 8) logger.log("TCP #" + id + " к серверу: OK, "
                    + ((System.nanoTime() - startedAt) / 1_000_000L)
                    + " мс; сокет защищён и привязан к сети");
            // Once Relay exists its close owns both sockets and the slot; before that, the catch
            // below releases them one by one.
            relay = new Relay(local, remote);
            relays.add(relay);
            Relay activeRelay = relay;
            workers.execute(() -> pump(activeRelay, true));
            // The current thread becomes the download pump.
            pump(relay, false);
        } catch (Exception error) {
            // Only the first 8 failures are logged, and none after close().
            if (!closed && failed.incrementAndGet() <= 8)
                logger.log("TCP #" + id + " не подключён: " + error.getClass().getSimpleName()
                        + ": " + error.getMessage());
            if (relay != null) {
                relay.close();
            } else {
                release(local);
                if (remote != null) release(remote);
                slots.release();
            }
        }
    }

    /**
     * Parses a SOCKS5 greeting and CONNECT request and accepts only the bridge's own endpoint;
     * nothing is sent on success because relay writes the success reply after connecting.
     */
    private void acceptFixedDestination(Socket local) throws IOException {
        local.setSoTimeout(5_000);
        DataInputStream input = new DataInputStream(local.getInputStream());
        OutputStream output = local.getOutputStream();
        if (input.readUnsignedByte() != 5) throw new IOException("Некорректный локальный SOCKS");
        int methods = input.readUnsignedByte();
        boolean noAuth = false;
        // All offered methods are read so the stream stays aligned, and no-authentication (0) must
        // be one of them, otherwise 0xff is sent.
        for (int i = 0; i < methods; i++) if (input.readUnsignedByte() == 0) noAuth = true;
        output.write(new byte[]{5, (byte) (noAuth ? 0 : 0xff)});
        if (!noAuth) throw new IOException("Метод локального SOCKS отклонён");

        if (input.readUnsignedByte() != 5) throw new IOException("Некорректный локальный SOCKS");
        int command = input.readUnsignedByte();
        int reserved = input.readUnsignedByte();
        int addressType = input.readUnsignedByte();
        // Only CONNECT with an IPv4 or domain address passes; IPv6 (type 4) and other commands get
        // reply code 7.
        if (command != 1 || reserved != 0 || (addressType != 1 && addressType != 3)) {
            output.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            throw new IOException("Локальный транспорт разрешает только TCP к серверу");
        }
        // Only a domain address carries a length byte; IPv4 is always 4 bytes.
        byte[] rawAddress = new byte[addressType == 1 ? 4 : input.readUnsignedByte()];
        input.readFully(rawAddress);
        String targetHost = addressType == 1
                ? InetAddress.getByAddress(rawAddress).getHostAddress()
                : new String(rawAddress, StandardCharsets.US_ASCII);
        int targetPort = input.readUnsignedShort();
        // Compares strings with getHostString, so a literal IPv4 request matches only an endpoint
        // held as that literal, and a domain request only an endpoint held as that name. A
        // mismatch gets reply code 2.
        if (!endpoint.getHostString().equals(targetHost) || endpoint.getPort() != targetPort) {
            output.write(new byte[]{5, 2, 0, 1, 0, 0, 0, 0, 0, 0});
            throw new IOException("Локальный транспорт отклонил другой адрес");
        }
    }

    /**
     * Closes a relay that got no upstream byte within 15 s of creation, or that is half-closed and
     * idle for halfCloseIdleMillis, or idle 300 s. For example, with the default 30 000 ms, a
     * relay half-closed 31 s ago with no writes since is reclaimed.
     */
    private void expireIdle() {
        long now = System.nanoTime();
        for (Relay relay : relays) {
            long idleMs = (now - relay.lastActivity) / 1_000_000L;
            boolean idleHandshake =
                    !relay.sawReply && (now - relay.created) / 1_000_000L >= 15_000;
            boolean abandonedHalfClose =
                    relay.halfClosed && idleMs >= halfCloseIdleMillis;
            boolean staleConnection = idleMs >= 300_000;
            if (idleHandshake || abandonedHalfClose || staleConnection) {
                reclaimed.incrementAndGet();
                relay.close();
            }
        }
    }

    /**
     * Copies one direction. Counting, activity and reply tracking happen in the wrapping stream,
     * so the prelude's writes are tracked too.
     */
    private void pump(Relay relay, boolean uploading) {
        Socket source = uploading ? relay.local : relay.remote;
        Socket target = uploading ? relay.remote : relay.local;
        AtomicLong counter = uploading ? sent : received;
        try {
            InputStream input = source.getInputStream();
            OutputStream wire = target.getOutputStream();
            OutputStream output = new OutputStream() {
                @Override public void write(int value) throws IOException {
                    // Routes single bytes through the array path so they are counted as well.
                    write(new byte[]{(byte) value}, 0, 1);
                }

                @Override public void write(byte[] value, int offset, int length)
                        throws IOException {
                    wire.write(value, offset, length);
                    counter.addAndGet(length);
                    relay.lastActivity = System.nanoTime();
                    if (!uploading) relay.sawReply = true;
                }

                @Override public void flush() throws IOException { wire.flush(); }
            };
            if (uploading && prelude != null) {
                source.setSoTimeout(5_000);
                try {
                    prelude.forward(input, output, target);
                } finally {
                    // Reset even when the prelude throws, so the stream that follows has no read
                    // timeout.
                    source.setSoTimeout(0);
                }
            }
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            // At end of input only the write side toward the peer is shut, so the other direction
            // keeps flowing and the reaper's half-close timer starts.
            target.shutdownOutput();
            relay.halfClosed = true;
            relay.lastActivity = System.nanoTime();
        } catch (IOException error) {
            // Only upload failures with a prelude set are counted and logged; other I/O errors
            // just close the relay.
            if (!closed && uploading && prelude != null && failed.incrementAndGet() <= 8) {
                logger.log("Disorder: " + error.getClass().getSimpleName()
                        + ": " + error.getMessage());
            }
            relay.close();
        } finally {
            // remaining starts at 2, so the second pump to finish closes the relay; Relay.close
            // ignores repeat calls.
            if (relay.remaining.decrementAndGet() == 0) relay.close();
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        reaper.shutdownNow();
        try { listener.close(); } catch (IOException ignored) {}
        for (Relay relay : relays) relay.close();
        for (Socket socket : sockets) {
            try { socket.close(); } catch (IOException ignored) {}
        }
        sockets.clear();
        workers.shutdownNow();
    }

    private final class Relay {
        final Socket local;
        final Socket remote;
        final AtomicInteger remaining = new AtomicInteger(2);
        /**
         * Guards close so the slot is returned once even when both pumps and the reaper race to
         * close.
         */
        final AtomicBoolean ended = new AtomicBoolean();
        final long created = System.nanoTime();
        /**
         * Written by both pump threads and read by the reaper, hence volatile.
         */
        volatile long lastActivity = created;
        volatile boolean sawReply;
        volatile boolean halfClosed;
        Relay(Socket local, Socket remote) { this.local = local; this.remote = remote; }
        void close() {
            if (!ended.compareAndSet(false, true)) return;
            release(local);
            release(remote);
            relays.remove(this);
            slots.release();
        }
    }

    /**
     * Returns null once the bridge is closed.
     */
    InetSocketAddress pingPeer() { return closed ? null : endpoint; }
}
