/*
 * Gives TlsDisorder a way to read and change the IP time-to-live of a connected IPv4 socket
 * through its own descriptor. open checks the platform level and address family and sets the TTL
 * to 64 before returning. close releases only that descriptor.
 */
package com.alex.lavkavpn;

import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Socket;

final class AndroidHopLimit implements TlsDisorder.HopLimit {
    private final ParcelFileDescriptor descriptor;
    /**
     * Last value that set applied successfully. get returns it without querying the socket.
     */
    private int current;

    private AndroidHopLimit(ParcelFileDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    static TlsDisorder.HopLimit open(Socket socket) throws IOException {
        if (Build.VERSION.SDK_INT < 29)
            throw new IOException("Disorder требует Android 10 или новее");
        if (!(socket.getInetAddress() instanceof Inet4Address))
            throw new IOException("Disorder: нужен IPv4 сервера");
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromSocket(socket);
        if (descriptor == null)
            throw new IOException("Disorder: дескриптор сокета недоступен");
        AndroidHopLimit limit = new AndroidHopLimit(descriptor);
        try {
            limit.set(64);
            return limit;
        } catch (IOException e) {
            // Closes the descriptor when the initial TTL cannot be set, so a failed open keeps
            // nothing open.
            descriptor.close();
            throw e;
        }
    }

    @Override
    public int get() throws IOException {
        return current;
    }

    @Override
    public void set(int value) throws IOException {
        try {
            Os.setsockoptInt(descriptor.getFileDescriptor(),
                    OsConstants.IPPROTO_IP, OsConstants.IP_TTL, value);
            // Updated only after the option call succeeds, so get never reports a rejected value.
            current = value;
        } catch (ErrnoException e) {
            throw new IOException("Disorder: изменение TTL", e);
        }
    }

    @Override
    public void close() throws IOException {
        descriptor.close();
    }
}
