// Stand-in support, not part of the real libv2ray binding: the wire format that the Xray core
// stand-in (CoreController) and the VPN server stand-in (stubs/servers, standin.VpnServer) share in
// place of VLESS, Hysteria and the other real protocols.
//
// Every carried connection starts with a header, then carries raw bytes both ways:
//   client -> server: "LVW1", UTF credential (the outbound's user id or password), UTF host, u16 port
//   server -> client: one status byte: OK, DENIED (no live lease) or UNREACHABLE (target refused)
// Over TCP the header rides the connection itself. Over UDP (the Hysteria family, carried by the
// app's ProtectedUdpBridge) a Mux carries many such streams over one datagram socket.
package libv2ray;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public final class Wire {
    public static final int OK = 0, DENIED = 1, UNREACHABLE = 2;
    private static final int MAGIC = 0x4c565731; // "LVW1"

    private Wire() {
    }

    public static void writeHeader(OutputStream out, String credential, String host, int port)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(MAGIC);
        data.writeUTF(credential);
        data.writeUTF(host);
        data.writeShort(port);
        out.write(bytes.toByteArray());
        out.flush();
    }

    /** Returns {credential, host, port}. Reads exactly the header's bytes. */
    public static String[] readHeader(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != MAGIC) throw new IOException("Not a stand-in stream");
        return new String[] {data.readUTF(), data.readUTF(),
                Integer.toString(data.readUnsignedShort())};
    }

    /** Counts the bytes one direction of a relay carries. */
    public interface Counter {
        void add(int bytes);
    }

    /** One side of a relay: its streams, how to half-close it, and how to close it. */
    public static final class Side {
        public final InputStream in;
        public final OutputStream out;
        final Runnable halfClose;
        final Closeable whole;

        private Side(InputStream in, OutputStream out, Runnable halfClose, Closeable whole) {
            this.in = in;
            this.out = out;
            this.halfClose = halfClose;
            this.whole = whole;
        }

        public static Side of(Socket socket) throws IOException {
            return new Side(socket.getInputStream(), socket.getOutputStream(), () -> {
                try {
                    socket.shutdownOutput();
                } catch (IOException ignored) {
                }
            }, socket);
        }

        public static Side of(Mux.Stream stream) {
            return new Side(stream.in, stream.out, () -> {
                try {
                    stream.shutdownOutput();
                } catch (IOException ignored) {
                }
            }, stream);
        }

        public void close() {
            try {
                whole.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Carries a to b and b to a, passing each end of input on as a half-close. Returns once both
     * directions ended, or one failed, and closes both sides.
     */
    public static void relay(Side a, Side b, Counter aToB, Counter bToA) {
        Thread upload = daemon("wire-relay", () -> copy(a, b, aToB));
        copy(b, a, bToA);
        try {
            upload.join(60_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            a.close();
            b.close();
        }
    }

    private static void copy(Side from, Side to, Counter counter) {
        byte[] buffer = new byte[16 * 1024];
        try {
            for (int read; (read = from.in.read(buffer)) != -1; ) {
                to.out.write(buffer, 0, read);
                to.out.flush();
                if (counter != null) counter.add(read);
            }
            to.halfClose.run();
        } catch (IOException e) {
            from.close();
            to.close();
        }
    }

    public static Thread daemon(String name, Runnable work) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Reliable, ordered byte streams over one datagram socket. A datagram is
     * type(1) id(4) seq(4) payload. DATA and FIN take sequence numbers and are acknowledged by
     * ACK(next expected seq); out-of-order or overflowing segments are dropped and re-acknowledged.
     * A sender keeps up to WINDOW segments unacknowledged and resends all of them (go-back-N) when
     * the oldest has waited RESEND_MS; after GIVE_UP_MS without progress it aborts with RST.
     */
    public static final class Mux implements Closeable {
        private static final byte DATA = 1, FIN = 2, ACK = 3, RST = 4;
        private static final int SEGMENT = 1200, WINDOW = 64, INBOX = 256;
        private static final long RESEND_MS = 200, GIVE_UP_MS = 15_000, LINGER_MS = 30_000;

        private final DatagramSocket socket;
        private final SocketAddress peer;
        private final Consumer<Stream> acceptor;
        private final Map<String, Stream> streams = new ConcurrentHashMap<>();
        private final AtomicInteger nextId = new AtomicInteger();
        private volatile boolean closed;

        /** Client side: streams opened towards one peer, e.g. the app's UDP bridge. */
        public static Mux client(InetSocketAddress peer) throws IOException {
            DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
            socket.connect(peer);
            return new Mux(socket, peer, null);
        }

        /** Server side: every new stream from any peer is handed to acceptor on its own thread. */
        public static Mux server(DatagramSocket bound, Consumer<Stream> acceptor) {
            return new Mux(bound, null, acceptor);
        }

        private Mux(DatagramSocket socket, SocketAddress peer, Consumer<Stream> acceptor) {
            this.socket = socket;
            this.peer = peer;
            this.acceptor = acceptor;
            daemon("wire-receive", this::receive);
            daemon("wire-timer", this::tick);
        }

        public Stream open() throws IOException {
            if (closed) throw new SocketException("Mux closed");
            Stream stream = new Stream(peer, nextId.incrementAndGet());
            streams.put(stream.key, stream);
            return stream;
        }

        @Override public void close() {
            closed = true;
            for (Stream stream : streams.values()) stream.abort();
            streams.clear();
            socket.close();
        }

        private static String key(SocketAddress peer, int id) {
            InetSocketAddress address = (InetSocketAddress) peer;
            return address.getAddress().getHostAddress() + ":" + address.getPort() + "/" + id;
        }

        private void send(byte type, SocketAddress to, int id, int seq, byte[] payload) {
            int length = payload == null ? 0 : payload.length;
            // Each datagram goes out as plain bytes behind this nine-byte header, with no
            // encryption and no check of who sent it, unlike the QUIC packets that the real
            // Hysteria family rides on, which QUIC always encrypts.
            ByteBuffer packet = ByteBuffer.allocate(9 + length).put(type).putInt(id).putInt(seq);
            if (length > 0) packet.put(payload);
            try {
                socket.send(new DatagramPacket(packet.array(), packet.capacity(), to));
            } catch (IOException lost) {
                // A lost datagram is resent by the timer like any other loss.
            }
        }

        private void receive() {
            byte[] buffer = new byte[65535];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            while (!closed) {
                try {
                    packet.setLength(buffer.length);
                    socket.receive(packet);
                } catch (IOException e) {
                    if (socket.isClosed()) break;
                    continue;
                }
                if (packet.getLength() < 9) continue;
                ByteBuffer header = ByteBuffer.wrap(buffer, 0, 9);
                byte type = header.get();
                int id = header.getInt(), seq = header.getInt();
                SocketAddress from = packet.getSocketAddress();
                Stream stream = streams.get(key(from, id));
                if (stream == null) {
                    if (type == DATA && seq == 0 && acceptor != null && !closed) {
                        stream = new Stream(from, id);
                        streams.put(stream.key, stream);
                        Stream accepted = stream;
                        daemon("wire-stream", () -> acceptor.accept(accepted));
                    } else {
                        if (type == DATA || type == FIN) send(RST, from, id, 0, null);
                        continue;
                    }
                }
                stream.handle(type, seq, Arrays.copyOfRange(buffer, 9, packet.getLength()));
            }
            close();
        }

        private void tick() {
            while (!closed) {
                long now = System.currentTimeMillis();
                for (Stream stream : streams.values()) stream.tick(now);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** One carried connection; in and out behave like a socket's streams. */
        public final class Stream implements Closeable {
            private final SocketAddress to;
            private final int id;
            private final String key;
            private final ArrayDeque<Segment> unacked = new ArrayDeque<>();
            private final ArrayDeque<byte[]> inbox = new ArrayDeque<>();
            private int sendSeq, expected, offset;
            private long progressAt = System.currentTimeMillis(), doneAt;
            private boolean finSent, finReceived, inputClosed, reset;

            private Stream(SocketAddress to, int id) {
                this.to = to;
                this.id = id;
                key = key(to, id);
            }

            public final InputStream in = new InputStream() {
                @Override public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override public int read(byte[] target, int at, int length) throws IOException {
                    synchronized (Stream.this) {
                        while (inbox.isEmpty() && !finReceived && !reset && !inputClosed) {
                            try {
                                Stream.this.wait();
                            } catch (InterruptedException e) {
                                throw new java.io.InterruptedIOException();
                            }
                        }
                        if (inbox.isEmpty()) {
                            if (reset || inputClosed) throw new SocketException("Stream reset");
                            return -1;
                        }
                        byte[] head = inbox.peek();
                        int count = Math.min(length, head.length - offset);
                        System.arraycopy(head, offset, target, at, count);
                        offset += count;
                        if (offset == head.length) {
                            inbox.poll();
                            offset = 0;
                        }
                        return count;
                    }
                }
            };

            public final OutputStream out = new OutputStream() {
                @Override public void write(int value) throws IOException {
                    write(new byte[] {(byte) value}, 0, 1);
                }

                @Override public void write(byte[] data, int at, int length) throws IOException {
                    for (int sent = 0; sent < length; sent += SEGMENT) {
                        queue(DATA, Arrays.copyOfRange(data, at + sent,
                                at + Math.min(length, sent + SEGMENT)));
                    }
                }

                @Override public void close() throws IOException {
                    shutdownOutput();
                }
            };

            public SocketAddress peer() {
                return to;
            }

            public synchronized void shutdownOutput() throws IOException {
                if (finSent || reset) return;
                finSent = true;
                queue(FIN, null);
            }

            /** Ends this side: sends FIN if not yet sent, and discards whatever still arrives. */
            @Override public void close() {
                synchronized (this) {
                    inputClosed = true;
                    inbox.clear();
                    notifyAll();
                }
                try {
                    shutdownOutput();
                } catch (IOException ignored) {
                }
            }

            private synchronized void queue(byte type, byte[] payload) throws IOException {
                while (unacked.size() >= WINDOW && !reset && !closed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw new java.io.InterruptedIOException();
                    }
                }
                if (reset || closed) throw new SocketException("Stream reset");
                Segment segment = new Segment(type, sendSeq++, payload);
                if (unacked.isEmpty()) progressAt = System.currentTimeMillis();
                unacked.add(segment);
                segment.sentAt = System.currentTimeMillis();
                send(type, to, id, segment.seq, payload);
            }

            private synchronized void handle(byte type, int seq, byte[] payload) {
                if (type == RST) {
                    abort();
                    return;
                }
                if (type == ACK) {
                    boolean progressed = false;
                    while (!unacked.isEmpty() && unacked.peek().seq - seq < 0) {
                        unacked.poll();
                        progressed = true;
                    }
                    if (progressed) {
                        progressAt = System.currentTimeMillis();
                        notifyAll();
                    }
                } else if (seq == expected && !finReceived
                        && (type == FIN || inbox.size() < INBOX)) {
                    if (type == FIN) finReceived = true;
                    else if (!inputClosed && payload.length > 0) inbox.add(payload);
                    expected++;
                    notifyAll();
                }
                if (type != ACK) send(ACK, to, id, expected, null);
                if (doneAt == 0 && finSent && finReceived && unacked.isEmpty()) {
                    doneAt = System.currentTimeMillis();
                }
            }

            private synchronized void tick(long now) {
                if (doneAt > 0 || reset) {
                    if (now - Math.max(doneAt, progressAt) > LINGER_MS) streams.remove(key, this);
                    return;
                }
                if (unacked.isEmpty()) return;
                if (now - progressAt > GIVE_UP_MS) {
                    send(RST, to, id, 0, null);
                    abort();
                } else if (now - unacked.peek().sentAt > RESEND_MS) {
                    for (Segment segment : unacked) {
                        segment.sentAt = now;
                        send(segment.type, to, id, segment.seq, segment.payload);
                    }
                }
            }

            private synchronized void abort() {
                reset = true;
                progressAt = System.currentTimeMillis();
                notifyAll();
            }
        }

        private static final class Segment {
            final byte type;
            final int seq;
            final byte[] payload;
            long sentAt;

            Segment(byte type, int seq, byte[] payload) {
                this.type = type;
                this.seq = seq;
                this.payload = payload;
            }
        }
    }
}
