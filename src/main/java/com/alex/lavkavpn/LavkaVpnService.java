/*
 * Runs the VPN as an Android foreground service: it picks a physical network, obtains a managed
 * lease, brings up an encrypted carrier (a TCP or UDP bridge, optionally SSH or a native engine)
 * under a libv2ray core that exposes a local SOCKS port, then establishes the TUN interface, hands
 * its descriptor to TProxyService and checks the exit IP through the TUN. Intents in
 * onStartCommand, network callbacks, a five-second monitor tick and lease renewal all feed work
 * into the single CONTROL thread, which does the starts, recoveries and teardowns. Each queued
 * task captures commandGeneration and drops itself once a newer command has bumped it. The
 * cancellation token is replaced for each transport attempt, so sockets and probes that belong to
 * an older attempt fail. Status reaches the UI through AppState fields and the ongoing
 * notification.
 */
package com.alex.lavkavpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;

import com.v2ray.ang.service.TProxyService;

import go.Seq;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

/**
 * Implements ManagedReadiness.Guard because ManagedReadiness.awaitTcp receives this service while
 * it waits for the managed TCP carrier to become ready.
 */
public final class LavkaVpnService extends VpnService
        implements ManagedReadiness.Guard {
    /**
     * Actions that onStartCommand recognises by equality. Any other action, or a null intent,
     * falls through to VpnLifecycle.shouldStart.
     */
    public static final String START = "com.alex.lavkavpn.START";
    public static final String STOP = "com.alex.lavkavpn.STOP";
    public static final String RECONNECT = "com.alex.lavkavpn.RECONNECT";
    public static final String CHECK = "com.alex.lavkavpn.CHECK";
    public static final String PRIVACY_CHANGED = "com.alex.lavkavpn.PRIVACY_CHANGED";
    public static final String FILTER_CHANGED = "com.alex.lavkavpn.FILTER_CHANGED";
    /**
     * Static, so every service instance shares one worker thread. Teardown that a destroyed
     * instance queues in onDestroy therefore runs in order before any start work queued by a later
     * instance.
     */
    private static final ExecutorService CONTROL = Executors.newSingleThreadExecutor();
    private static final String CHANNEL = "vpn";
    /**
     * Instance between onCreate and onDestroy. Static helpers copy it into a local once, because
     * another thread can clear it at any moment.
     */
    private static volatile LavkaVpnService liveService;
    /**
     * Instance alias of the shared CONTROL executor. All connection state changes that are not
     * plain flags go through it, one at a time.
     */
    private final ExecutorService control = CONTROL;
    /**
     * Per-instance timer thread for the five-second maintenance tick and for delayed handover
     * checks. It is shut down in onDestroy, after which inspectNetworkSoon returns without
     * scheduling.
     */
    private final ScheduledExecutorService monitor =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * True while a task from the monitor tick waits in or runs on the control queue. Slow control
     * work therefore cannot let ticks pile up duplicate checks.
     */
    private final AtomicBoolean monitorQueued = new AtomicBoolean();
    /**
     * Whether the connection is desired. beginConnection and restartConnection set it and
     * cancelConnection clears it. Guards on several threads read it, hence volatile.
     */
    private volatile boolean wanted;
    /**
     * Kept so that PRIVACY_CHANGED and refreshLanguage can rebuild the same notification without
     * knowing the state themselves.
     */
    private volatile VpnNotice lastNotice = VpnNotice.CONNECTING;
    private volatile ProtectedTcpBridge bridge;
    private volatile ProtectedUdpBridge udpBridge;
    /**
     * libv2ray core controller. It is written only by connectCore and stopEncryptedTransport on
     * the control thread, and the monitor task that reads it also runs there, so it is not
     * volatile.
     */
    private CoreController core;
    private volatile ParcelFileDescriptor tunnel;
    private volatile NativeEngine nativeEngine;
    /**
     * Loopback port of the core's SOCKS inbound, which the TProxy config written by startTunnel
     * also points at. It is kept across recoverTransport so the running packet handler still
     * reaches the new core.
     */
    private int socksPort;
    /**
     * Token for the current transport attempt. prepareTransportAttempt, beginConnection and
     * restartConnection replace it, and sockets prepared under an older token are refused in
     * prepareServerSocket and prepareServerDatagram.
     */
    private volatile NetworkProbe.Cancellation cancellation =
            new NetworkProbe.Cancellation();
    /**
     * Physical network the carrier sockets bind to. It is null before the first selection, after
     * releaseResources, and when repairChangedCarrier finds no network.
     */
    private volatile Network physical;
    /**
     * Set whenever the carrier is known or suspected broken. Together with the retry budget and
     * nextRecoveryAt it decides whether the monitor tick starts an automatic recovery.
     */
    private volatile boolean recoveryNeeded;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * The pending scheduled handover check, if any. Guarded by inspectNetworkSoon's monitor lock.
     */
    private ScheduledFuture<?> networkInspection;
    /**
     * Networks reported by onLost and not yet available again. choosePhysicalNetwork skips them
     * and prunes the set once it holds more than 32 entries.
     */
    private final Set<Network> lostNetworks = ConcurrentHashMap.newKeySet();
    /**
     * CarrierHandover decides when a network change needs action. This anonymous Host gives it
     * read access to service state and routes its actions back: interrupt, repair and execute
     * reach the control path, and recheck schedules an immediate inspection.
     */
    private final CarrierHandover<Network> handover =
            new CarrierHandover<>(
                    new CarrierHandover.Host<Network>() {
                        public boolean wanted() {
                            return wanted;
                        }

                        public boolean connecting() {
                            return AppState.busy;
                        }

                        public int generation() {
                            return commandGeneration.get();
                        }

                        public Network preferred() {
                            return preferredNetworkOrNull();
                        }

                        public Network bound() {
                            return physical;
                        }

                        // Called with the token that attempt() returned earlier. interruptHandover
                        // ignores it if the attempt has since been replaced.
                        public void interrupt(int generation,
                                              Object attempt) {
                            interruptHandover(generation, attempt);
                        }

                        public void execute(Runnable work) {
                            control.execute(work);
                        }

                        public void repair() {
                            repairChangedCarrier();
                        }

                        public void recheck() {
                            inspectNetworkSoon(0);
                        }

                        // The attempt token is the current Cancellation object itself. Only
                        // identity matters when interruptHandover compares it later.
                        public Object attempt() {
                            return handoverAttempt();
                        }
                    });
    /**
     * True only while recoverTransport runs. It makes connectCore keep the existing socksPort
     * instead of asking for a new free port.
     */
    private boolean reuseSocksPort;
    /**
     * Consecutive failed start or recovery attempts, capped at 6 wherever it grows. It feeds
     * VpnLifecycle.retryAllowed and retryDelay and resets to 0 after a verified connection or a
     * manual check.
     */
    private int recoveryAttempts;
    /**
     * elapsedRealtime value before which the monitor tick will not begin another automatic
     * recovery.
     */
    private long nextRecoveryAt;
    volatile ManagedAccess.Lease managedLease;
    /**
     * managedBlocked means account access has to be restored and is cleared only by
     * restartConnection. managedExpired means the lease window lapsed, and a successful renewal
     * can clear it. While either is set no carrier is kept up.
     */
    private volatile boolean managedBlocked;
    private volatile boolean managedExpired;
    /**
     * Earliest elapsedRealtime for the next lease renewal. It limits renewals to one per 15
     * seconds even when they fail.
     */
    private volatile long nextLeaseAttempt;
    /**
     * Ensures at most one renewal runs on leaseWorker. The worker clears it in its finally block.
     */
    private final AtomicBoolean renewingLease = new AtomicBoolean();
    private final ExecutorService leaseWorker = Executors.newSingleThreadExecutor();
    /**
     * Candidate mode currently being tried or in use. connectCore, createBridge and verifyExit
     * read it to pick ports, bridges and profiles.
     */
    private String transportMode = "direct";
    private volatile SshTransport sshTransport;
    /**
     * Latest mode comparison started through startModeComparison. cancelComparison cancels it on
     * every interruption or teardown.
     */
    private volatile ModeComparison comparison;
    /**
     * Bumped by each command that supersedes earlier work: STOP, RECONNECT, a fresh start, revoke
     * and destroy. Queued tasks compare their captured value with it and stop on a mismatch.
     */
    private final AtomicInteger commandGeneration = new AtomicInteger();
    /**
     * Index into verifyExit's host array of the site that last passed the direct check. The later
     * TUN check starts from that site.
     */
    private int lastVerifiedExitSite;

    /**
     * Returns the dash placeholder when no service is live or no lease is held. Otherwise
     * GermanChain derives the host from the lease.
     */
    static String serverHost() {
        LavkaVpnService service = liveService;
        ManagedAccess.Lease lease = service == null ? null : service.managedLease;
        return lease == null ? "\u2014" : GermanChain.expected(lease);
    }

    /**
     * Entry point for account changes. A wanted connection is paused with managedBlocked set, so
     * only a later restartConnection lets traffic flow again.
     */
    static void accountChanged() {
        LavkaVpnService service = liveService;
        if (service == null || !service.wanted) {
            return;
        }
        service.pauseManaged(true);
    }

    /**
     * Cuts the carrier immediately from the calling thread, then queues teardown and the pause
     * screen on the control thread. The queued step checks managedExpired again because a renewal
     * applied in between clears it, and in that case the renewed lease wins.
     */
    private void pauseManaged(boolean needsSubscription) {
        managedExpired = true;
        if (needsSubscription) {
            managedBlocked = true;
        }
        // Captured before the interruption so the queued step can tell whether a newer command
        // arrived meanwhile.
        int generation = commandGeneration.get();
        interruptCarrier(generation);
        control.execute(
                () -> {
                    if (!wanted || generation != commandGeneration.get() || !managedExpired) {
                        return;
                    }
                    stopEncryptedTransport();
                    showManagedPause();
                });
    }

    /**
     * Puts the UI into the paused state and picks the title by managedBlocked. Clearing
     * recoveryNeeded keeps the pause from being read as a broken carrier, and the monitor tick
     * also skips recovery while either pause flag is set.
     */
    private void showManagedPause() {
        AppState.busy = false;
        AppState.checking = false;
        AppState.verified = false;
        AppState.exitIp = "\u2014";
        AppState.latency = "\u2014";
        recoveryNeeded = false;
        AppState.title =
                managedBlocked
                        ? "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 "
                        + "\u0434\u043e\u0441\u0442\u0443\u043f \u0432 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0435"
                        : "\u041e\u0436\u0438\u0434\u0430\u044e \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u044f "
                        + "\u0434\u043e\u0441\u0442\u0443\u043f\u0430";
        AppState.detail =
                "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0440\u0430\u0437\u0434\u0435\u043b "
                        + "\u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430. \u0422\u0443\u043d\u043d\u0435\u043b\u044c "
                        + "\u043d\u0435 \u043f\u0435\u0440\u0435\u0434\u0430\u0451\u0442 "
                        + "\u0442\u0440\u0430\u0444\u0438\u043a \u0431\u0435\u0437 "
                        + "\u0434\u0435\u0439\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0433\u043e "
                        + "\u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f.";
        notifyState(VpnNotice.ACCESS_REQUIRED);
    }

    /**
     * Runs on the monitor thread at each tick. The order is: session still current, then window
     * still valid, then renewal if due. The result of a renewal is applied later on the control
     * thread.
     */
    private void maintainManagedLease() {
        if (!wanted || managedBlocked) {
            return;
        }
        ManagedAccess.Lease current = managedLease;
        if (current == null) {
            return;
        }
        // A stale session means the account no longer matches, so the connection is paused as
        // blocked and no renewal is tried.
        if (!ManagedSession.isCurrent(this, current.session)) {
            pauseManaged(true);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // A lapsed window only soft-pauses. Execution falls through, so a renewal due in the same
        // tick can still restore the lease.
        if (!current.window.valid(now) && !managedExpired) {
            pauseManaged(false);
        }
        // compareAndSet is evaluated last, so the flag is taken only when a renewal really starts.
        // Taking it earlier would leave it set on the early return.
        if (!current.window.refreshDue(now) || now < nextLeaseAttempt
                || !renewingLease.compareAndSet(false, true)) {
            return;
        }
        int generation = commandGeneration.get();
        // For example, a renewal starting at now = 100000 ms sets the next slot to 115000, so the
        // ticks at 105000 and 110000 skip even if this renewal fails.
        nextLeaseAttempt = now + 15000;
        // The renewal's network call runs off the monitor and control threads. Only its outcome is
        // posted to the control thread.
        leaseWorker.execute(
                () -> {
                    try {
                        ManagedAccess.Lease fresh =
                                RomaniaEntry.renew(this, current.session,
                                        current.node);
                        control.execute(
                                () -> {
                                    // The fresh lease is dropped if the connection was stopped or
                                    // paused, a newer command ran, the lease object was replaced,
                                    // or the fresh lease is not valid.
                                    if (!wanted || managedBlocked
                                            || generation != commandGeneration.get()
                                            || managedLease != current
                                            || !fresh.valid(this)) {
                                        return;
                                    }
                                    // An expired lease already had its carrier torn down by
                                    // pauseManaged, so the carrier is rebuilt even when the
                                    // transport is unchanged. Otherwise it is rebuilt only when
                                    // the transport differs.
                                    boolean transportChanged =
                                            managedExpired
                                                    || !fresh.sameTransport(current);
                                    managedLease = fresh;
                                    managedExpired = false;
                                    if (transportChanged) {
                                        AppState.verified = false;
                                        repairChangedCarrier();
                                    }
                                });
                    } catch (Exception error) {
                        // Only an access-denied failure for the lease that is still current leads
                        // to a pause. Other errors leave the lease in place until the next renewal
                        // slot.
                        if (wanted && generation == commandGeneration.get()
                                && managedLease == current
                                && error instanceof ManagedApi.Failure
                                && ((ManagedApi.Failure) error).accessDenied()) {
                            pauseManaged(true);
                        }
                    } finally {
                        // Also runs when the control executor rejects the post, so renewals are
                        // not blocked for good.
                        renewingLease.set(false);
                    }
                });
    }

    /**
     * Checked when a comparison starts and again by the comparison host's current() on every call.
     */
    static boolean canCompareModes() {
        return false;
    }

    /**
     * Refreshes the always-on and lockdown flags through the live service. Without a service the
     * protection state is reported as unknown.
     */
    static void refreshProtectionStatus() {
        LavkaVpnService service = liveService;
        if (service == null) {
            AppState.protectionKnown = false;
            return;
        }
        service.updateProtectionState();
    }

    static ModeComparison beginModeComparison() {
        LavkaVpnService service = liveService;
        return service == null ? null : service.startModeComparison();
    }

    /**
     * Synchronized so that two concurrent calls cannot create two comparisons. A comparison that
     * is still running is returned as it is.
     */
    private synchronized ModeComparison startModeComparison() {
        if (comparison != null && comparison.snapshot().running) {
            return comparison;
        }
        if (!canCompareModes()) {
            return null;
        }
        // Snapshots of network, generation and token. The host's current() reports false as soon
        // as any of them changes, or the preferred network moves.
        Network network = physical;
        int generation = commandGeneration.get();
        NetworkProbe.Cancellation connection = cancellation;
        ModeComparison.Host host =
                new ModeComparison.Host() {
                    public boolean current() {
                        return liveService == LavkaVpnService.this
                                && canCompareModes()
                                && generation == commandGeneration.get()
                                && connection == cancellation
                                && network != null
                                && network.equals(physical)
                                && network.equals(preferredNetworkOrNull());
                    }

                    // Each attempt runs its own NativeEngine behind its own TCP bridge, bound to
                    // the snapshotted network and separate from the live carrier.
                    public ModeComparison.Attempt create(
                            String protocol) {
                        return new ModeComparison.Attempt() {
                            private final NativeEngine engine =
                                    new NativeEngine();
                            private volatile ProtectedTcpBridge tcp;

                            public void start(
                                    NetworkProbe.Cancellation operation)
                                    throws Exception {
                                operation.check();
                                tcp =
                                        new ProtectedTcpBridge(
                                                new InetSocketAddress(
                                                        "203.0.113.10",
                                                        TransportModes.port(
                                                                protocol)),
                                                socket -> {
                                                    // The socket policy refuses to prepare a socket once
                                                    // the operation is cancelled or the comparison is no
                                                    // longer current. After that it protects the socket
                                                    // from the TUN and binds it to the snapshotted
                                                    // network.
                                                    operation.check();
                                                    if (!current()) {
                                                        throw new IOException(
                                                                "\u0421\u0435\u0442\u044c "
                                                                        + "\u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0430\u0441\u044c");
                                                    }
                                                    SocketPreparation.prepare(
                                                            socket,
                                                            LavkaVpnService
                                                                    .this::protect,
                                                            network::bindSocket);
                                                    operation.check();
                                                },
                                                error -> { },
                                                null,
                                                "naive".equals(protocol));
                                operation.check();
                                engine.start(LavkaVpnService.this, protocol,
                                        tcp.port(), operation);
                            }

                            // Refuses to sample on a changed network. Otherwise it times an HTTP
                            // request through the attempt's engine port, and
                            // ModeComparison.checkedMillis turns the result into milliseconds
                            // against the expected exit.
                            public long sample(
                                    NetworkProbe.Cancellation operation)
                                    throws Exception {
                                if (!current()) {
                                    throw new IOException(
                                            "\u0421\u0435\u0442\u044c "
                                                    + "\u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0430\u0441\u044c");
                                }
                                NetworkProbe.Result result =
                                        NetworkProbe.get(engine.port(), null,
                                                "api.ipify.org", "/",
                                                operation, message -> { });
                                return ModeComparison.checkedMillis(result,
                                        "203.0.113.10");
                            }

                            public void cancel() {
                                engine.cancel();
                                ProtectedTcpBridge bridge = tcp;
                                if (bridge != null) {
                                    bridge.close();
                                }
                            }

                            // Cancels first, which also closes the bridge, and then releases the
                            // engine.
                            public void close() {
                                cancel();
                                engine.close();
                            }
                        };
                    }
                };
        // Published in the comparison field before start so cancelComparison can reach it while it
        // runs.
        ModeComparison created = new ModeComparison(host);
        comparison = created;
        created.start(SecureProfiles.available(this));
        return created;
    }

    /**
     * Acts only on the comparison the service currently owns while it is still current, and only
     * when its best mode is still among the available profiles. It stores that mode and requests a
     * RECONNECT through startForegroundService.
     */
    static boolean applyModeComparison(ModeComparison owned) {
        LavkaVpnService service = liveService;
        if (service == null || owned == null || owned != service.comparison
                || !owned.current()) {
            return false;
        }
        ModeComparison.Result best = owned.snapshot().best();
        if (best == null
                || !SecureProfiles.available(service).contains(best.mode)) {
            return false;
        }
        SecureProfiles.select(service, best.mode);
        service.startForegroundService(
                new Intent(service, LavkaVpnService.class)
                        .setAction(RECONNECT));
        return true;
    }

    /**
     * Cancels any comparison, passing a user-visible reason. Interruption, teardown and CHECK
     * paths call it before touching the carrier.
     */
    private void cancelComparison() {
        ModeComparison owned = comparison;
        if (owned != null) {
            owned.cancel(
                    "\u0421\u0435\u0442\u044c \u0438\u043b\u0438 VPN "
                            + "\u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0438\u0441\u044c. "
                            + "\u0417\u0430\u043f\u0443\u0441\u0442\u0438 "
                            + "\u0441\u0440\u0430\u0432\u043d\u0435\u043d\u0438\u0435 "
                            + "\u0437\u0430\u043d\u043e\u0432\u043e.");
        }
    }

    /**
     * liveService is published right after AppState.init so static helpers can reach the service
     * while the rest of setup runs.
     */
    public void onCreate() {
        super.onCreate();
        AppState.init(this);
        liveService = this;
        updateProtectionState();
        NotificationChannel channel =
                new NotificationChannel(
                        CHANNEL,
                        "VPN-\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435",
                        NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("\u0421\u0442\u0430\u0442\u0443\u0441 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u0438 "
                + "\u043a\u043d\u043e\u043f\u043a\u0430 \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f");
        // The channel must exist before startForeground posts a notification on it.
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        watchPhysicalNetworks();
        // Runs every five seconds on the monitor thread, first after five seconds: log upkeep,
        // lease upkeep, a handover check, and then at most one health check queued on the control
        // thread.
        monitor.scheduleWithFixedDelay(
                () -> {
                    AppState.maintainLogs();
                    maintainManagedLease();
                    if (wanted) {
                        handover.check();
                    }
                    // Without the compareAndSet, ticks during a long start would queue one stale
                    // health check each.
                    if (!wanted || !monitorQueued.compareAndSet(false, true)) {
                        return;
                    }
                    try {
                        control.execute(
                                () -> {
                        try {
                        updateProtectionState();
                        // Skips the health check when the connection is not wanted, is paused, or
                        // a connect or check is already in progress.
                        if (!wanted || managedBlocked || managedExpired
                                || AppState.busy || AppState.checking) {
                            return;
                        }
                        Network selected = preferredNetworkOrNull();
                        // When the preferred network differs from the bound one, the handover
                        // logic decides. Recovering on the old network would rebind to it.
                        if (!Objects.equals(selected, physical)) {
                            handover.check();
                            return;
                        }
                        // No usable network at all: the service enters the waiting state instead
                        // of retrying.
                        if (selected == null) {
                            waitForCarrier();
                            return;
                        }
                        // Each probe below marks recovery as needed when a part has died: SSH
                        // disconnected, UDP bridge closed, native engine not alive, core not
                        // running, or packet handler stopped.
                        SshTransport ssh = sshTransport;
                        if (ssh != null && !ssh.isConnected()) {
                            recoveryNeeded = true;
                        }
                        ProtectedUdpBridge udp = udpBridge;
                        if (udp != null && udp.isClosed()) {
                            recoveryNeeded = true;
                        }
                        NativeEngine engine = nativeEngine;
                        if (engine != null && !engine.isAlive()) {
                            recoveryNeeded = true;
                        }
                        if (AppState.active
                                && (core == null || !core.getIsRunning())) {
                            recoveryNeeded = true;
                        }
                        if (AppState.active
                                && !TProxyService.TProxyIsRunning()) {
                            recoveryNeeded = true;
                        }
                        // Recovery runs only within the retry budget and after the backoff
                        // deadline. Without a TUN it does a full start. If the packet handler is
                        // gone it does a full restart, which releases the TUN first. Otherwise
                        // only the carrier is rebuilt and the TUN stays up.
                        if (recoveryNeeded
                                && VpnLifecycle.retryAllowed(AppState.alwaysOn,
                                        recoveryAttempts)
                                && SystemClock.elapsedRealtime() >= nextRecoveryAt) {
                            if (tunnel == null) {
                                startTunnel();
                            } else if (!TProxyService.TProxyIsRunning()) {
                                restartConnection(commandGeneration.get());
                            } else {
                                recoverTransport();
                            }
                        }
                        } finally {
                            // Cleared in finally so early returns also let the next tick queue a
                            // check.
                            monitorQueued.set(false);
                        }
                    });
                    } catch (
                            RejectedExecutionException closing) {
                        // The control executor refused the task, so the flag is cleared here
                        // instead of in the task.
                        monitorQueued.set(false);
                    }
                },
                5, 5, TimeUnit.SECONDS);
    }

    /**
     * Marks the logging change as applying and, when connected, interrupts the carrier at once. On
     * the control thread it stops the transport, which also clears logs when logging is off, and
     * reports whether the core stopped. It reconnects only if the service is still wanted and no
     * newer command arrived.
     */
    static void reconfigureLogging() {
        AppState.loggingApplying = true;
        LavkaVpnService service = liveService;
        // -1 is only a placeholder. With no service the queued task never compares the generation.
        int generation =
                service == null ? -1 : service.commandGeneration.get();
        if (service != null && service.wanted) {
            AppState.busy = true;
            AppState.title =
                    "\u041f\u0440\u0438\u043c\u0435\u043d\u044f\u044e "
                            + "\u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 "
                            + "\u0436\u0443\u0440\u043d\u0430\u043b\u0430\u2026";
            service.interruptCarrier(generation);
        }
        CONTROL.execute(
                () -> {
                    boolean stopped =
                            service == null || service.stopEncryptedTransport();
                    AppState.finishLoggingChange(stopped);
                    if (stopped && service != null && service.wanted
                            && generation
                            == service.commandGeneration.get()) {
                        service.repairChangedCarrier();
                    }
                });
    }

    /**
     * Returns START_STICKY for a start or reconnect. Otherwise it returns START_STICKY only while
     * the connection is wanted.
     */
    public int onStartCommand(Intent intent, int flags, int id) {
        String action = intent == null ? null : intent.getAction();
        // Before Android Q the platform offers no always-on query, so updateProtectionState
        // reports it as unknown. A start with no action or with the VpnService interface action is
        // then taken as a system start under always-on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && intent != null
                && (action == null
                    || "android.net.VpnService".equals(action))) {
            AppState.alwaysOn = true;
        }
        updateProtectionState();
        // Privacy changes only need the notification rebuilt. An idle service with nothing running
        // stops itself.
        if (PRIVACY_CHANGED.equals(action)) {
            if (wanted) {
                notifyState(lastNotice);
            } else if (!AppState.active && !AppState.busy) {
                stopSelf();
            }
        } else if (FILTER_CHANGED.equals(action)) {
            // Filter changes interrupt the carrier right away and rebuild it on the control
            // thread, unless a newer command supersedes the rebuild.
            if (wanted) {
                int generation = commandGeneration.get();
                AppState.busy = true;
                AppState.title = "\u041f\u0440\u0438\u043c\u0435\u043d\u044f\u044e "
                        + "\u0444\u0438\u043b\u044c\u0442\u0440\u2026";
                interruptCarrier(generation);
                control.execute(
                        () -> {
                            if (!wanted
                                    || generation != commandGeneration.get()) {
                                return;
                            }
                            repairChangedCarrier();
                        });
            } else if (!AppState.active) {
                stopSelf();
            }
        } else if (STOP.equals(action)) {
            // Under always-on the system owns the VPN lifecycle, so STOP only logs where to turn
            // it off. If the connection was not wanted yet, it even starts one.
            if (AppState.alwaysOn) {
                AppState.log("\u041f\u043e\u0441\u0442\u043e\u044f\u043d\u043d\u044b\u0439 VPN "
                        + "\u0443\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442\u0441\u044f Android. "
                        + "\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u2014 "
                        + "\u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 VPN");
                if (!wanted) {
                    return beginConnection();
                }
            } else {
                // Bumping the generation first makes queued starts give up. Persisting the request
                // and cancelling synchronously stop the current attempt before teardown runs on
                // the control thread.
                int generation = commandGeneration.incrementAndGet();
                rememberRequested(false);
                cancelConnection();
                AppState.busy = true;
                AppState.title = "\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026";
                control.execute(
                        () -> {
                            if (generation != commandGeneration.get()) {
                                return;
                            }
                            stopTunnel(false);
                        });
            }
        } else if (CHECK.equals(action)) {
            // A manual check is ignored while busy or already checking. On the control thread a
            // paused connection shows the pause, a missing TUN triggers a full start, a healthy
            // carrier is re-verified, and anything else is recovered.
            if (wanted && !AppState.busy && !AppState.checking) {
                cancelComparison();
                AppState.checking = true;
                control.execute(
                        () -> {
                            if (!wanted) {
                                AppState.checking = false;
                                return;
                            }
                            if (managedBlocked || managedExpired) {
                                showManagedPause();
                            } else if (tunnel == null) {
                                startTunnel();
                            } else {
                                SshTransport ssh = sshTransport;
                                if (!recoveryNeeded && (ssh == null
                                        || ssh.isConnected())) {
                                    verifyTunnel();
                                } else {
                                    // A manual check resets the retry budget, so recovery proceeds
                                    // even after automatic retries stopped.
                                    recoveryAttempts = 0;
                                    recoverTransport();
                                }
                            }
                        });
            } else if (!wanted && !AppState.active) {
                stopSelf();
            }
        } else if (RECONNECT.equals(action)) {
            // startForeground comes first because RECONNECT can arrive through
            // startForegroundService, as in applyModeComparison.
            startForeground(1, notification(VpnNotice.RECONNECTING));
            int generation = commandGeneration.incrementAndGet();
            rememberRequested(true);
            cancelConnection();
            AppState.busy = true;
            AppState.title = "\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026";
            // restartConnection releases everything and reconnects only if this generation is
            // still the newest.
            control.execute(() -> restartConnection(generation));
            return START_STICKY;
        } else if (VpnLifecycle.shouldStart(
                action, intent != null, AppState.alwaysOn,
                getSharedPreferences("connection", MODE_PRIVATE)
                        .getBoolean("requested", false))) {
            return beginConnection();
        } else if (!wanted && !AppState.active) {
            stopSelf();
        }
        // Sticky only while wanted, so the system recreates a killed service only when a
        // connection is still desired.
        return wanted ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * Always enters the foreground with a notice matching the verified state. Only the first call
     * while not wanted queues a start, so repeated start intents do not restart a running
     * connection.
     */
    private int beginConnection() {
        startForeground(1,
                notification(AppState.verified
                        ? VpnNotice.CONNECTED : VpnNotice.CONNECTING));
        if (!wanted) {
            int generation = commandGeneration.incrementAndGet();
            rememberRequested(true);
            wanted = true;
            // A fresh token, because the previous stop cancelled the old one and would abort this
            // attempt at its first check.
            cancellation = new NetworkProbe.Cancellation();
            recoveryAttempts = 0;
            AppState.busy = true;
            AppState.verified = false;
            AppState.title = "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e \u0441\u0435\u0440\u0432\u0435\u0440\u2026";
            AppState.detail =
                    AppState.lockdown
                            ? "Android \u0431\u043b\u043e\u043a\u0438\u0440\u0443\u0435\u0442 "
                            + "\u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 "
                            + "\u0432\u043d\u0435 VPN"
                            : "\u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 "
                            + "\u0435\u0449\u0451 "
                            + "\u043d\u0435 \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0451\u043d "
                            + "\u043d\u0430 VPN";
            control.execute(() -> restartConnection(generation));
        }
        return START_STICKY;
    }

    /**
     * The persisted flag is what restartConnection and VpnLifecycle.shouldStart read, so it
     * outlives the process. The AppState copy is for the UI.
     */
    private void rememberRequested(boolean requested) {
        AppState.serviceWanted = requested;
        getSharedPreferences("connection", MODE_PRIVATE)
                .edit()
                .putBoolean("requested", requested)
                .apply();
    }

    /**
     * isAlwaysOn and isLockdownEnabled are used only from Android Q. Before that, or if either
     * call throws a RuntimeException, the state is reported as unknown.
     */
    private void updateProtectionState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            AppState.protectionKnown = false;
            return;
        }
        try {
            AppState.alwaysOn = isAlwaysOn();
            AppState.lockdown = isLockdownEnabled();
            AppState.protectionKnown = true;
        } catch (RuntimeException ignored) {
            AppState.protectionKnown = false;
        }
    }

    /**
     * The generation is checked before and after releaseResources because a STOP can land in
     * between. The persisted request is checked too, so a stale restart cannot reconnect after the
     * user stopped. Managed state is reset so connectWithFallback acquires a fresh lease.
     */
    private void restartConnection(int generation) {
        if (generation != commandGeneration.get()) {
            return;
        }
        releaseResources();
        if (generation != commandGeneration.get()
                || !getSharedPreferences("connection", MODE_PRIVATE)
                .getBoolean("requested", false)) {
            return;
        }
        wanted = true;
        AppState.serviceWanted = true;
        managedBlocked = false;
        managedExpired = false;
        managedLease = null;
        nextLeaseAttempt = 0;
        cancellation = new NetworkProbe.Cancellation();
        recoveryAttempts = 0;
        startTunnel();
    }

    /**
     * Called between the steps of long operations. It throws on a cancelled token, on an unwanted
     * connection, or while paused. If the lease lost access and is not yet marked expired, it
     * pauses first, as blocked only when the session itself is no longer current.
     */
    private void ensureWanted() throws IOException {
        cancellation.check();
        if (!wanted) {
            throw new IOException(
                    "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e");
        }
        ManagedAccess.Lease current = managedLease;
        if (current != null && !current.accessValid(this) && !managedExpired) {
            pauseManaged(!ManagedSession.isCurrent(this,
                    current.session));
        }
        if (managedBlocked || managedExpired) {
            // A ManagedApi.Failure lets startTunnel and recoverTransport route the pause to the
            // managed-pause handling instead of the generic retry.
            throw new ManagedApi.Failure("subscription_required", 400);
        }
    }

    /**
     * The stage text is kept in AppState.stage, and startTunnel quotes it when it logs a start
     * failure.
     */
    private void stage(String value) {
        AppState.stage = value;
        AppState.detail = value;
        AppState.log(value);
    }

    /**
     * The request asks for internet-capable, non-VPN networks, so the service's own TUN does not
     * trigger handovers. A loss is inspected at once, and other events after 300 ms so bursts of
     * callbacks coalesce.
     */
    private void watchPhysicalNetworks() {
        ConnectivityManager connectivity =
                getSystemService(ConnectivityManager.class);
        networkCallback =
                new ConnectivityManager.NetworkCallback() {
                    public void onAvailable(Network network) {
                        lostNetworks.remove(network);
                        inspectNetworkSoon(300);
                    }

                    public void onLost(Network network) {
                        lostNetworks.add(network);
                        inspectNetworkSoon(0);
                    }

                    public void onCapabilitiesChanged(
                            Network network,
                            NetworkCapabilities capabilities) {
                        inspectNetworkSoon(300);
                    }

                    public void onLinkPropertiesChanged(
                            Network network,
                            LinkProperties properties) {
                        inspectNetworkSoon(300);
                    }
                };
        try {
            connectivity.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(
                                    NetworkCapabilities
                                            .NET_CAPABILITY_INTERNET)
                            .addCapability(
                                    NetworkCapabilities
                                            .NET_CAPABILITY_NOT_VPN)
                            .build(),
                    networkCallback);
        } catch (RuntimeException systemRefusal) {
            // Without a callback, the five-second monitor tick is the only way network changes are
            // noticed.
            networkCallback = null;
            AppState.log(
                    "\u0421\u043e\u0431\u044b\u0442\u0438\u044f \u0441\u0435\u0442\u0435\u0439 "
                            + "\u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b; "
                            + "\u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f "
                            + "\u0440\u0435\u0437\u0435\u0440\u0432\u043d\u0430\u044f "
                            + "\u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 "
                            + "\u0440\u0430\u0437 \u0432 5 "
                            + "\u0441\u0435\u043a\u0443\u043d\u0434");
        }
    }

    /**
     * Synchronized because the network callback, the monitor thread and the handover host all call
     * it. A pending delayed check absorbs later delayed requests, while an immediate request
     * replaces it. For example, onAvailable schedules a check 300 ms out, and onLost 100 ms later
     * cancels that and schedules one for now.
     */
    private synchronized void inspectNetworkSoon(long delay) {
        if (monitor.isShutdown()) {
            return;
        }
        if (networkInspection != null && !networkInspection.isDone()) {
            if (delay > 0) {
                return;
            }
            // cancel(false) lets a check that is already running finish.
            networkInspection.cancel(false);
        }
        try {
            networkInspection =
                    monitor.schedule(
                            () -> {
                                handover.check();
                            },
                            delay,
                            TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException shuttingDown) {
        }
    }

    /**
     * Callers that only compare networks get null instead of an exception.
     */
    private Network preferredNetworkOrNull() {
        try {
            return choosePhysicalNetwork();
        } catch (IOException | RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Scores each network that is not marked lost and still has capabilities, using
     * NetworkPreference.score over its capability flags and whether it is the currently bound
     * network. Only a strictly higher score replaces the choice, so on a tie the network listed
     * first wins.
     */
    private Network choosePhysicalNetwork() throws IOException {
        ConnectivityManager connectivity =
                getSystemService(ConnectivityManager.class);
        Network[] networks = connectivity.getAllNetworks();
        // Pruning happens only past 32 entries and drops networks the system no longer lists.
        if (lostNetworks.size() > 32) {
            lostNetworks.retainAll(Arrays.asList(networks));
        }
        Network selected = null;
        int bestScore = -1;
        for (Network network : networks) {
            if (lostNetworks.contains(network)) {
                continue;
            }
            NetworkCapabilities capabilities =
                    connectivity.getNetworkCapabilities(network);
            // The network disappeared between the listing and this query.
            if (capabilities == null) {
                continue;
            }
            int score = NetworkPreference.score(
                    capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                            && !capabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_VPN),
                    capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            && !capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED),
                    capabilities.hasCapability(
                            NetworkCapabilities
                                    .NET_CAPABILITY_CAPTIVE_PORTAL),
                    capabilities.hasCapability(
                            NetworkCapabilities
                                    .NET_CAPABILITY_VALIDATED),
                    capabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_ETHERNET),
                    capabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_WIFI),
                    capabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_CELLULAR),
                    network.equals(physical));
            if (score > bestScore) {
                selected = network;
                bestScore = score;
            }
        }
        // Reached when no network was listed, or when every listed one was marked lost or lacked
        // capabilities.
        if (selected == null) {
            throw new IOException(
                    "Android \u043d\u0435 \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0435\u0442 "
                            + "\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0443\u044e Wi-Fi "
                            + "\u0438\u043b\u0438 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u0443\u044e "
                            + "\u0441\u0435\u0442\u044c");
        }
        return selected;
    }

    /**
     * Returns the network recorded by the last prepareTransportAttempt without choosing again, so
     * every socket of one attempt binds to the same network.
     */
    private Network selectPhysicalNetwork() throws IOException {
        Network network = physical;
        if (network == null) {
            throw new IOException(
                    "\u041d\u0435\u0442 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0439 "
                            + "\u0444\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u043e\u0439 "
                            + "\u0441\u0435\u0442\u0438");
        }
        return network;
    }

    /**
     * Records the chosen network in physical and replaces the cancellation token, so sockets
     * prepared under the old token now fail. It then updates the network description, re-points
     * the TUN's underlying network if a TUN exists, and asks for an immediate handover check.
     */
    private void prepareTransportAttempt() throws IOException {
        if (!wanted) {
            throw new IOException(
                    "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e");
        }
        Network selected = choosePhysicalNetwork();
        ConnectivityManager connectivity =
                getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities =
                connectivity.getNetworkCapabilities(selected);
        // wanted is checked again because a cancel can arrive while the network is being chosen.
        if (capabilities == null || !wanted) {
            throw new IOException(
                    "\u0421\u0435\u0442\u044c \u0438\u0441\u0447\u0435\u0437\u043b\u0430 \u0438\u043b\u0438 "
                            + "\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 "
                            + "\u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e");
        }
        boolean changed = !selected.equals(physical);
        physical = selected;
        cancellation = new NetworkProbe.Cancellation();
        LinkProperties properties =
                connectivity.getLinkProperties(selected);
        String networkType =
                capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI)
                        ? "Wi-Fi"
                        : capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR)
                        ? "\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u0430\u044f "
                        + "\u0441\u0435\u0442\u044c"
                        : "\u041f\u0440\u043e\u0432\u043e\u0434\u043d\u0430\u044f "
                        + "\u0441\u0435\u0442\u044c";
        AppState.network =
                networkType
                        + ", \u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441 "
                        + (properties == null
                        ? "?"
                        : properties.getInterfaceName());
        if (properties != null) {
            AppState.network +=
                    ", MTU " + properties.getMtu();
        }
        if (changed) {
            AppState.log(
                    "\u0424\u0438\u0437\u0438\u0447\u0435\u0441\u043a\u0430\u044f "
                            + "\u0441\u0435\u0442\u044c: "
                            + AppState.network);
        }
        // Tells the system which physical network carries the VPN traffic now that the selection
        // may have changed.
        if (tunnel != null) {
            setUnderlyingNetworks(new Network[] {selected});
        }
        inspectNetworkSoon(0);
    }

    /**
     * Checks before and after protect and bind, so a cancel that arrives during preparation still
     * keeps the socket from being used. A token that is no longer the current one means the socket
     * belongs to an abandoned attempt.
     */
    private void prepareServerSocket(
            Socket socket,
            Network network,
            NetworkProbe.Cancellation operation) throws Exception {
        operation.check();
        ensureWanted();
        if (operation != cancellation) {
            throw new IOException(
                    "\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0439 "
                            + "\u0441\u0435\u0442\u0435\u0432\u043e\u0439 "
                            + "\u043a\u0430\u043d\u0430\u043b \u0437\u0430\u043a\u0440\u044b\u0442");
        }
        SocketPreparation.prepare(socket, this::protect,
                network::bindSocket);
        operation.check();
        ensureWanted();
    }

    private void prepareServerDatagram(
            DatagramSocket socket,
            Network network,
            NetworkProbe.Cancellation operation) throws Exception {
        operation.check();
        ensureWanted();
        if (operation != cancellation) {
            throw new IOException(
                    "\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0439 "
                            + "\u0441\u0435\u0442\u0435\u0432\u043e\u0439 "
                            + "\u043a\u0430\u043d\u0430\u043b \u0437\u0430\u043a\u0440\u044b\u0442");
        }
        // protect keeps the datagram socket's traffic out of the service's own TUN. Binding then
        // pins it to the chosen physical network.
        if (!protect(socket)) {
            throw new IOException(
                    "Android \u043d\u0435 "
                            + "\u0437\u0430\u0449\u0438\u0442\u0438\u043b UDP-\u0441\u043e\u043a\u0435\u0442 "
                            + "\u043e\u0442 VPN");
        }
        network.bindSocket(socket);
        operation.check();
        ensureWanted();
    }

    /**
     * Interrupts the live carrier from any thread. The fields are read before the guard so the
     * objects present at call time are closed. Nothing is nulled here, because
     * stopEncryptedTransport does that later on the control thread. The native engine is only
     * cancelled, not closed.
     */
    private void interruptCarrier(int generation) {
        NetworkProbe.Cancellation previous = cancellation;
        ProtectedTcpBridge currentBridge = bridge;
        ProtectedUdpBridge currentUdpBridge = udpBridge;
        SshTransport currentSsh = sshTransport;
        NativeEngine currentEngine = nativeEngine;
        if (!wanted || generation != commandGeneration.get()) {
            return;
        }
        cancelComparison();
        recoveryNeeded = true;
        AppState.verified = false;
        previous.cancel();
        if (currentBridge != null) {
            currentBridge.close();
        }
        if (currentUdpBridge != null) {
            currentUdpBridge.close();
        }
        if (currentSsh != null) {
            currentSsh.close();
        }
        if (currentEngine != null) {
            currentEngine.cancel();
        }
    }

    /**
     * Same effect as interruptCarrier, but only while the token that CarrierHandover got from
     * handoverAttempt is still the current cancellation. A handover decision made for an older
     * attempt therefore cannot break a newer one.
     */
    final void interruptHandover(
            int generation,
            Object token) {
        NetworkProbe.Cancellation previous = cancellation;
        if (previous != token) {
            return;
        }
        ProtectedTcpBridge currentBridge = bridge;
        ProtectedUdpBridge currentUdpBridge = udpBridge;
        SshTransport currentSsh = sshTransport;
        NativeEngine currentEngine = nativeEngine;
        // The token is compared again after the fields are read, because another thread may have
        // replaced the attempt in between.
        if (!wanted || generation != commandGeneration.get()
                || previous != cancellation) {
            return;
        }
        cancelComparison();
        recoveryNeeded = true;
        AppState.verified = false;
        previous.cancel();
        if (currentBridge != null) {
            currentBridge.close();
        }
        if (currentUdpBridge != null) {
            currentUdpBridge.close();
        }
        if (currentSsh != null) {
            currentSsh.close();
        }
        if (currentEngine != null) {
            currentEngine.cancel();
        }
    }

    /**
     * Runs on the control thread. It tears down the carrier, resets the retry budget and backoff,
     * then picks the same path as the monitor tick: wait for a network, do a full start, do a full
     * restart, or rebuild the carrier only.
     */
    private void repairChangedCarrier() {
        if (!wanted) {
            return;
        }
        if (managedBlocked || managedExpired) {
            showManagedPause();
            return;
        }
        stopEncryptedTransport();
        recoveryAttempts = 0;
        nextRecoveryAt = 0;
        recoveryNeeded = true;
        Network selected = preferredNetworkOrNull();
        if (selected == null) {
            // Clearing physical makes the next selection count as a change, and
            // selectPhysicalNetwork throws until a network is chosen again.
            physical = null;
            waitForCarrier();
            return;
        }
        AppState.log(
                "\u0421\u0435\u0442\u044c \u0438\u0437\u043c\u0435\u043d\u0438\u043b\u0430\u0441\u044c. "
                        + "\u041f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0430\u044e "
                        + "\u0437\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u044b\u0439 "
                        + "\u043a\u0430\u043d\u0430\u043b "
                        + "\u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438");
        if (tunnel == null) {
            startTunnel();
        } else if (!TProxyService.TProxyIsRunning()) {
            restartConnection(commandGeneration.get());
        } else {
            recoverTransport();
        }
    }

    /**
     * Waiting state with no usable network. A TUN that exists stays up, and recoveryNeeded stays
     * set so a connection is rebuilt once a network shows up.
     */
    private void waitForCarrier() {
        if (!wanted) {
            return;
        }
        AppState.busy = false;
        AppState.checking = false;
        AppState.verified = false;
        AppState.exitIp = "\u2014";
        AppState.network =
                "\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e\u0439 Wi-Fi "
                        + "\u0438\u043b\u0438 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u043e\u0439 \u0441\u0435\u0442\u0438";
        AppState.title = "\u041e\u0436\u0438\u0434\u0430\u044e \u0441\u0435\u0442\u044c\u2026";
        AppState.detail = tunnel == null
                ? "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0443\u0441\u044c "
                + "\u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438, "
                + "\u043a\u043e\u0433\u0434\u0430 \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f "
                + "\u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442"
                : "VPN \u043e\u0441\u0442\u0430\u0451\u0442\u0441\u044f "
                + "\u0432\u043a\u043b\u044e\u0447\u0451\u043d. "
                + "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0443\u0441\u044c, "
                + "\u043a\u043e\u0433\u0434\u0430 \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f "
                + "Wi-Fi \u0438\u043b\u0438 \u043c\u043e\u0431\u0438\u043b\u044c\u043d\u0430\u044f "
                + "\u0441\u0435\u0442\u044c";
        recoveryNeeded = true;
        if (tunnel != null) {
            // An empty array tells the system that the VPN currently has no underlying network.
            setUnderlyingNetworks(new Network[0]);
        }
        notifyState(VpnNotice.WAITING_NETWORK);
    }

    /**
     * Full start on the control thread. The carrier, core and exit check come up before the TUN is
     * established, so a server that fails never captures device traffic. The TUN is then handed to
     * the packet handler and verified. Failures either schedule a retry while VPN permission
     * holds, or stop the service.
     */
    private void startTunnel() {
        // Captured so the catch block can tell whether a newer command superseded this attempt.
        int generation = commandGeneration.get();
        try {
            if (!wanted) {
                throw new IOException(
                        "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435 "
                                + "\u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e");
            }
            // The managed consent check comes before any network work.
            if (!ManagedConsent.accepted(this)) {
                throw new ManagedApi.Failure("consent_required", 403);
            }
            // Any previous carrier is stopped before a network is chosen, so no old socket
            // survives into the new attempt.
            stopEncryptedTransport();
            prepareTransportAttempt();
            ensureWanted();
            updateProtectionState();
            AppState.busy = true;
            AppState.beginAttempt();
            recoveryNeeded = false;
            reuseSocksPort = false;
            // A non-null result means the user's VPN permission is missing or was withdrawn, so
            // establish could not succeed.
            if (VpnService.prepare(this) != null) {
                throw new IOException(
                        "\u041d\u0443\u0436\u043d\u043e \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 "
                                + "Android \u043d\u0430 VPN");
            }
            AppState.exitIp = "\u2014";
            AppState.latency = "\u2014";
            AppState.transport = "\u2014";
            AppState.log(
                    "\u041d\u0430\u0447\u0430\u043b\u043e "
                            + "\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f "
                            + "VPN");
            selectPhysicalNetwork();
            // The Go runtime behind libv2ray needs the application context before the core
            // environment is set up.
            Seq.setContext(getApplicationContext());
            Libv2ray.initCoreEnv(getFilesDir().getAbsolutePath(), "");
            AppState.log(Libv2ray.checkVersionX());
            // Produces the exit IP through the core's SOCKS port, and also assigns socksPort as a
            // side effect.
            String rawExitIp = connectWithFallback();
            AppState.log("\u0417\u0430\u0449\u0438\u0449\u0451\u043d\u043d\u043e\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435: OK, "
                    + "\u0432\u044b\u0445\u043e\u0434\u043d\u043e\u0439 IP " + rawExitIp);
            ensureWanted();
            // One IPv4 address with a /30 prefix, a default IPv4 route and a DNS server reached
            // through the tunnel. With no IPv6 route added, IPv6 traffic is not carried.
            Builder builder =
                    new Builder()
                            .setSession("PPVPN")
                            .setMtu(1400)
                            .addAddress("10.22.0.2", 30)
                            .addRoute("0.0.0.0", 0)
                            .addDnsServer("1.1.1.1");
            TreeSet<String> applied = new TreeSet<>();
            // Packages from the split list are excluded from the VPN. Packages no longer installed
            // make getApplicationInfo throw and are only logged. Just the exclusions actually
            // applied are published afterwards.
            for (String packageName : SplitApps.load(this)) {
                try {
                    if (getPackageManager().getApplicationInfo(
                            packageName,
                            0).uid == android.os.Process.myUid()) {
                        // The app's own package is never excluded from the tunnel.
                    } else {
                        builder.addDisallowedApplication(packageName);
                        applied.add(packageName);
                    }
                } catch (PackageManager.NameNotFoundException removed) {
                    AppState.log(
                            "\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 "
                                    + "\u0438\u0437 \u0441\u043f\u0438\u0441\u043a\u0430 "
                                    + "\u0438\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0439 "
                                    + "\u0443\u0436\u0435 "
                                    + "\u0443\u0434\u0430\u043b\u0435\u043d\u043e: "
                                    + packageName);
                }
            }
            builder.setUnderlyingNetworks(
                    new Network[] {selectPhysicalNetwork()});
            // The packet handler gets a non-blocking descriptor.
            builder.setBlocking(false);
            Intent openIntent = new Intent(this, MainActivity.class);
            builder.setConfigureIntent(
                    PendingIntent.getActivity(
                            this,
                            0,
                            openIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE));
            // establish returns null when the app is not prepared for VPN or the permission was
            // revoked, which is handled just below.
            tunnel = builder.establish();
            if (tunnel == null) {
                throw new IOException(
                        "Android \u043d\u0435 "
                                + "\u0441\u043e\u0437\u0434\u0430\u043b VPN-\u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441");
            }
            AppState.appliedExclusions =
                    Collections.unmodifiableSet(applied);
            // The YAML points the packet handler at the core's SOCKS inbound. It depends on
            // socksPort having been set by connectWithFallback above, so that call must come
            // first.
            String hevConfig =
                    "tunnel:\n"
                            + "  mtu: 1400\n"
                            + "  ipv4: 10.22.0.2\n"
                            + "socks5:\n"
                            + "  port: " + socksPort + "\n"
                            + "  address: 127.0.0.1\n"
                            + "  udp: 'udp'\n"
                            + "misc:\n"
                            + "  tcp-read-write-timeout: 300000\n"
                            + "  udp-read-write-timeout: 60000\n"
                            + "  log-file: /dev/null\n"
                            + "  log-level: error\n";
            File config = new File(getFilesDir(), "tunnel.yaml");
            try (FileOutputStream output = new FileOutputStream(config)) {
                output.write(hevConfig.getBytes(StandardCharsets.UTF_8));
            }
            // The native packet handler reads packets from the TUN descriptor and forwards them to
            // the SOCKS port.
            if (!TProxyService.TProxyStartService(
                    config.getAbsolutePath(), tunnel.getFd())) {
                throw new IOException(
                        "\u041e\u0431\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a "
                                + "\u043f\u0430\u043a\u0435\u0442\u043e\u0432 "
                                + "\u043d\u0435 \u0437\u0430\u043f\u0443\u0441\u0442\u0438\u043b\u0441\u044f");
            }
            ensureWanted();
            // active is set before verification while checking stays true, so the UI shows a
            // running but not yet confirmed tunnel.
            AppState.active = true;
            AppState.busy = false;
            AppState.checking = true;
            AppState.log(
                    "VPN: "
                            + (applied.isEmpty()
                            ? "\u0432\u0441\u0435 "
                            + "\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f"
                            : "\u0431\u0435\u0437 VPN "
                            + "\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439: "
                            + applied.size())
                            + "; \u0432\u043d\u0443\u0442\u0440\u0438 "
                            + "\u0442\u0443\u043d\u043d\u0435\u043b\u044f "
                            + "DNS \u043f\u043e TCP \u0438 "
                            + "\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430 "
                            + "IPv6");
            // verifyTunnel reports failure through AppState instead of throwing, so the retry
            // budget resets only when verification succeeded.
            verifyTunnel();
            if (AppState.verified) {
                recoveryAttempts = 0;
            }
        } catch (Throwable startFailure) {
            // A newer command owns the service now: resources are released quietly and no status
            // text is changed.
            if (generation != commandGeneration.get()) {
                releaseResources();
                return;
            }
            if (wanted && (managedBlocked || managedExpired
                    || startFailure
                    instanceof ManagedApi.Failure
                    && ((ManagedApi.Failure) startFailure)
                            .accessDenied())) {
                // For example, with blocked and expired both false and an access-denied failure,
                // the argument is true and the pause is hard. When the lease is already expired
                // but not blocked, it is false and the pause stays soft.
                pauseManaged(managedBlocked || !managedExpired);
                stopEncryptedTransport();
                showManagedPause();
                return;
            }
            boolean stillWanted = wanted;
            if (stillWanted) {
                AppState.log(
                        "\u0421\u0431\u043e\u0439 \u043d\u0430 "
                                + "\u044d\u0442\u0430\u043f\u0435 \u00ab"
                                + AppState.stage
                                + "\u00bb: "
                                + startFailure.getMessage());
                AppState.title =
                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c "
                                + "\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f";
                AppState.detail = tunnel == null
                        ? "VPN \u043d\u0435 "
                        + "\u0432\u043a\u043b\u044e\u0447\u0451\u043d. "
                        + "\u041f\u0440\u0438\u0447\u0438\u043d\u0430 "
                        + "\u0443\u043a\u0430\u0437\u0430\u043d\u0430 "
                        + "\u0432 \u0436\u0443\u0440\u043d\u0430\u043b\u0435"
                        : "\u0417\u0430\u043f\u0443\u0441\u043a "
                        + "\u043d\u0435 "
                        + "\u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d. "
                        + "\u041f\u0440\u0438\u0447\u0438\u043d\u0430 "
                        + "\u0443\u043a\u0430\u0437\u0430\u043d\u0430 "
                        + "\u0432 \u0436\u0443\u0440\u043d\u0430\u043b\u0435";
                snapshot();
            }
            // While the VPN permission still holds, a retry is scheduled: the carrier stops, the
            // attempt count grows (at most 6), and StartupRetry.delay derives the deadline from
            // the failure and the default delay. Without permission, or when no longer wanted, the
            // service stops instead.
            if (stillWanted && VpnService.prepare(this) == null) {
                stopEncryptedTransport();
                recoveryNeeded = true;
                recoveryAttempts = Math.min(6, recoveryAttempts + 1);
                nextRecoveryAt =
                        SystemClock.elapsedRealtime()
                                + StartupRetry.delay(recoveryAttempts,
                                startFailure,
                                VpnLifecycle.retryDelay(recoveryAttempts));
                AppState.busy = false;
                AppState.checking = false;
                AppState.verified = false;
                AppState.title =
                        "\u041e\u0436\u0438\u0434\u0430\u044e "
                                + "\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f";
                AppState.detail = AppState.lockdown
                        ? "Kill switch \u0432\u043a\u043b\u044e\u0447\u0451\u043d. "
                        + "\u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442 "
                        + "\u0432\u043d\u0435 VPN "
                        + "\u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d"
                        : "\u041f\u043e\u0432\u0442\u043e\u0440\u043d\u0430\u044f "
                        + "\u043f\u043e\u043f\u044b\u0442\u043a\u0430 "
                        + "\u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438. "
                        + "\u041e\u0442\u043a\u043b\u044e\u0447\u0438\u0442\u044c "
                        + "\u043c\u043e\u0436\u043d\u043e "
                        + "\u043a\u043d\u043e\u043f\u043a\u043e\u0439 "
                        + "VPN";
                notifyState(
                        AppState.lockdown
                                ? VpnNotice.WAITING_LOCKDOWN
                                : VpnNotice.WAITING_NETWORK);
            } else {
                // Forgets the request only if the user still wanted the connection, and then keeps
                // the failure text on screen.
                if (stillWanted) {
                    rememberRequested(false);
                }
                stopTunnel(stillWanted);
            }
        }
    }

    /**
     * Judged from the bound physical network. The result is false when none is bound or its
     * capabilities are gone.
     */
    private boolean isCellular() {
        Network current = physical;
        NetworkCapabilities capabilities =
                current == null ? null
                        : getSystemService(ConnectivityManager.class)
                        .getNetworkCapabilities(current);
        return capabilities != null
                && capabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * Reads the whole asset into memory in 4 KiB chunks.
     */
    private byte[] assetBytes(String assetName) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = getAssets().open(assetName)) {
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
        }
        return output.toByteArray();
    }

    /**
     * Ensures a valid lease, then for each lease tries the candidate modes from TransportModes,
     * using the network type, the lease's protocol and the mode last verified on this network
     * type. A candidate builds its bridges, optional SSH and the core, and the first exit check
     * that passes returns the exit IP. A failure can make a recovery source replace the lease and
     * restart the outer loop.
     */
    private String connectWithFallback() throws Exception {
        selectPhysicalNetwork();
        if (managedLease == null || !managedLease.valid(this)) {
            managedLease =
                    RomaniaEntry.acquire(this, ManagedSession.get(this),
                            null);
        }
        // Labelled so failure handlers can swap managedLease and recompute candidates for the new
        // lease.
        leases:
        for (;;) {
            String selected =
                    ManagedProtocols.mode(
                            managedLease.session.protocol);
            SharedPreferences preferences =
                    getSharedPreferences("connection", MODE_PRIVATE);
            String verified = preferences.getString(verifiedModeKey(), null);
            String[] candidates =
                    TransportModes.candidates(
                            isCellular(),
                            Collections.singleton(selected),
                            selected,
                            verified);
            AppState.appliedMode = selected;
            Exception livenessFailure = null;
            for (String candidate : candidates) {
                ensureWanted();
                // disorder mode needs Android Q or later and is skipped below it.
                if ("disorder".equals(candidate)
                        && Build.VERSION.SDK_INT
                        < Build.VERSION_CODES.Q) {
                    continue;
                }
                transportMode = candidate;
                AppState.currentMode = transportMode;
                AppState.connectionMode =
                        GermanChain.modeLabel(this, transportMode);
                AppState.serverPort = GermanChain.ingressPort(managedLease);
                AppState.log("Режим: " + AppState.connectionMode);
                try {
                    // UDP modes need only a UDP bridge, with authentication port 0. TCP modes get
                    // a TCP bridge, plus a UDP bridge tied to the TCP bridge's port for
                    // managed_shadowsocks, and wait until the TCP carrier is ready.
                    if (GermanChain.udp(this, transportMode)) {
                        stage("1/3 · подготовка UDP · порт "
                                + AppState.serverPort);
                        udpBridge = createManagedUdpBridge(0);
                    } else {
                        bridge = createBridge();
                        if ("managed_shadowsocks".equals(transportMode)) {
                            udpBridge = createManagedUdpBridge(bridge.port());
                        }
                        stage("1/3 · TCP до сервера · порт "
                                + AppState.serverPort);
                        long tcpMilliseconds =
                                ManagedReadiness.awaitTcp(
                                        transportMode, this,
                                        managedLease, bridge);
                        AppState.log(
                                "TCP "
                                        + serverHost()
                                        + ":"
                                        + AppState.serverPort
                                        + ": OK, "
                                        + tcpMilliseconds
                                        + " мс");
                    }
                    ensureWanted();
                    if ("ssh".equals(transportMode)) {
                        stage("2/3 · защищённый резерв для SIM");
                        sshTransport = new SshTransport();
                        // The asset holds the server host key in base64. trim drops surrounding
                        // whitespace such as a final newline before decoding.
                        byte[] decodedHostKey =
                                Base64.getDecoder().decode(
                                        new String(
                                                assetBytes(
                                                        "ssh-host-key.b64"),
                                                StandardCharsets
                                                        .US_ASCII)
                                                .trim());
                        // SSH runs over the local TCP bridge, and connectCore then points the core
                        // at SSH's own local port.
                        sshTransport.connect(bridge.port(),
                                "203.0.113.10",
                                "relay-user",
                                assetBytes("ssh-client.pem"),
                                decodedHostKey,
                                443);
                        ensureWanted();
                        AppState.log(
                                "SSH: ключ сервера подтверждён, доступ "
                                        + "ограничен VPN; REALITY "
                                        + "сохраняется внутри");
                    }
                    return connectCore();
                } catch (Exception attemptFailure) {
                    livenessFailure = attemptFailure;
                    ensureWanted();
                    AppState.log(
                            "Режим "
                                    + "«" + AppState.connectionMode
                                    + "\u00bb не прошёл проверку: "
                                    + livenessFailure.getMessage());
                    snapshot();
                    // If the core could not be released, the lease-recovery steps below are
                    // skipped and the next candidate is tried.
                    if (!stopEncryptedTransport()) {
                        continue;
                    }
                    // Recovery sources are tried in order: MobileRecovery, then the AutoGerman
                    // relay, then the LteFallback after an XHTTP stall. The first one that yields
                    // a lease restarts candidate selection with it.
                    ManagedAccess.Lease recovered =
                            MobileRecovery.afterFailure(this,
                                    managedLease, livenessFailure);
                    if (recovered != null) {
                        managedLease = recovered;
                        ensureWanted();
                        continue leases;
                    }
                    ManagedAccess.Lease relayed =
                            AutoGerman.relayAfterFailure(this,
                                    managedLease);
                    if (relayed != null) {
                        managedLease = relayed;
                        ensureWanted();
                        continue leases;
                    }
                    // The XHTTP-stall fallback applies only when the lease is not already via NL,
                    // StrictCountry.germany is off, and XhttpStall reports this mode's failure as
                    // exhausted.
                    if ((managedLease == null
                            || !managedLease.session.viaNl)
                            && !StrictCountry.germany(this)
                            && XhttpStall.exhausted(transportMode,
                            livenessFailure)) {
                        ensureWanted();
                        stage("2/3 · XHTTP → Hysteria 2 · NL reserve");
                        managedLease =
                                LteFallback.afterXhttpStall(this,
                                        managedLease.session);
                        ensureWanted();
                        continue leases;
                    }
                }
            }
            // Every candidate for the current lease failed. The message and cause carry the last
            // failure.
            throw new IOException(
                    "Не удалось подтвердить ни один защищённый "
                            + "маршрут. "
                            + (livenessFailure == null
                            ? ""
                            : livenessFailure.getMessage()),
                    livenessFailure);
        }
    }

    /**
     * Builds the TCP bridge to the lease's TCP peer. Every outgoing socket goes through
     * prepareServerSocket with the network and token captured here. Some leases may switch to an
     * alternative relay ingress when the direct peer cannot be reached.
     */
    private ProtectedTcpBridge createBridge() throws Exception {
        TlsDisorder disorder =
                "disorder".equals(transportMode)
                        ? new TlsDisorder(AndroidHopLimit::open)
                        : null;
        Network network = selectPhysicalNetwork();
        // Captured now, so sockets the bridge opens later are checked against the attempt that
        // created it.
        NetworkProbe.Cancellation operation = cancellation;
        InetSocketAddress peer = RomaniaEntry.tcpPeer(
                this, managedLease);
        ProtectedTcpBridge.SocketPolicy policy =
                socket -> prepareServerSocket(socket, network,
                        operation);
        ProtectedTcpBridge.Logger logger = AppState::log;
        ProtectedTcpBridge created;
        boolean expectSocksConnect =
                ManagedProtocols.usesSocksConnectBridge(
                        transportMode);
        boolean managedXhttp =
                ManagedProtocols.isManagedXhttpMode(transportMode);
        // Managed XHTTP modes use a different constructor and never apply disorder or SOCKS
        // CONNECT handling.
        if (managedXhttp) {
            disorder = null;
            expectSocksConnect = false;
            created = new ProtectedTcpBridge(peer, policy, logger,
                    32, 30000);
        } else {
            created = new ProtectedTcpBridge(
                    peer, policy, logger, disorder,
                    expectSocksConnect);
        }
        // The alternative ingress is considered only for leases that are not an NL reserve, not a
        // German node, and that have a relay host. Only connect refusal, timeout or no route
        // trigger it, and other probe errors propagate unchanged.
        if (!managedLease.session.nlReserve
                && !LeaseExits.germanNode(this, managedLease)
                && managedLease.relayHost != null) {
            try {
                created.probe();
            } catch (ConnectException
                    | SocketTimeoutException
                    | NoRouteToHostException directRefusal) {
                created.close();
                created = new ProtectedTcpBridge(
                        new InetSocketAddress(
                                managedLease.relayHost,
                                managedLease.relayPort),
                        policy, logger,
                        disorder,
                        expectSocksConnect);
                try {
                    created.probe();
                } catch (Exception alternativeRefusal) {
                    created.close();
                    throw alternativeRefusal;
                }
                // The port shown in the UI follows the ingress actually in use.
                AppState.serverPort =
                        managedLease.relayPort;
                AppState.log(
                        "PPVPN: alternative TCP ingress connected, "
                                + "TLS remains end-to-end");
            }
        }
        return created;
    }

    /**
     * The verified mode is remembered separately for cellular and for other networks.
     */
    private String verifiedModeKey() {
        return isCellular()
                ? "verified_mode_cellular"
                : "verified_mode_wifi";
    }

    /**
     * Each field is nulled before its object is closed, so readers on other threads see null
     * instead of a closing object. The result is true only when no core exists or the core
     * confirmed it stopped. If stopLoop throws or the core keeps running, the core reference is
     * kept and false is returned.
     */
    private boolean stopEncryptedTransport() {
        cancelComparison();
        ProtectedTcpBridge currentBridge = bridge;
        bridge = null;
        if (currentBridge != null) {
            currentBridge.close();
        }
        ProtectedUdpBridge currentUdpBridge = udpBridge;
        udpBridge = null;
        if (currentUdpBridge != null) {
            currentUdpBridge.close();
        }
        SshTransport currentSsh = sshTransport;
        sshTransport = null;
        if (currentSsh != null) {
            currentSsh.close();
        }
        NativeEngine currentEngine = nativeEngine;
        nativeEngine = null;
        if (currentEngine != null) {
            currentEngine.close();
        }
        boolean releasedCore = true;
        try {
            if (core != null) {
                core.stopLoop();
                releasedCore = !core.getIsRunning();
            }
        } catch (Throwable ignored) {
            releasedCore = false;
        }
        if (releasedCore) {
            core = null;
        }
        // Logs are cleared only after the core is released and when logging is switched off.
        if (releasedCore && !AppState.loggingEnabled()) {
            AppState.clearLogs();
        }
        return releasedCore;
    }

    /**
     * Rebuilds carrier and core while the TUN and packet handler stay up. The attempt count grows
     * by one (at most 6) before trying. A failure sets a backoff deadline for the monitor tick, or
     * pauses the connection on access problems.
     */
    private void recoverTransport() {
        if (managedBlocked || managedExpired) {
            showManagedPause();
            return;
        }
        // socksPort 0 means no core port was ever assigned, so there is nothing to reuse and no
        // full start here either.
        if (!wanted || tunnel == null || socksPort == 0) {
            AppState.checking = false;
            return;
        }
        recoveryAttempts =
                Math.min(6, recoveryAttempts + 1);
        AppState.busy = true;
        AppState.checking = true;
        AppState.verified = false;
        AppState.exitIp = "\u2014";
        AppState.title =
                "\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u044e "
                        + "\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026";
        AppState.detail =
                "\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u043e\u0435 "
                        + "\u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 "
                        + "\u00b7 \u043f\u043e\u043f\u044b\u0442\u043a\u0430 "
                        + recoveryAttempts;
        AppState.log(
                "\u041a\u0430\u043d\u0430\u043b \u043f\u0440\u0435\u0440\u0432\u0430\u043d. "
                        + "\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 "
                        + recoveryAttempts
                        + "; TUN \u043e\u0441\u0442\u0430\u0451\u0442\u0441\u044f \u0432\u043a\u043b\u044e\u0447\u0451\u043d");
        snapshot();
        stopEncryptedTransport();
        // The packet handler's config already names socksPort, so the new core must listen on the
        // same port.
        reuseSocksPort = true;
        try {
            prepareTransportAttempt();
            ensureWanted();
            connectWithFallback();
            ensureWanted();
            verifyTunnel();
            // verifyTunnel reports failure only through AppState.verified, which is turned into an
            // exception here.
            if (!AppState.verified) {
                throw new IOException(
                        "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 "
                                + "\u0442\u0440\u0430\u0444\u0438\u043a\u0430 "
                                + "\u043f\u043e\u0441\u043b\u0435 "
                                + "\u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f "
                                + "\u043d\u0435 \u043f\u0440\u043e\u0448\u043b\u0430");
            }
            recoveryNeeded = false;
            recoveryAttempts = 0;
        } catch (Exception recoveryFailure) {
            if (!wanted) {
                return;
            }
            if (managedBlocked || managedExpired
                    || recoveryFailure
                    instanceof ManagedApi.Failure
                    && ((ManagedApi.Failure) recoveryFailure)
                            .accessDenied()) {
                // Same pause decision as in startTunnel: hard unless the lease had already
                // soft-expired without being blocked.
                pauseManaged(managedBlocked || !managedExpired);
                showManagedPause();
                return;
            }
            recoveryNeeded = true;
            nextRecoveryAt =
                    SystemClock.elapsedRealtime()
                            + VpnLifecycle.retryDelay(recoveryAttempts);
            AppState.verified = false;
            AppState.exitIp = "\u2014";
            AppState.title =
                    "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 "
                            + "\u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c";
            // The detail text depends on whether VpnLifecycle still allows automatic retries at
            // this attempt count.
            AppState.detail =
                    VpnLifecycle.retryAllowed(AppState.alwaysOn,
                            recoveryAttempts)
                            ? "VPN \u0432\u043a\u043b\u044e\u0447\u0451\u043d, "
                            + "\u043f\u043e\u0432\u0442\u043e\u0440\u043d\u0430\u044f "
                            + "\u043f\u043e\u043f\u044b\u0442\u043a\u0430 "
                            + "\u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438"
                            : "VPN "
                            + "\u0432\u043a\u043b\u044e\u0447\u0451\u043d. "
                            + "\u041d\u0430\u0436\u043c\u0438 "
                            + "\u00ab\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c\u00bb "
                            + "\u0434\u043b\u044f \u043d\u043e\u0432\u043e\u0439 "
                            + "\u043f\u043e\u043f\u044b\u0442\u043a\u0438";
            AppState.log(
                    "\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 "
                            + "\u043d\u0435 \u043f\u0440\u043e\u0448\u043b\u043e: "
                            + recoveryFailure.getMessage());
            snapshot();
            stopEncryptedTransport();
            notifyState(VpnNotice.NETWORK_LOST);
        } finally {
            // Restored on every path, including the early returns in catch.
            reuseSocksPort = false;
            AppState.busy = false;
            AppState.checking = false;
        }
    }

    /**
     * In direct mode it tries TLS profiles ordered by TlsProfiles, using network type and the
     * profile last verified on cellular. Other modes use one fixed profile. For each profile it
     * ensures a bridge, picks the SOCKS port, creates and starts the core with its upstream port,
     * and checks the exit through SOCKS. Only a silent server on mobile moves on to the next
     * profile.
     */
    private String connectCore() throws Exception {
        boolean cellular = isCellular();
        SharedPreferences preferences =
                getSharedPreferences("connection", MODE_PRIVATE);
        String verifiedTlsProfile =
                preferences.getString("verified_cellular_tls", null);
        String[] profiles =
                "direct".equals(transportMode)
                        ? TlsProfiles.candidates(cellular, verifiedTlsProfile)
                        : new String[] {"firefox"};
        for (int index = 0; index < profiles.length; index++) {
            ensureWanted();
            // The bridge is recreated because a previous profile's failure closed it.
            if (!GermanChain.udp(this, transportMode)
                    && bridge == null) {
                bridge = createBridge();
            }
            if (!reuseSocksPort) {
                // Binding to port 0 on loopback makes the system pick a free port. It is released
                // right away so the core can bind it.
                try (ServerSocket probe = new ServerSocket(0, 1,
                        InetAddress.getByName("127.0.0.1"))) {
                    socksPort = probe.getLocalPort();
                }
            }
            core =
                    Libv2ray.newCoreController(
                            new CoreCallbackHandler() {
                                public long startup() {
                                    return 0;
                                }

                                public long shutdown() {
                                    return 0;
                                }

                                public long onEmitStatus(
                                        long code,
                                        String message) {
                                    AppState.log(
                                            "\u042f\u0434\u0440\u043e: "
                                                    + message);
                                    return 0;
                                }
                            });
            // Core upstream: the UDP bridge port in UDP modes, SSH's local port when SSH is up,
            // and the TCP bridge port otherwise.
            int localCorePort =
                    GermanChain.udp(this, transportMode)
                            ? udpBridge.port()
                            : sshTransport == null
                            ? bridge.port()
                            : sshTransport.port();
            // snell_ech draws another free loopback port that differs from both socksPort and the
            // current upstream, drawing again on a collision. That port then becomes the upstream
            // passed on below.
            if ("snell_ech".equals(transportMode)) {
                int vlessPort;
                do {
                    try (ServerSocket probe = new ServerSocket(0, 1,
                            InetAddress.getByName("127.0.0.1"))) {
                        vlessPort = probe.getLocalPort();
                    }
                } while (vlessPort == socksPort
                        || vlessPort == localCorePort);
                localCorePort = vlessPort;
            }
            // External modes put a NativeEngine between the core and the upstream port, and the
            // core then talks to the engine's port. Managed external modes start the engine from
            // the lease.
            if (ManagedProtocols.isManagedExternalMode(
                    transportMode)) {
                nativeEngine = new NativeEngine();
                nativeEngine.startManaged(this, managedLease,
                        localCorePort, cancellation);
                ensureWanted();
                localCorePort = nativeEngine.port();
            } else if (TransportModes.external(transportMode)) {
                nativeEngine = new NativeEngine();
                nativeEngine.start(this, transportMode, localCorePort,
                        cancellation);
                ensureWanted();
                localCorePort = nativeEngine.port();
            }
            // GermanChain builds the core config from the SOCKS port, upstream port, lease and TLS
            // profile.
            core.startLoop(
                    GermanChain.config(
                            this, socksPort, localCorePort,
                            managedLease, profiles[index]),
                    0);
            if (!core.getIsRunning()) {
                throw new IOException(
                        "\u042f\u0434\u0440\u043e \u043d\u0435 "
                                + "\u0437\u0430\u043f\u0443\u0441\u0442\u0438\u043b\u043e\u0441\u044c");
            }
            stage(
                    "2/3 · "
                            + (TransportModes.secure(
                            transportMode)
                            ? TransportModes.label(
                            transportMode)
                            : "REALITY · "
                            + profiles[index])
                            + " · HTTPS"
                            + (profiles.length > 1
                            ? " · вариант "
                            + (index + 1) + "/"
                            + profiles.length : ""));
            try {
                // A null transport means the exit is checked directly through the core's SOCKS
                // port, before any TUN is involved.
                return verifyExit(null);
            } catch (Exception verificationFailure) {
                verificationFailure =
                        StartupRetry.classify(verificationFailure);
                ensureWanted();
                // An exhausted XHTTP stall ends this mode at once so connectWithFallback can take
                // its fallback.
                if (XhttpStall.exhausted(transportMode,
                        verificationFailure)) {
                    throw verificationFailure;
                }
                boolean xhttpSilent =
                        bridge != null
                                && bridge.noServerReply();
                // Another profile is tried only without SSH, on a network that was cellular at the
                // start and still is, and when the bridge got no reply bytes from the server. Any
                // other failure is rethrown.
                if (sshTransport != null || !cellular
                        || !isCellular() || !xhttpSilent) {
                    throw verificationFailure;
                }
                snapshot();
                AppState.log(
                        "\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u0430\u044f "
                                + "\u0441\u0435\u0442\u044c: TCP "
                                + "\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0451\u043d, "
                                + "\u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u044b "
                                + "\u0434\u0430\u043d\u043d\u044b\u0435, "
                                + "\u043e\u0442\u0432\u0435\u0442\u043d\u044b\u0445 "
                                + "\u0431\u0430\u0439\u0442 "
                                + "\u043d\u0435\u0442; \u043f\u0440\u043e\u0444\u0438\u043b\u044c "
                                + profiles[index]);
                // On the last profile the silent-server failure becomes final and names how many
                // profiles were tried.
                if (index == profiles.length - 1) {
                    throw new IOException(
                            "\u0421\u0435\u0440\u0432\u0435\u0440 "
                                    + "\u043d\u0435 "
                                    + "\u043e\u0442\u0432\u0435\u0442\u0438\u043b "
                                    + "\u043d\u0430 "
                                    + "\u0434\u0430\u043d\u043d\u044b\u0435 "
                                    + "\u043d\u0438 \u0441 "
                                    + "\u043e\u0434\u043d\u0438\u043c "
                                    + "\u0438\u0437 "
                                    + profiles.length
                                    + " TLS-\u043f\u0440\u043e\u0444\u0438\u043b\u0435\u0439. "
                                    + "\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 "
                                    + "\u043c\u0430\u0440\u0448\u0440\u0443\u0442 "
                                    + "\u043d\u0435 "
                                    + "\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d. "
                                    + verificationFailure
                                    .getMessage(),
                            verificationFailure);
                }
                AppState.log(
                        "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e "
                                + "\u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0439 "
                                + "TLS-\u043f\u0440\u043e\u0444\u0438\u043b\u044c: "
                                + profiles[index + 1]);
                // Bridge and core are torn down and nulled, so the next iteration builds both
                // again for the next profile.
                bridge.close();
                core.stopLoop();
                core = null;
                bridge = null;
            }
        }
        // Reached only when profiles is empty, since the last iteration either returns or throws.
        throw new IOException(
                "\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d "
                        + "\u0440\u0430\u0431\u043e\u0447\u0438\u0439 "
                        + "TLS-\u043f\u0440\u043e\u0444\u0438\u043b\u044c");
    }

    /**
     * Checks the exit IP against the lease with at most two sites. A null transport goes through
     * the SOCKS port; a non-null transport uses ordinary sockets over the TUN. The XHTTP deadline
     * is skipped when the lease has a carrier. On success the direct check records its site, and
     * the TUN check records timing details.
     */
    private String verifyExit(NetworkProbe.Transport transport)
            throws Exception {
        String[] hosts = {"api.ipify.org", "www.cloudflare.com"};
        Exception last = null;
        boolean stage2XhttpTlsRetried = false;
        XhttpDeadline exitDeadline =
                managedLease != null && managedLease.carrier != null
                ? null
                : XhttpDeadline.start(
                transportMode, transport);
        int siteOffset =
                transport == null ? 0 : lastVerifiedExitSite;
        int attempt = 0;
        while (attempt < 2) {
            // With siteOffset 1, attempt 0 checks site 1 and attempt 1 checks site 0. With offset
            // 0 the order is 0 then 1.
            int site = attempt ^ siteOffset;
            ensureWanted();
            NetworkProbe.Result http;
            String observed;
            try {
                http =
                        NetworkProbe.get(
                                socksPort,
                                transport,
                                hosts[site],
                                site == 0
                                        ? "/"
                                        : "/cdn-cgi/trace",
                                cancellation,
                                AppState::log,
                                exitDeadline);
                // The second argument tells exitIp that site 1 answers in the trace format.
                observed =
                        NetworkProbe.exitIp(
                                http, site == 1);
            } catch (Exception error) {
                last = error;
                AppState.log(
                        "Проверка "
                                + hosts[site]
                                + " не прошла: "
                                + error
                                .getMessage());
                boolean silent = false;
                // In a direct check an XHTTP timeout is rethrown at once. No reply on the UDP
                // bridge, or on the TCP bridge while on cellular, counts as a silent server.
                if (transport == null) {
                    if (XhttpStall.timedOut(transportMode, error)) {
                        throw error;
                    }
                    boolean udpSilent =
                            udpBridge != null
                                    && udpBridge.noServerReply();
                    boolean xhttpSilent =
                            isCellular()
                                    && bridge != null
                                    && bridge.noServerReply();
                    silent = udpSilent || xhttpSilent;
                }
                // A first failure that is not silent moves on to the other site. A silent failure
                // or a second failure allows only the single same-site TLS retry in a direct
                // check, and anything else is rethrown.
                if (!silent && attempt != 1) {
                    attempt++;
                    continue;
                }
                if (transport != null
                        || stage2XhttpTlsRetried
                        || !Stage2TlsRetry.peerClosed(error)) {
                    throw error;
                }
                // One more try on the same site after the peer closed TLS.
                stage2XhttpTlsRetried = true;
                AppState.log(
                        "2/3: TLS closed, retrying HTTPS once");
                continue;
            }
            // An exit IP outside what LeaseExits accepts for this lease fails the check even
            // though the request succeeded.
            if (!LeaseExits.matches(
                    this,
                    managedLease,
                    observed)) {
                throw new IOException(
                        "Обнаружен другой выходной IP: "
                                + observed);
            }
            if (transport == null) {
                lastVerifiedExitSite = site;
            } else if (http.timings != null) {
                AppState.httpsDetails =
                        "Успешная попытка "
                                + hosts[site] + ": "
                                + http.timings.describe();
            }
            return observed;
        }
        throw last == null
                ? new IOException(
                "Не удалось проверить IP")
                : last;
    }

    /**
     * Polls up to 80 times, 50 ms apart (about four seconds), until the active network is a VPN
     * whose link carries the tunnel's own address. Any cancellation stops it earlier.
     */
    private Network awaitVpnNetwork() throws Exception {
        ConnectivityManager connectivity =
                getSystemService(ConnectivityManager.class);
        for (int i = 0; i < 80; i++) {
            ensureWanted();
            Network active = connectivity.getActiveNetwork();
            if (active != null) {
                NetworkCapabilities capabilities =
                        connectivity.getNetworkCapabilities(active);
                LinkProperties properties =
                        connectivity.getLinkProperties(active);
                if (capabilities != null
                        && capabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN)
                        && properties != null) {
                    for (LinkAddress address
                            : properties.getLinkAddresses()) {
                        if ("10.22.0.2".equals(
                                address.getAddress()
                                        .getHostAddress())) {
                            return active;
                        }
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new IOException(
                "Android \u0435\u0449\u0451 \u043d\u0435 "
                        + "\u043d\u0430\u0437\u043d\u0430\u0447\u0438\u043b "
                        + "\u043d\u0430\u0448 VPN "
                        + "\u043c\u0430\u0440\u0448\u0440\u0443\u0442\u043e\u043c "
                        + "\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f");
    }

    /**
     * Confirms traffic through the TUN with ordinary sockets. The transport's bind and resolve
     * only wait until the VPN is the active network, then rely on default routing. On success it
     * publishes the exit and latency and stores the verified mode, plus the TLS profile on
     * cellular. On failure it marks recovery with backoff instead of throwing.
     */
    private void verifyTunnel() {
        try {
            ensureWanted();
            AppState.latency = "\u2014";
            AppState.httpsDetails =
                    "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 "
                            + "\u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f";
            AppState.serverLatency = "\u2014";
            AppState.serverLatencyDetails =
                    "\u0417\u0430\u043c\u0435\u0440 "
                            + "\u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f";
            AppState.title =
                    "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e "
                            + "\u0442\u0440\u0430\u0444\u0438\u043a "
                            + "\u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430\u2026";
            AppState.detail =
                    "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u044e "
                            + "DNS \u0438 HTTPS \u0447\u0435\u0440\u0435\u0437 "
                            + "VPN-\u0438\u043d\u0442\u0435\u0440\u0444\u0435\u0439\u0441";
            stage("3/3 · DNS и HTTPS через TUN");
            // Without the packet handler, TUN traffic would not reach the core, so verification
            // fails early.
            if (!TProxyService.TProxyIsRunning()) {
                throw new IOException(
                        "\u041e\u0431\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a "
                                + "\u043f\u0430\u043a\u0435\u0442\u043e\u0432 "
                                + "\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d");
            }
            Network vpnNetwork = awaitVpnNetwork();
            AppState.log(
                    "VPN \u0441\u0442\u0430\u043b "
                            + "\u043c\u0430\u0440\u0448\u0440\u0443\u0442\u043e\u043c "
                            + "\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f "
                            + "(\u0441\u0435\u0442\u044c "
                            + vpnNetwork
                            + "); "
                            + "\u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 "
                            + "\u043e\u0431\u044b\u0447\u043d\u044b\u043c "
                            + "\u0441\u043e\u043a\u0435\u0442\u043e\u043c");
            NetworkProbe.Transport vpnTransport =
                    new NetworkProbe.Transport() {
                        public void bind(Socket socket)
                                throws Exception {
                            awaitVpnNetwork();
                        }

                        public InetAddress[] resolve(String host)
                                throws Exception {
                            awaitVpnNetwork();
                            return InetAddress.getAllByName(host);
                        }
                    };
            // Latency covers the whole verifyExit, including any wait for the VPN network.
            long start = SystemClock.elapsedRealtime();
            String ip = verifyExit(vpnTransport);
            ensureWanted();
            long latency = SystemClock.elapsedRealtime() - start;
            AppState.exitIp = ip;
            AppState.latency = latency + " \u043c\u0441";
            AppState.verified = true;
            AppState.title = "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043e";
            getSharedPreferences("connection", MODE_PRIVATE)
                    .edit()
                    .putString(
                            verifiedModeKey(),
                            transportMode)
                    .apply();
            // Saved only on cellular and only for a profile name TlsProfiles knows, so connectCore
            // can try it first next time.
            if (isCellular()
                    && TlsProfiles.known(
                    AppState.camouflage)) {
                getSharedPreferences(
                        "connection",
                        MODE_PRIVATE)
                        .edit()
                        .putString(
                                "verified_cellular_tls",
                                AppState.camouflage)
                        .apply();
            }
            AppState.detail =
                    AppState.appliedExclusions.isEmpty()
                            ? "\u0412\u0441\u0435 "
                            + "\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f "
                            + "\u0447\u0435\u0440\u0435\u0437 "
                            + "\u0437\u0430\u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0439 "
                            + "\u0442\u0443\u043d\u043d\u0435\u043b\u044c"
                            : AppState.lockdown
                            ? "\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f "
                            + "\u0438\u0437 \u0441\u043f\u0438\u0441\u043a\u0430 "
                            + "\u00ab\u0431\u0435\u0437 VPN\u00bb "
                            + "\u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d\u044b "
                            + "Android"
                            : "\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0435 "
                            + "\u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f "
                            + "\u0440\u0430\u0431\u043e\u0442\u0430\u044e\u0442 "
                            + "\u0431\u0435\u0437 VPN";
            AppState.log(
                    "\u0422\u0440\u0430\u0444\u0438\u043a "
                            + "\u0447\u0435\u0440\u0435\u0437 "
                            + "TUN \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d: "
                            + "IP "
                            + ip
                            + ", HTTPS "
                            + latency
                            + " \u043c\u0441");
            VerifiedUi.confirmed();
            notifyState(VpnNotice.CONNECTED);
        } catch (Throwable failure) {
            if (wanted) {
                AppState.verified = false;
                AppState.exitIp = "\u2014";
                AppState.latency = "\u2014";
                AppState.httpsDetails =
                        "HTTPS "
                                + "\u043d\u0435 "
                                + "\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d: "
                                + failure.getMessage();
                AppState.title =
                        "\u0422\u0440\u0430\u0444\u0438\u043a "
                                + "\u043d\u0435 "
                                + "\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043d";
                AppState.detail =
                        "VPN \u043e\u0441\u0442\u0430\u0451\u0442\u0441\u044f "
                                + "\u0432\u043a\u043b\u044e\u0447\u0451\u043d. "
                                + "\u041e\u0442\u043a\u0440\u043e\u0439 "
                                + "\u0436\u0443\u0440\u043d\u0430\u043b "
                                + "\u0438\u043b\u0438 "
                                + "\u043e\u0442\u043a\u043b\u044e\u0447\u0438 "
                                + "\u0435\u0433\u043e";
                AppState.log(
                        "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 "
                                + "TUN \u043d\u0435 "
                                + "\u043f\u0440\u043e\u0448\u043b\u0430: "
                                + failure.getMessage());
                // Recovery is marked with a backoff based on the current attempt count, and the
                // monitor tick takes it from there.
                recoveryNeeded = true;
                nextRecoveryAt = SystemClock.elapsedRealtime()
                        + VpnLifecycle.retryDelay(recoveryAttempts);
                notifyState(VpnNotice.UNVERIFIED);
            }
        } finally {
            // Runs on success and failure, so stats are logged and checking is cleared either way.
            snapshot();
            AppState.checking = false;
        }
    }

    /**
     * Logs TCP then UDP bridge stats. When both exist, AppState.transport keeps the UDP text.
     * Failures reading the packet handler's counters are ignored.
     */
    private void snapshot() {
        ProtectedTcpBridge currentBridge = bridge;
        if (currentBridge != null) {
            AppState.transport = currentBridge.stats();
            AppState.log(AppState.transport);
        }
        ProtectedUdpBridge currentUdpBridge = udpBridge;
        if (currentUdpBridge != null) {
            AppState.transport = currentUdpBridge.stats();
            AppState.log(AppState.transport);
        }
        if (tunnel != null) {
            try {
                AppState.log(
                        "Счётчики TUN: "
                                + Arrays.toString(
                                TProxyService
                                        .TProxyGetStats()));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Synchronous stop that is usable from any thread: marks the connection unwanted, cancels the
     * token and closes bridges and SSH. The fields stay set for stopEncryptedTransport, and the
     * native engine is only cancelled.
     */
    private void cancelConnection() {
        cancelComparison();
        wanted = false;
        recoveryNeeded = false;
        cancellation.cancel();
        ProtectedTcpBridge currentBridge = bridge;
        if (currentBridge != null) {
            currentBridge.close();
        }
        ProtectedUdpBridge currentUdpBridge = udpBridge;
        if (currentUdpBridge != null) {
            currentUdpBridge.close();
        }
        SshTransport currentSsh = sshTransport;
        if (currentSsh != null) {
            currentSsh.close();
        }
        NativeEngine currentEngine = nativeEngine;
        if (currentEngine != null) {
            currentEngine.cancel();
        }
    }

    /**
     * Runs on the control thread or in onStartCommand's queued work. The packet handler is stopped
     * before the TUN descriptor it reads is closed, and the carrier and core go after that. Errors
     * from each step are swallowed so later steps still run.
     */
    private void releaseResources() {
        cancelConnection();
        try {
            TProxyService.TProxyStopService();
        } catch (Throwable ignored) {
        }
        try {
            if (tunnel != null) {
                tunnel.close();
            }
        } catch (Exception ignored) {
        }
        tunnel = null;
        stopEncryptedTransport();
        physical = null;
        AppState.active = false;
        AppState.busy = false;
        AppState.checking = false;
        AppState.verified = false;
    }

    /**
     * keepFailureText keeps the failure text already shown instead of the plain disconnected
     * text. The service always leaves the foreground and stops.
     */
    private void stopTunnel(boolean keepFailureText) {
        // Tells CodeVpn the VPN stopped before the resources are released.
        CodeVpn.stopped(this);
        releaseResources();
        if (!keepFailureText) {
            AppState.title = "\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u043e";
            AppState.detail =
                    "\u041d\u0430\u0436\u043c\u0438 "
                            + "\u043a\u043d\u043e\u043f\u043a\u0443, "
                            + "\u0447\u0442\u043e\u0431\u044b "
                            + "\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f "
                            + "\u0441\u043d\u043e\u0432\u0430";
            AppState.exitIp = "\u2014";
            AppState.latency = "\u2014";
            AppState.log("VPN "
            + "\u043e\u0442\u043a\u043b\u044e\u0447\u0451\u043d");
            AppState.serverLatency = "\u2014";
            AppState.serverLatencyDetails =
                    "VPN "
                            + "\u043e\u0442\u043a\u043b\u044e\u0447\u0451\u043d; "
                            + "\u043d\u0443\u0436\u0435\u043d "
                            + "\u043d\u043e\u0432\u044b\u0439 \u0437\u0430\u043c\u0435\u0440";
            AppState.httpsDetails =
                    "VPN "
                            + "\u043e\u0442\u043a\u043b\u044e\u0447\u0451\u043d";
        }
        // Leaves the foreground, removing the notification, and stops the service in every case.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Records lastNotice as a side effect. The pending intents use separate request codes: 0 opens
     * the app, 1 sends STOP, 2 opens VPN settings. Under always-on the action opens VPN settings,
     * since STOP only logs in that mode.
     */
    private Notification notification(VpnNotice state) {
        lastNotice = state;
        PendingIntent open =
                PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop =
                PendingIntent.getService(
                        this,
                        1,
                        new Intent(this, LavkaVpnService.class)
                                .setAction(STOP),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder =
                new Notification.Builder(this, CHANNEL)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("PPVPN")
                        .setContentText(I18n.t(state.text))
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setVisibility(
                                Notification
                                        .VISIBILITY_PRIVATE)
                        .setContentIntent(open);
        if (AppState.alwaysOn) {
            PendingIntent settings =
                    PendingIntent.getActivity(
                            this,
                            2,
                            new Intent(
                                    Settings
                                            .ACTION_VPN_SETTINGS),
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(
                    new Notification.Action.Builder(
                            null,
                            I18n.t("Настройки VPN"),
                            settings)
                            .build());
        } else {
            builder.addAction(
                    new Notification.Action.Builder(
                            null,
                            I18n.t("Отключить"),
                            stop)
                            .build());
        }
        return builder.build();
    }

    /**
     * Posts only while wanted, so a late status update cannot bring back a notification after
     * stopping.
     */
    private void notifyState(VpnNotice state) {
        if (wanted) {
            getSystemService(NotificationManager.class)
                    .notify(1, notification(state));
        }
    }

    /**
     * Rebuilds the notification text in the current language from the last notice.
     */
    static void refreshLanguage() {
        LavkaVpnService service = liveService;
        if (service != null && service.wanted) {
            service.notifyState(service.lastNotice);
        }
    }

    /**
     * Called when the system takes away the VPN permission. It follows the user STOP path: bump
     * the generation, forget the request, cancel synchronously, and tear down on the control
     * thread unless something newer arrived.
     */
    public void onRevoke() {
        int generation = commandGeneration.incrementAndGet();
        rememberRequested(false);
        cancelConnection();
        control.execute(
                () -> {
                    if (generation != commandGeneration.get()) {
                        return;
                    }
                    stopTunnel(false);
                });
    }

    /**
     * Bumps the generation so queued tasks from this instance give up, unregisters the callback
     * and stops both private executors. Final release is queued on the shared control thread.
     * liveService is cleared only if it still points here, so a newer instance is not
     * unregistered.
     */
    public void onDestroy() {
        commandGeneration.incrementAndGet();
        ConnectivityManager.NetworkCallback observed = networkCallback;
        networkCallback = null;
        if (observed != null) {
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(observed);
            } catch (RuntimeException ignored) {
            }
        }
        monitor.shutdownNow();
        leaseWorker.shutdownNow();
        cancelConnection();
        control.execute(this::releaseResources);
        if (liveService == this) {
            liveService = null;
        }
        AppState.serviceWanted = false;
        AppState.protectionKnown = false;
        AppState.alwaysOn = false;
        AppState.lockdown = false;
        super.onDestroy();
    }

    /**
     * Requires a valid lease, asks RomaniaEntry for the UDP peer on the chosen network, and
     * prepares every datagram socket with the captured network and token. authenticationPort is 0
     * in UDP modes and the TCP bridge's port for managed_shadowsocks.
     */
    private ProtectedUdpBridge createManagedUdpBridge(int authenticationPort)
            throws Exception {
        ensureWanted();
        ManagedAccess.Lease current = managedLease;
        if (current == null || !current.valid(this)) {
            throw new IOException(
                    "Managed UDP lease is no longer valid");
        }
        Network network = selectPhysicalNetwork();
        NetworkProbe.Cancellation operation = cancellation;
        InetSocketAddress relay =
                RomaniaEntry.udpPeer(this, managedLease, network);
        ProtectedUdpBridge.Prepare prepare =
                datagram -> prepareServerDatagram(datagram, network,
                        operation);
        Consumer<String> logger = AppState::log;
        return new ProtectedUdpBridge(relay, prepare, logger,
                authenticationPort);
    }

    /**
     * Gives ping code the live instance, or null when no service runs.
     */
    static LavkaVpnService forPing() {
        return liveService;
    }

    static boolean hasLiveService() {
        return liveService != null;
    }

    /**
     * Lets callers whose signatures do not declare IOException abort. A cancelled token or an
     * unwanted connection surfaces as the checked exception, rethrown without wrapping.
     */
    final void checkFallbackWanted() {
        try {
            cancellation.check();
            if (!wanted) {
                throw new InterruptedIOException("Connection cancelled");
            }
        } catch (IOException cancelled) {
            throw sneakyThrow(cancelled);
        }
    }

    /**
     * Passes only if the connection is wanted, the current token is not cancelled, and owner
     * is the very lease object held now and still valid. Any other case throws.
     */
    public void checkManagedReadiness(Object owner) throws Exception { ensureWanted(); NetworkProbe.Cancellation active = cancellation; if (active != null) { active.check(); ManagedAccess.Lease lease = managedLease; if (lease != null && lease == owner && lease.valid(this)) return; } throw new IOException("Managed connection changed or expired"); }

    /**
     * The returned object is compared by identity in interruptHandover, so only the attempt that
     * was current at this call can be interrupted.
     */
    final Object handoverAttempt() {
        return cancellation;
    }

    /**
     * The physical network the carrier is bound to, or null when none is.
     */
    Network pingNetwork() {
        return physical;
    }

    /**
     * Null when no TCP bridge exists.
     */
    InetSocketAddress pingTcpPeer() {
        ProtectedTcpBridge current = bridge;
        return current != null ? current.pingPeer() : null;
    }

    /**
     * Null when no UDP bridge exists.
     */
    InetSocketAddress pingUdpPeer() {
        ProtectedUdpBridge current = udpBridge;
        return current != null ? current.pingPeer() : null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast does nothing at runtime and the original checked
        // exception propagates unchanged. The RuntimeException return type lets callers write
        // throw sneakyThrow(e) so the compiler sees the path end.
        throw (T) thrown;
    }
}
