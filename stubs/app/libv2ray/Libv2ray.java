// Stand-in for the Xray core's gomobile binding (libv2ray), which no registry serves.
package libv2ray;

public final class Libv2ray {
    private Libv2ray() {
    }

    public static void initCoreEnv(String assetPath, String key) {
    }

    public static String checkVersionX() {
        return "core stand-in";
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }
}
