/*
 * Measures ping as the time to open a TCP connection to the VPN server over the service's
 * underlying non-VPN network, and only while the active network is this app's own tunnel. route()
 * sums up the current path as a key string. measure() runs only when that key matches the one
 * passed in, and checks it again after connecting, so a change of service, network, peer, exit IP
 * or mode becomes an error. Sockets come from a supplier that by default makes sockets bypassing
 * any proxy.
 */
package com.alex.lavkavpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.function.Supplier;

/**
 * Источник route/socket для проверочного пинга.
 *
 * Пока активная сеть — собственный туннель, замеряет время TCP-соединения
 * с узлом VPN через подлежащую (не VPN) сеть сервиса.
 */
final class VpnPingProbe implements LivePing.Probe {
    private final Supplier<Socket> sockets;

    VpnPingProbe() {
        this(() -> new Socket(Proxy.NO_PROXY));
    }

    VpnPingProbe(Supplier<Socket> sockets) {
        this.sockets = sockets;
    }

    private static boolean isVpn(ConnectivityManager connectivity, Network network) {
        NetworkCapabilities capabilities =
                connectivity.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    private static boolean ownTunnel(ConnectivityManager connectivity,
                                     Network active) {
        // The active network counts as the own tunnel only when it has the VPN transport and one
        // of its link addresses equals the fixed tunnel address checked below.
        if (active == null || !isVpn(connectivity, active)) return false;
        LinkProperties properties = connectivity.getLinkProperties(active);
        if (properties == null) return false;
        for (LinkAddress address : properties.getLinkAddresses()) {
            if ("10.22.0.2".equals(
                    address.getAddress().getHostAddress())) return true;
        }
        return false;
    }

    private static InetSocketAddress peer(LavkaVpnService vpn) {
        InetSocketAddress udp = vpn.pingUdpPeer();
        return udp == null ? vpn.pingTcpPeer() : udpTcpPeer(udp);
    }

    private static InetSocketAddress udpTcpPeer(InetSocketAddress udp) {
        // Uses the proxy of the first country route whose IP matches the UDP peer, keeping that
        // proxy's port. With no match it falls back to port 443 on the same IP. An unresolved peer
        // yields null.
        if (udp.isUnresolved()) return null;
        for (CountryRoute route : CountryRoute.values()) {
            SocketAddress address = route.proxy().address();
            if (address instanceof InetSocketAddress) {
                InetSocketAddress tcp = (InetSocketAddress) address;
                if (udp.getAddress().equals(tcp.getAddress())) return tcp;
            }
        }
        return new InetSocketAddress(udp.getAddress(), 443);
    }

    private static boolean remote(InetSocketAddress address) {
        // Rejects null, unresolved and port-0 addresses, as well as loopback, wildcard and
        // multicast hosts.
        if (address == null || address.isUnresolved()
                || address.getPort() == 0) return false;
        InetAddress host = address.getAddress();
        return !host.isLoopbackAddress() && !host.isAnyLocalAddress()
                && !host.isMulticastAddress();
    }

    private static Target target() {
        Context context = LivePing.context();
        LavkaVpnService vpn = LavkaVpnService.forPing();
        // There is no target without a context and a running service, or while the exit IP is
        // missing or the dash.
        if (context == null || vpn == null || AppState.exitIp == null
                || "—".equals(AppState.exitIp)) return null;

        ConnectivityManager connectivity =
                context.getSystemService(ConnectivityManager.class);
        Network active = connectivity.getActiveNetwork();
        Network underlying = vpn.pingNetwork();
        // The underlying network must not itself be a VPN; the connect has to go over the direct
        // path rather than through a tunnel.
        if (!ownTunnel(connectivity, active)
                || underlying == null
                || isVpn(connectivity, underlying)) return null;

        InetSocketAddress peer = peer(vpn);
        return remote(peer) ? new Target(vpn, underlying, active, peer) : null;
    }

    @Override public String route() {
        Target target = target();
        return target == null ? null : target.key;
    }

    @Override public long measure(String route,
                                  NetworkProbe.Cancellation cancellation)
            throws Exception {
        // Cancellation is checked before each costly step, and the socket stays registered with it
        // for the length of the attempt.
        cancellation.check();
        Target target = target();
        if (target == null || !target.key.equals(route)) {
            throw new IOException("VPN route changed");
        }

        try (Socket socket = sockets.get()) {
            cancellation.add(socket);
            try {
                // Preparation receives the service's protect and the underlying network's
                // bindSocket as the actions to apply to the socket before connecting.
                SocketPreparation.prepare(socket, target.service::protect,
                        target.network::bindSocket);
                cancellation.check();
                long start = System.nanoTime();
                socket.connect(target.peer, 2_000);
                // Nanoseconds are cut to whole milliseconds and then raised to at least 1. For
                // example, a 400,000 ns connect reports 1 ms, not 0.
                long ms = (System.nanoTime() - start) / 1_000_000L;
                cancellation.check();
                // A route change during the connect, such as a new exit IP or network, discards
                // the measured time.
                if (!target.key.equals(route())) {
                    throw new IOException("VPN route changed during ping");
                }
                return Math.max(1L, ms);
            } finally {
                cancellation.remove(socket);
            }
        }
    }

    private static final class Target {
        final LavkaVpnService service;
        final Network network;
        final InetSocketAddress peer;
        final String key;

        Target(LavkaVpnService service, Network network, Network active,
               InetSocketAddress peer) {
            this.service = service;
            this.network = network;
            this.peer = peer;
            // The key joins the service identity, the underlying and active network handles, the
            // peer, the exit IP and the mode with '|', so a change in any of them gives a
            // different key.
            this.key = System.identityHashCode(service) + "|"
                    + network.getNetworkHandle() + "|"
                    + active.getNetworkHandle() + "|" + peer + "|"
                    + AppState.exitIp + "|" + AppState.currentMode;
        }
    }
}
