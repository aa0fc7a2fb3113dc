/*
 * Starts a bundled native proxy engine as a child process and waits until it is usable.
 * startProfile picks the executable from the profile's engine field, reserves a free loopback
 * port, and writes an owner-only configuration generated for that port. It then launches the
 * engine through the runner with engine-specific arguments and environment, and polls the port for
 * up to eight seconds. The fields process, configuration and closed are guarded by this object's
 * monitor, so cancel or close from another thread can stop a start that is in progress. close
 * waits for the process, kills it if needed and deletes the configuration.
 */
package com.alex.lavkavpn;

import android.content.Context;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class NativeEngine implements Closeable {
    /**
     * Shared by all instances and guarded by the class lock of the static synchronized method
     * below. It is set only after every matching file was deleted, so a failed deletion is retried
     * on the next start.
     */
    private static boolean staleConfigurationsRemoved;
    private Process process;
    private File configuration;
    /**
     * Set by cancel and never cleared, so a cancelled or closed engine cannot create a new
     * configuration or process.
     */
    private boolean closed;
    /**
     * Loopback port chosen in startProfile; it stays 0 until a start reaches the port probe.
     */
    private int port;

    private static synchronized void removeStaleConfigurations(Context context) throws IOException {
        if (staleConfigurationsRemoved) {
            return;
        }
        // listFiles returns null if the directory cannot be listed, and that case is treated as
        // nothing to delete.
        File[] files = context.getFilesDir().listFiles((dir, name) ->
            name.startsWith("vpn-engine-") && name.endsWith(".conf"));
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    throw new IOException("Не удалось удалить старую конфигурацию");
                }
            }
        }
        staleConfigurationsRemoved = true;
    }

    synchronized boolean isAlive() {
        return !closed && process != null && process.isAlive();
    }

    int port() {
        return port;
    }

    private void startProfile(
        Context context,
        String probeKind,
        int serverPort,
        NetworkProbe.Cancellation cancellation,
        JSONObject profile
    ) throws Exception {
        removeStaleConfigurations(context);
        // An unknown engine name throws before any file or process is created; note that "sudoku"
        // maps to liblavkatunnel.so.
        String engine = profile.getString("engine");
        String libraryName;
        if ("sing-box".equals(engine)) {
            libraryName = "libsingbox.so";
        } else if ("wireproxy".equals(engine)) {
            libraryName = "libwireproxy.so";
        } else if ("trusttunnel".equals(engine)) {
            libraryName = "libtrusttunnel.so";
        } else if ("mieru".equals(engine)) {
            libraryName = "libmieru.so";
        } else if ("sudoku".equals(engine)) {
            libraryName = "liblavkatunnel.so";
        } else {
            throw new IOException("Неизвестный движок подключения");
        }
        File executable = new File(context.getApplicationInfo().nativeLibraryDir, libraryName);
        if (!executable.isFile() || !executable.canExecute()) {
            throw new IOException("Движок отсутствует в сборке: " + engine);
        }
        // The runner is passed as the first argument and the engine path as the second, so the
        // runner is the process actually started.
        File runner = new File(context.getApplicationInfo().nativeLibraryDir, "libengine_runner.so");
        if (!runner.isFile() || !runner.canExecute()) {
            throw new IOException("Модуль запуска отсутствует в сборке");
        }

        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // engine can bind that port itself.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }

        // Holding the lock makes checking closed and storing process one step against cancel; a
        // cancel that arrives after this block destroys the started process.
        synchronized (this) {
            if (closed) throw new IOException("Подключение отменено");
            configuration = File.createTempFile("vpn-engine-", ".conf", context.getFilesDir());
            // Read and write access is first removed for everyone and then granted to the owner
            // only; if granting fails, the file is rejected before the configuration is written
            // into it.
            configuration.setReadable(false, false);
            configuration.setWritable(false, false);
            if (!configuration.setReadable(true, true) || !configuration.setWritable(true, true)) {
                throw new IOException("Не удалось защитить конфигурацию");
            }
            try (FileOutputStream output = new FileOutputStream(configuration)) {
                output.write(AdditionalProfiles.config(
                    profile,
                    probeKind,
                    port, serverPort
                ).getBytes(StandardCharsets.UTF_8));
            }
            List<String> arguments = new ArrayList<>();
            arguments.add(runner.getAbsolutePath());
            arguments.add(executable.getAbsolutePath());
            // For example, sing-box gets runner, engine, run, -c, path. Mieru gets no -c and
            // instead reads the path from the environment variable set below.
            if ("sing-box".equals(engine) || "mieru".equals(engine)) arguments.add("run");
            if ("wireproxy".equals(engine)) arguments.add("-s");
            if (!"mieru".equals(engine)) {
                arguments.add("-c");
                arguments.add(configuration.getAbsolutePath());
            }
            if ("trusttunnel".equals(engine)) {
                arguments.add("-l");
                arguments.add("warn");
            }
            // Both output streams go to /dev/null, so the child can never block on an unread pipe.
            ProcessBuilder builder = new ProcessBuilder(arguments)
                .redirectErrorStream(true)
                .redirectOutput(new File("/dev/null"));
            builder.directory(context.getFilesDir());
            if ("mieru".equals(engine)) {
                builder.environment().remove("MIERU_CONFIG_FILE");
                builder.environment().put("MIERU_CONFIG_JSON_FILE", configuration.getAbsolutePath());
            }
            if ("sudoku".equals(engine)) {
                builder.environment().put("SUDOKU_LOG_LEVEL", "off");
            }
            // These Go runtime variables cap heap size and parallelism for every engine.
            builder.environment().put("GOMEMLIMIT", "128MiB");
            builder.environment().put("GOMAXPROCS", "2");
            cancellation.check();
            process = builder.start();
        }
        // Each attempt checks cancellation and liveness, then tries a 100 ms connect; on failure
        // it sleeps 40 ms, so a timed-out attempt costs about 140 ms.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
        while (System.nanoTime() < deadline) {
            cancellation.check();
            if (!isAlive()) {
                throw new IOException("Движок " + engine + " остановился при запуске");
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 100);
                // For the "trust" probe an open port is not enough: an IOException from
                // awaitTrustDns is caught below and the attempt is retried until the deadline.
                if ("trust".equals(probeKind)) {
                    awaitTrustDns(cancellation);
                }
                return;
            } catch (IOException notReady) {
                Thread.sleep(40);
            }
        }
        throw new IOException("Движок " + engine + " не открыл локальный порт");
    }

    /**
     * Sends one fixed DNS query over TCP through the engine's SOCKS port and succeeds only on a
     * well-formed answer.
     */
    private void awaitTrustDns(NetworkProbe.Cancellation cancellation) throws Exception {
        Socket socket = new Socket(new Proxy(
            Proxy.Type.SOCKS,
            new InetSocketAddress("127.0.0.1", port)
        ));
        // The socket is registered with the cancellation for the duration of the exchange and
        // removed in the finally block.
        cancellation.add(socket);
        try (socket) {
            socket.setSoTimeout(1000);
            socket.connect(new InetSocketAddress("1.1.1.1", 53), 1000);
            byte[] query = new byte[] {
                (byte) 0x5a, (byte) 0x19, 0x01, 0x00,
                0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x07, 'e', 'x', 'a', 'm', 'p', 'l', 'e',
                0x03, 'c', 'o', 'm', 0x00, 0x00, 0x01, 0x00, 0x01
            };
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            // DNS over TCP frames each message with a two-byte big-endian length.
            output.writeShort(query.length);
            output.write(query);
            output.flush();
            DataInputStream input = new DataInputStream(socket.getInputStream());
            int length = input.readUnsignedShort();
            // Lengths below the 12-byte DNS header or above 4096 are rejected before the buffer is
            // allocated.
            if (length < 12 || length > 4096) {
                throw new IOException("Нет ответа DNS через TrustTunnel");
            }
            byte[] reply = new byte[length];
            input.readFully(reply);
            // The answer counts only if its ID matches the query, the response bit is set, the
            // response code is zero, and the answer count is nonzero.
            if (reply[0] != query[0] || reply[1] != query[1]
                || (reply[2] & 0x80) == 0
                || (reply[3] & 0x0f) != 0
                || (((reply[6] & 0xff) << 8) | (reply[7] & 0xff)) == 0) {
                throw new IOException("DNS через TrustTunnel ещё не готов");
            }
        } finally {
            cancellation.remove(socket);
        }
    }

    /**
     * Only marks the engine closed and asks the process to stop; it neither waits nor deletes the
     * configuration, and close does that.
     */
    synchronized void cancel() {
        closed = true;
        if (process != null) process.destroy();
    }

    @Override
    public void close() {
        // Fields are taken and cleared under the lock, but the wait of up to 1.2 s happens outside
        // it, so isAlive and cancel are not blocked meanwhile.
        Process local;
        File file;
        synchronized (this) {
            cancel();
            local = process;
            process = null;
            file = configuration;
            configuration = null;
        }
        if (local != null) {
            try {
                // Graceful stop first: 600 ms after destroy, then destroyForcibly and another 600
                // ms.
                if (!local.waitFor(600, TimeUnit.MILLISECONDS)) {
                    local.destroyForcibly();
                    local.waitFor(600, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException interrupted) {
                local.destroyForcibly();
                // Restores the interrupt flag that waitFor cleared.
                Thread.currentThread().interrupt();
            }
            try { local.getInputStream().close(); } catch (IOException ignored) { }
            try { local.getOutputStream().close(); } catch (IOException ignored) { }
        }
        // A file that cannot be deleted now is scheduled for exit; removeStaleConfigurations also
        // clears it on the next start.
        if (file != null && !file.delete()) file.deleteOnExit();
    }

    /**
     * "snell_ech" loads the "snell" profile but still passes "snell_ech" as the probe kind for
     * config generation. Checked exceptions escape unchanged through rethrow.
     */
    void start(
        Context context,
        String legacyMode,
        int serverPort,
        NetworkProbe.Cancellation cancellation
    ) {
        try {
            startProfile(
                context,
                legacyMode,
                serverPort,
                cancellation,
                AdditionalProfiles.profile(context, "snell_ech".equals(legacyMode) ? "snell" : legacyMode)
            );
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Unlike start, any failure here, including a failed lease check after startup, closes the
     * engine before the error propagates.
     */
    void startManaged(
        Context context,
        ManagedAccess.Lease lease,
        int serverPort,
        NetworkProbe.Cancellation cancellation
    ) {
        try {
            try {
                cancellation.check();
                JSONObject profile = ManagedNativeProfile.profile(context, lease);
                startProfile(
                    context,
                    ManagedNativeProfile.legacyMode(lease.transport),
                    serverPort,
                    cancellation,
                    profile
                );
                cancellation.check();
                ManagedNativeProfile.check(context, lease);
            } catch (Throwable error) {
                close();
                throw error;
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The declared return type lets callers write throw rethrow(error), which tells the
        // compiler the branch ends; the method never returns normally.
        throw (T) thrown;
    }
}
