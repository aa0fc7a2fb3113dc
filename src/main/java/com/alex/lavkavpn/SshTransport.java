/*
 * Opens one SSH session to a loopback port with a pinned host key and public-key login, then
 * forwards a system-chosen local port to another loopback port and returns it. close() may run
 * from another thread at any time: it marks the object closed and disconnects. connect() checks
 * that flag between steps, so a cancelled connect throws. Closing is never undone, so an object is
 * single-use.
 */
package com.alex.lavkavpn;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

final class SshTransport implements Closeable {
    private volatile int localPort;
    private volatile boolean closed;
    private volatile Session session;

    int connect(int sshPort, String host, String user, byte[] key, byte[] hostKey, int nodePort) throws Exception {
        JSch jsch = new JSch();
        try {
            if (closed) throw new IOException("Подключение отменено");
            // Pins hostKey under the host's name; with StrictHostKeyChecking on, any other server
            // key fails the connect.
            jsch.getHostKeyRepository().add(new HostKey(host, hostKey), null);
            jsch.addIdentity("lavka-mobile", key, null, null);
            Session connecting = jsch.getSession(user, "127.0.0.1", sshPort);
            // Connects over IPv4 loopback; the pinned host key is checked under the host's name.
            connecting.setHostKeyAlias(host);
            connecting.setConfig("StrictHostKeyChecking", "yes");
            connecting.setConfig("PreferredAuthentications", "publickey");
            // RSA user auth with SHA-2 signatures only.
            connecting.setConfig("PubkeyAcceptedAlgorithms", "rsa-sha2-512,rsa-sha2-256");
            connecting.setConfig("server_host_key", "ecdsa-sha2-nistp256");
            connecting.setConfig("kex", "ecdh-sha2-nistp256");
            connecting.setConfig("cipher.c2s", "aes128-ctr");
            connecting.setConfig("cipher.s2c", "aes128-ctr");
            connecting.setConfig("mac.c2s", "hmac-sha2-256-etm@openssh.com");
            connecting.setConfig("mac.s2c", "hmac-sha2-256-etm@openssh.com");
            connecting.setDaemonThread(true);
            // Publishing the session under the lock lets a concurrent close() disconnect it during
            // the blocking connect below.
            synchronized (this) {
                if (closed) throw new IOException("Подключение отменено");
                session = connecting;
            }
            connecting.connect(10_000);
            if (closed) throw new IOException("Подключение отменено");
            connecting.setServerAliveInterval(15_000);
            connecting.setServerAliveCountMax(2);
            // Local port 0 lets the system pick a free port, which is returned.
            localPort = connecting.setPortForwardingL("127.0.0.1", 0, "127.0.0.1", nodePort);
            if (closed) throw new IOException("Подключение отменено");
            return localPort;
        } catch (Exception ex) {
            // Any failure, including cancellation, closes the transport before rethrowing.
            close();
            throw ex;
        } finally {
            // Wipes the caller's key array on every exit, so the caller cannot reuse it
            // afterwards.
            Arrays.fill(key, (byte) 0);
            jsch.removeAllIdentity();
        }
    }

    int port() { return localPort; }
    boolean isConnected() { Session current = session; return !closed && current != null && current.isConnected(); }
    @Override public synchronized void close() {
        closed = true;
        Session connecting = session;
        session = null;
        localPort = 0;
        if (connecting != null) connecting.disconnect();
    }
}
