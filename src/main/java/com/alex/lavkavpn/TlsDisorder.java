/*
 * Forwards a client's opening TLS upload to a remote socket in two stages. The whole ClientHello
 * is buffered first, then re-framed into new TLS records in which the server name (SNI) is cut
 * into two-byte pieces. The head part is written while the socket's hop limit is lowered to 1,
 * followed by a pause, and the remainder is written after the original limit is restored. read
 * collects and checks the handshake records, split walks the ClientHello to locate the host name
 * and builds the Plan, and forward performs the hop-limit swap through the injected
 * HopLimitFactory.
 */
package com.alex.lavkavpn;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

final class TlsDisorder implements ProtectedTcpBridge.UploadPrelude {
    private final HopLimitFactory hops;
    private final Pause pause;

    TlsDisorder(HopLimitFactory factory) {
        this(factory, () -> {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting the interruption to an
                // IOException, so code further up can still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Disorder отменён");
            }
        });
    }

    TlsDisorder(HopLimitFactory factory, Pause pause) {
        hops = factory;
        this.pause = pause;
    }

    @Override
    public void forward(InputStream client, OutputStream remote, Socket protectionSource) throws IOException {
        // The hello is read and parsed in full before the hop limit is touched, so malformed input
        // fails without changing the socket.
        Plan plan = read(client);
        try (HopLimit limit = hops.open(protectionSource)) {
            int original = limit.get();
            // Only 2..255 is accepted, so the value restored later always differs from the
            // temporary limit of 1 and fits an 8-bit TTL.
            if (original < 2 || original > 255) throw new IOException("Некорректный исходный TTL");
            try {
                limit.set(1);
                remote.write(plan.first);
                remote.flush();
                pause.await();
            } finally {
                limit.set(original);
            }
            // The remainder is sent only after the original limit is back in place.
            remote.write(plan.rest);
            remote.flush();
        }
    }

    static Plan read(InputStream input) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] version = null;
        int helloLength = -1;
        // At most 32 records are consumed; a hello spread over more records fails.
        for (int record = 0; record < 32; record++) {
            byte[] header = exact(input, 5);
            int fragmentLength = u16(header, 3);
            /**
             * Each record must be a handshake record (type 22) with version bytes 3.1 to 3.3 and a
             * fragment of 1..16384 bytes. The buffered total must also stay within MAX_HELLO.
             */
            if (header[0] != 22 || header[1] != 3 || header[2] < 1 || header[2] > 3
                    || fragmentLength < 1 || fragmentLength > 16_384
                    || stream.size() + fragmentLength > MAX_HELLO) throw new IOException("Disorder: неподдерживаемая TLS-запись");
            if (version == null) version = Arrays.copyOf(header, 3);
            /**
             * Every record must match the first record's version bytes, because split re-frames
             * all pieces with that single header.
             */
            if (header[1] != version[1] || header[2] != version[2]) throw new IOException("Disorder: разные версии TLS-записей");
            stream.write(exact(input, fragmentLength));
            byte[] message = stream.toByteArray();
            /**
             * The handshake length is read as soon as 4 bytes have accumulated, even when that
             * header spans two records.
             */
            if (message.length >= 4 && helloLength < 0) {
                if (message[0] != 1) throw new IOException("Disorder: ожидался ClientHello");
                // The total includes the 4 header bytes: the 24-bit body length plus 4. A body
                // length of 0x0001FC gives 512.
                helloLength = 4 + ((message[1] & 0xff) << 16) + ((message[2] & 0xff) << 8) + (message[3] & 0xff);
                if (helloLength < 42 || helloLength > MAX_HELLO) throw new IOException("Disorder: размер ClientHello");
            }
            /**
             * Any bytes past helloLength in the last record stay in message and are sent with the
             * rest part.
             */
            if (helloLength >= 0 && message.length >= helloLength) return split(message, helloLength, version);
        }
        throw new IOException("Disorder: слишком много TLS-записей");
    }

    private static Plan split(byte[] message, int length, byte[] version) throws IOException {
        int offset = 39; // handshake header + version + random + session id length
        require(offset <= length);
        int session = message[38] & 0xff;
        // The session id may be at most 32 bytes. Each require checks that the next field fits
        // within length before it is read.
        require(session <= 32 && offset + session + 2 <= length);
        offset += session;
        int suites = u16(message, offset);
        offset += 2;
        // The cipher suite list must be non-empty and of even length, since each suite takes two
        // bytes.
        require(suites >= 2 && (suites & 1) == 0 && offset + suites + 1 <= length);
        offset += suites;
        int compressions = message[offset++] & 0xff;
        require(compressions >= 1 && offset + compressions + 2 <= length);
        offset += compressions;
        int extensions = u16(message, offset);
        offset += 2;
        int end = offset + extensions;
        // The extensions block must end exactly at the hello's declared end.
        require(end == length);
        int sniOffset = -1;
        int sniLength = 0;
        while (offset < end) {
            require(offset + 4 <= end);
            int type = u16(message, offset);
            int size = u16(message, offset + 2);
            offset += 4;
            require(offset + size <= end);
            if (type == 0) {
                // The server_name extension (type 0) may appear only once, and its inner list
                // length must equal the extension size minus its two length bytes.
                require(sniOffset < 0 && size >= 5 && u16(message, offset) == size - 2);
                int cursor = offset + 2;
                int sectionEnd = cursor + size - 2;
                while (cursor < sectionEnd) {
                    require(cursor + 3 <= sectionEnd);
                    int nameType = message[cursor++] & 0xff;
                    int nameLength = u16(message, cursor);
                    cursor += 2;
                    require(nameLength > 0 && cursor + nameLength <= sectionEnd);
                    // Only a host_name entry (name type 0) is recorded. There may be at most one,
                    // of at most 253 bytes.
                    if (nameType == 0) {
                        require(sniOffset < 0 && nameLength <= 253);
                        sniOffset = cursor;
                        sniLength = nameLength;
                    }
                    cursor += nameLength;
                }
            }
            offset += size;
        }
        if (sniOffset < 0) throw new IOException("Disorder: SNI не найден");
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        // The first part holds everything before the host name plus its first two bytes. For the
        // 11-byte host example.com, first ends with "ex", and rest carries "am", "pl", "e.", "co"
        // and "m" as separate records, followed by the trailing bytes.
        record(first, version, message, 0, sniOffset);
        // Math.min handles a one-byte host name.
        int lead = Math.min(2, sniLength);
        record(first, version, message, sniOffset, lead);
        for (int cursor = lead; cursor < sniLength; cursor += 2) {
            record(rest, version, message, sniOffset + cursor, Math.min(2, sniLength - cursor));
        }
        // Everything after the host name goes out as the final records, including bytes read past
        // the hello.
        record(rest, version, message, sniOffset + sniLength, message.length - sniOffset - sniLength);
        return new Plan(first.toByteArray(), rest.toByteArray());
    }

    /**
     * Wraps a byte range into records of at most 16384 bytes each. Every record header reuses the
     * three saved type and version bytes, and a zero length writes nothing.
     */
    private static void record(ByteArrayOutputStream output, byte[] version, byte[] message, int offset, int length) {
        while (length > 0) {
            int part = Math.min(length, 16_384);
            output.write(version, 0, 3);
            output.write(part >> 8);
            output.write(part & 0xff);
            output.write(message, offset, part);
            offset += part;
            length -= part;
        }
    }

    private static void require(boolean condition) throws IOException {
        if (!condition) throw new IOException("Disorder: повреждённый ClientHello");
    }

    private static int u16(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    /**
     * Loops because read may return fewer bytes than requested. If the stream ends before length
     * bytes arrive, it raises EOFException.
     */
    private static byte[] exact(InputStream input, int length) throws IOException {
        byte[] value = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = input.read(value, offset, length - offset);
            if (read < 0) throw new EOFException("Disorder: ClientHello не получен целиком");
            offset += read;
        }
        return value;
    }

    /**
     * Caps the buffered hello at 64 KiB. The cap is checked both against the accumulated record
     * bytes and against the declared handshake length.
     */
    static final int MAX_HELLO = 65_536;

    /**
     * Holds the bytes sent with the lowered hop limit (first) and the bytes sent after it is
     * restored (rest).
     */
    static final class Plan {
        final byte[] first;
        final byte[] rest;

        Plan(byte[] first, byte[] rest) {
            this.first = first;
            this.rest = rest;
        }
    }

    interface Pause {
        void await() throws IOException;
    }

    interface HopLimitFactory {
        HopLimit open(Socket source) throws IOException;
    }

    /**
     * Reads and sets the hop limit of the socket given to the factory. forward closes it when
     * finished.
     */
    interface HopLimit extends Closeable {
        int get() throws IOException;
        void set(int value) throws IOException;
    }
}
