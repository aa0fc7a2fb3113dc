/*
 * Readies a socket by passing it to the protector and then to the network binding, and turns a
 * refused protect into an IOException.
 */
package com.alex.lavkavpn;

import java.io.IOException;
import java.net.Socket;

final class SocketPreparation {
    interface Protector { boolean protect(Socket socket); }
    interface NetworkBinding { void bind(Socket socket) throws IOException; }

    static void prepare(Socket socket, Protector protector, NetworkBinding binding)
            throws IOException {
        socket.getReuseAddress();
        // protect runs before bind, so an unprotected socket is never bound.
        if (!protector.protect(socket)) {
            throw new IOException(
                    "Android отклонил protect() для созданного сокета; "
                            + "проверь разрешение VPN");
        }
        binding.bind(socket);
    }
}
