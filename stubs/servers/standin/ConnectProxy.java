// Stands in for the entry proxies of the NL and NL-reserve routes: HTTP CONNECT proxies on
// 203.0.113.10:4443 and 203.0.113.30:4443 that tunnel to any host:port, resolving names with the
// hosts file this JVM was given (stubs/hosts).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

final class ConnectProxy {
    static void start(String address, int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName(address), port), 64);
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> serve(client), "proxy-" + address).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "proxy-accept-" + address);
        accept.setDaemon(true);
        accept.start();
    }

    private static void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(10_000);
            String head = head(c.getInputStream());
            String[] request = head.split("\r\n", 2)[0].split(" ");
            OutputStream toClient = c.getOutputStream();
            // Only CONNECT is served: any other method, or a request line without exactly three
            // fields ending in an HTTP/1.x version, gets 405 and the socket closes. A general HTTP
            // proxy would also forward absolute-URI requests such as GET.
            if (request.length != 3 || !request[0].equals("CONNECT") || !request[2].startsWith("HTTP/1.")) {
                toClient.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            int colon = request[1].lastIndexOf(':');
            Socket target = new Socket();
            try {
                target.connect(new InetSocketAddress(InetAddress.getByName(request[1].substring(0, colon)),
                        Integer.parseInt(request[1].substring(colon + 1))), 5_000);
            } catch (IOException | RuntimeException e) {
                toClient.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                target.close();
                return;
            }
            c.setSoTimeout(0);
            toClient.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            toClient.flush();
            try (Socket t = target) {
                Thread up = new Thread(() -> pump(c, t), "proxy-up");
                up.start();
                pump(t, c);
                up.join();
            }
        } catch (IOException | InterruptedException ignored) {
            // the client or the target went away
        }
    }

    /** Reads the request head up to the blank line, byte by byte so nothing after it is consumed. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            buffer.write(b);
            String text = buffer.toString(StandardCharsets.ISO_8859_1);
            if (text.endsWith("\r\n\r\n")) return text;
            if (buffer.size() > 8192) break;
        }
        throw new IOException("Bad proxy request");
    }

    private static void pump(Socket from, Socket to) {
        byte[] chunk = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(chunk)) != -1; ) { out.write(chunk, 0, n); out.flush(); }
            to.shutdownOutput();
        } catch (IOException ignored) {
            try { to.close(); from.close(); } catch (IOException alsoIgnored) { }
        }
    }
}
