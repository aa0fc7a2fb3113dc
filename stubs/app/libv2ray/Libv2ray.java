// Stand-in for the Xray core's gomobile binding (libv2ray), which no registry serves. The core it
// makes is CoreController: a SOCKS5 inbound carried to the VPN server stand-in (see Wire).
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {
    }

    public static void initCoreEnv(String assetPath, String key) {
    }

    public static String checkVersionX() {
        return "Lavka core stand-in 1.0 (SOCKS5 -> stand-in framing, not Xray)";
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
