/*
 * Performs one HTTPS GET to a probe host and parses a small, strictly checked HTTP/1.x reply. The
 * request goes either through a local SOCKS proxy or over a socket that a supplied Transport
 * binds, with DNS done by that Transport. get registers its socket and any DNS lookup with a
 * Cancellation so another thread can abort the attempt. It then connects, wraps the socket in TLS
 * with hostname verification, writes the request and hands the stream to readResponse.
 * readResponse caps the whole reply at 32768 bytes, and get rethrows any failure as an IOException
 * prefixed with the stage it reached.
 */
package com.alex.lavkavpn;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class NetworkProbe {
    /**
     * Core size 0, a SynchronousQueue and a maximum of 2 allow at most two lookups at once; a
     * third submit while both threads are busy is rejected by the pool's default abort policy.
     * Idle threads end after 30 seconds, and they are daemons so they never keep the JVM alive.
     */
    private static final ExecutorService resolver = new ThreadPoolExecutor(
        0, 2, 30, TimeUnit.SECONDS, new SynchronousQueue<>(),
        runnable -> {
            Thread thread = new Thread(runnable, "lavka-dns-check");
            thread.setDaemon(true);
            return thread;
        });
    /**
     * Accepts only HTTP token characters, so a header line whose name contains spaces or
     * separators is rejected.
     */
    private static final Pattern HEADER_NAME =
        Pattern.compile("[!#$%&'*+.^_`|~0-9A-Za-z-]+");

    interface Logger { void log(String line); }

    /**
     * Shared between the probing thread and a cancelling thread; every method synchronizes on the
     * instance. Once cancel has run, cancelled stays true, so later checks throw and later adds
     * close or cancel the new resource at once.
     */
    static final class Cancellation {
        private final Set<Socket> sockets = new HashSet<>();
        private final Set<Future<?>> futures = new HashSet<>();
        private boolean cancelled;

        /**
         * Also throws when the current thread is interrupted, and leaves the interrupt flag set.
         */
        synchronized void check() throws InterruptedIOException {
            if (cancelled || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Проверка отменена");
        }

        /**
         * If the probe is already cancelled, the socket is closed before the exception is
         * rethrown, so it cannot be left open unregistered.
         */
        synchronized void add(Socket socket) throws IOException {
            try { check(); sockets.add(socket); }
            catch (IOException failure) { socket.close(); throw failure; }
        }

        synchronized void add(Future<?> future) throws IOException {
            try { check(); futures.add(future); }
            catch (IOException failure) { future.cancel(true); throw failure; }
        }

        synchronized void remove(Socket socket) { sockets.remove(socket); }
        synchronized void remove(Future<?> future) { futures.remove(future); }

        /**
         * Closing the registered sockets unblocks a connect or read that is waiting in the probing
         * thread, and cancel(true) interrupts pending lookups.
         */
        synchronized void cancel() {
            cancelled = true;
            for (Socket socket : sockets) {
                try { socket.close(); } catch (IOException ignored) { }
            }
            for (Future<?> future : futures) future.cancel(true);
            sockets.clear();
            futures.clear();
        }
    }

    interface Transport {
        InetAddress[] resolve(String host) throws Exception;
        void bind(Socket socket) throws Exception;
    }

    /**
     * Nanosecond inputs are truncated to whole milliseconds, e.g. 1_999_999 ns becomes 1 ms.
     */
    static final class Timings {
        final long dnsMillis;
        final long connectMillis;
        final long tlsMillis;
        final long httpMillis;
        final long totalMillis;
        final boolean localDns;

        Timings(long dnsNanos, long connectNanos, long tlsNanos,
                long httpNanos, long totalNanos, boolean localDns) {
            dnsMillis = dnsNanos / 1_000_000L;
            connectMillis = connectNanos / 1_000_000L;
            tlsMillis = tlsNanos / 1_000_000L;
            httpMillis = httpNanos / 1_000_000L;
            totalMillis = totalNanos / 1_000_000L;
            this.localDns = localDns;
        }

        /**
         * Without local DNS the address was passed unresolved, so the proxy resolved the name
         * during connect and DNS time cannot be reported separately.
         */
        String describe() {
            return (localDns ? "DNS " + dnsMillis + " мс, TCP сайта "
                             : "SOCKS (включая удалённый DNS) ")
                + connectMillis + " мс, TLS " + tlsMillis
                + " мс, HTTP " + httpMillis + " мс; вся попытка "
                + totalMillis + " мс";
        }
    }

    /**
     * timings stays null for results built straight from readResponse or parse.
     */
    static final class Result {
        final int status;
        final String body;
        final Timings timings;

        Result(int status, String body) { this(status, body, null); }
        Result(int status, String body, Timings timings) {
            this.status = status; this.body = body; this.timings = timings;
        }
    }

    /**
     * Uses the SOCKS path with a fresh Cancellation that no other thread holds, so this call
     * cannot be cancelled from outside, and log lines are discarded.
     */
    static Result get(int proxyPort, String host, String path) throws Exception {
        return get(proxyPort, null, host, path, new Cancellation(), line -> { });
    }

    /**
     * Declares no checked exceptions, yet sneakyThrow rethrows whatever the full overload throws
     * unchanged, so callers still receive its IOException.
     */
    static Result get(int proxyPort, Transport transport, String host,
                      String path, Cancellation cancellation, Logger logger) {
        try {
            return get(proxyPort, transport, host, path, cancellation, logger, null);
        } catch (Throwable failure) {
            throw sneakyThrow(failure);
        }
    }

    static Result get(int proxyPort, Transport transport, String host,
                      String path, Cancellation cancellation, Logger logger,
                      XhttpDeadline deadline) throws Exception {
        long start = System.nanoTime();
        // Without a Transport the socket goes through the SOCKS proxy on loopback; with one it
        // connects directly and relies on bind to choose the network.
        Proxy proxy = transport == null
            ? new Proxy(Proxy.Type.SOCKS,
                new InetSocketAddress("127.0.0.1", proxyPort))
            : Proxy.NO_PROXY;
        String stage = transport == null ? "SOCKS" : "DNS через VPN";
        // Checked before any socket exists: the host may hold only letters, digits, dots and
        // hyphens, and the path only printable non-space ASCII, so neither can add CR, LF or
        // spaces to the request line.
        if (!host.matches("[A-Za-z0-9.-]+") || !path.startsWith("/")
            || !path.matches("[\\x21-\\x7e]+"))
            throw new IOException("Недопустимый адрес проверки");
        try (Socket socket = new Socket(proxy)) {
           try (SocketDeadline ignored = XhttpDeadline.watch(socket, deadline)) {
            // The socket is registered before connect so cancel can close it mid-connect; the
            // finally below unregisters it before try-with-resources closes it.
            cancellation.add(socket);
            try {
                InetSocketAddress address;
                long dnsNanos = 0L;
                // bind runs before the lookup and the connect. The lookup runs on the resolver
                // pool and is awaited for 7 seconds; a timeout surfaces as a TimeoutException that
                // the outer catch wraps. The first 4-byte address wins, e.g. for [IPv6, IPv4] the
                // second entry is used.
                if (transport != null) {
                    transport.bind(socket);
                    long dnsStarted = System.nanoTime();
                    Future<?> lookup = resolver.submit(
                        (java.util.concurrent.Callable<InetAddress[]>)
                            () -> transport.resolve(host));
                    InetAddress resolved = null;
                    cancellation.add(lookup);
                    try {
                        InetAddress[] addresses = (InetAddress[])
                            lookup.get(7, TimeUnit.SECONDS);
                        for (InetAddress candidate : addresses) {
                            if (candidate.getAddress().length == 4) {
                                resolved = candidate;
                                break;
                            }
                        }
                        if (resolved == null)
                            throw new IOException("Нет IPv4-адреса для проверки");
                        address = new InetSocketAddress(resolved, 443);
                    } finally {
                        // Runs on success too, where it does nothing; after a timeout or failure
                        // it interrupts a lookup still running. Unregistering keeps the set from
                        // holding finished futures.
                        lookup.cancel(true);
                        cancellation.remove(lookup);
                    }
                    dnsNanos = System.nanoTime() - dnsStarted;
                    logger.log("DNS через VPN: OK (" + host + ")");
                    stage = "TCP сайта через VPN";
                } else address = InetSocketAddress.createUnresolved(host, 443);

                // A cancel that arrived during DNS is caught here, before a connect is started.
                cancellation.check();
                socket.setTcpNoDelay(true);
                long tcpStarted = System.nanoTime();
                socket.connect(address, XhttpDeadline.limit(deadline, 8000));
                long connectNanos = System.nanoTime() - tcpStarted;
                socket.setSoTimeout(XhttpDeadline.limit(deadline, 10000));
                stage = transport == null
                    ? "TLS сайта через прокси-туннель" : "TLS сайта через TUN";
                logger.log(stage + ": " + host);
                // TLS is layered over the connected socket with autoClose true, so closing the
                // SSLSocket also closes the plain socket. Endpoint identification must be set
                // before startHandshake for the certificate to be checked against host.
                SSLSocketFactory tls = (SSLSocketFactory) SSLSocketFactory.getDefault();
                long tlsStarted = System.nanoTime();
                try (SSLSocket encrypted = (SSLSocket)
                        tls.createSocket(socket, host, 443, true)) {
                    encrypted.setSoTimeout(XhttpDeadline.limit(deadline, 10000));
                    SSLParameters parameters = encrypted.getSSLParameters();
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    encrypted.setSSLParameters(parameters);
                    encrypted.startHandshake();
                    long tlsNanos = System.nanoTime() - tlsStarted;
                    logger.log(stage + ": OK");
                    stage = "HTTP " + host;
                    OutputStream out = encrypted.getOutputStream();
                    long httpStarted = System.nanoTime();
                    // Connection: close makes the server end the stream, which readResponse needs
                    // to find the end of a body that has no length header.
                    out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host
                        + "\r\nUser-Agent: LavkaVPN/0.6\r\nAccept: text/plain\r\n"
                        + "Connection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Result result = readResponse(
                        new BufferedInputStream(encrypted.getInputStream()));
                    long finished = System.nanoTime();
                    // A cancel that lands while the response is read turns a finished result into
                    // an InterruptedIOException instead of a success.
                    cancellation.check();
                    // The total runs from the start of the call, so it also covers validation and
                    // socket setup.
                    Timings timings = new Timings(dnsNanos, connectNanos,
                        tlsNanos, finished - httpStarted, finished - start,
                        transport != null);
                    logger.log("Время " + host + ": " + timings.describe());
                    return new Result(result.status, result.body, timings);
                }
            } finally {
                cancellation.remove(socket);
            }
           }
        } catch (Exception failure) {
            // Every failure, including bad input and timeouts, is passed through
            // XhttpDeadline.ioFailure and rethrown with the stage reached, e.g. "TLS сайта через
            // TUN: SSLHandshakeException: …".
            Exception reported = XhttpDeadline.ioFailure(deadline, failure);
            throw new IOException(stage + ": "
                + reported.getClass().getSimpleName()
                + ": " + reported.getMessage(), reported);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased and checks nothing, so the original throwable
        // is what is actually thrown.
        throw (T) thrown;
    }

    /**
     * total counts every byte consumed, including CRLF terminators, across status line, headers,
     * chunk framing and body.
     */
    private static final class HttpReader {
        final InputStream input;
        final byte[] buffer = new byte[2048];
        int total;

        HttpReader(InputStream input) { this.input = input; }

        void count(int bytes) throws IOException {
            total += bytes;
            if (total > 32768) throw new IOException("Слишком большой HTTP-ответ");
        }

        /**
         * Reads one byte at a time and requires CRLF. A bare LF is below 0x20 and is rejected as
         * an invalid character, and CR followed by EOF fails the boundary check. Lines longer than
         * 8192 bytes are rejected.
         */
        String line() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                int value = input.read();
                if (value < 0) throw new EOFException("Неполный HTTP-ответ");
                count(1);
                if (value == '\r') {
                    if (input.read() != '\n')
                        throw new IOException("Неверная граница HTTP-строки");
                    count(1);
                    return new String(out.toByteArray(), StandardCharsets.US_ASCII);
                }
                if ((value < 0x20 && value != '\t') || value > 0x7e
                    || out.size() >= 8192)
                    throw new IOException("Неверная HTTP-строка");
                out.write(value);
            }
        }

        /**
         * A negative length reads until EOF; otherwise exactly length bytes must arrive. For
         * example 5000 is read as 2048, 2048 and 904.
         */
        void copy(ByteArrayOutputStream out, int length) throws IOException {
            boolean unbounded = length < 0;
            while (unbounded || length > 0) {
                int read = input.read(buffer, 0,
                    unbounded ? buffer.length : Math.min(buffer.length, length));
                if (read < 0) {
                    if (unbounded) return;
                    throw new EOFException("Неполное тело HTTP-ответа");
                }
                // Without this guard a stream that keeps returning 0 would loop forever.
                if (read == 0) throw new IOException("Нет прогресса чтения HTTP");
                count(read);
                out.write(buffer, 0, read);
                if (!unbounded) length -= read;
            }
        }
    }

    static Result readResponse(InputStream raw) throws IOException {
        HttpReader reader = new HttpReader(raw);
        String statusLine = reader.line();
        // The prefix "HTTP/1.x " is always 9 characters, so substring(9, 12) is the code, e.g.
        // "HTTP/1.1 200 OK" gives 200.
        if (!statusLine.matches("HTTP/1\\.[01] [1-5][0-9]{2}(?: [\\x20-\\x7e]*)?"))
            throw new IOException("Неверный HTTP-статус");
        int status = Integer.parseInt(statusLine.substring(9, 12));
        // 1xx replies are refused rather than skipped, so a leading 100 Continue fails the probe.
        if (status < 200)
            throw new IOException("Неподдерживаемый промежуточный HTTP-ответ");
        int contentLength = -1;
        boolean chunked = false;
        while (true) {
            String header = reader.line();
            if (header.isEmpty()) break;
            int separator = header.indexOf(':');
            // A separator at 0 or a missing colon (-1) means an empty or absent header name.
            if (separator <= 0
                || !HEADER_NAME.matcher(header.substring(0, separator)).matches())
                throw new IOException("Неверный HTTP-заголовок");
            boolean isContentLength = "content-length".equalsIgnoreCase(
                header.substring(0, separator));
            boolean isTransferEncoding = "transfer-encoding".equalsIgnoreCase(
                header.substring(0, separator));
            // Every other header is only validated and then ignored.
            if (!isContentLength && !isTransferEncoding) continue;
            String value = header.substring(separator + 1).trim();
            if (isContentLength) {
                int parsed = number(value, 10);
                // A repeated Content-Length is accepted only if it carries the same value.
                if (contentLength >= 0 && contentLength != parsed)
                    throw new IOException("Противоречивая длина HTTP-ответа");
                contentLength = parsed;
            } else if (chunked || !value.equalsIgnoreCase("chunked"))
                throw new IOException("Неподдерживаемая передача HTTP");
            else chunked = true;
        }
        if (chunked && contentLength >= 0)
            throw new IOException("Противоречивые границы HTTP-ответа");
        // 204 and 304 replies return with no body read, whatever the length headers say.
        if (status == 204 || status == 304) return new Result(status, "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each size line drops any extension after ';' and is parsed as hex, e.g. "1a;x=y" is 26.
        // A size of 0 ends the data, and trailer lines follow until an empty line.
        if (chunked) {
            while (true) {
                String size = reader.line();
                int extension = size.indexOf(';');
                if (extension >= 0) size = size.substring(0, extension);
                int length = number(size, 16);
                if (length == 0) break;
                reader.copy(body, length);
                if (!reader.line().isEmpty())
                    throw new IOException("Неверная граница chunked-ответа");
            }
            while (true) {
                String trailer = reader.line();
                if (trailer.isEmpty()) break;
                if (trailer.indexOf(':') <= 0)
                    throw new IOException("Неверный HTTP-трейлер");
            }
        } else reader.copy(body, contentLength);
        // Decoded as UTF-8 and trimmed, so surrounding whitespace and newlines are removed.
        return new Result(status,
            new String(body.toByteArray(), StandardCharsets.UTF_8).trim());
    }

    private static int number(String value, int radix) throws IOException {
        // Rejects signs, spaces and empty values. Anything above 32768, or too big for an int, is
        // reported as too large.
        if (!value.matches(radix == 16 ? "[0-9a-fA-F]+" : "[0-9]+"))
            throw new IOException("Неверная длина HTTP-ответа");
        try {
            int result = Integer.parseInt(value, radix);
            if (result > 32768) throw new NumberFormatException();
            return result;
        } catch (NumberFormatException failure) {
            throw new IOException("Слишком большой HTTP-ответ");
        }
    }

    /**
     * Runs the same parser over fixed text, encoding it as UTF-8 first.
     */
    static Result parse(String raw) throws IOException {
        return readResponse(new ByteArrayInputStream(
            raw.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Only a 200 is accepted. In key-value mode the lines are split on "\n", and trim drops a
     * trailing CR from the value. A second ip= line after a non-empty one is refused as ambiguous.
     */
    static String exitIp(Result result, boolean keyValueBody) throws IOException {
        if (result.status != 200)
            throw new IOException("Проверка IP: HTTP " + result.status);
        String body = result.body;
        if (keyValueBody) {
            body = "";
            for (String line : result.body.split("\n")) {
                if (line.startsWith("ip=")) {
                    if (!body.isEmpty())
                        throw new IOException("Проверка IP: неоднозначный ответ");
                    body = line.substring(3).trim();
                }
            }
        }
        // The text is returned only if LeaseExits.validIp accepts it.
        if (!LeaseExits.validIp(body))
            throw new IOException("Проверка IP: неожиданный ответ");
        return body;
    }
}
