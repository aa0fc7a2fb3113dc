// Stand-in for the Xray core's gomobile binding (libv2ray), which no registry serves.
package libv2ray;

public final class CoreController {
    private final CoreCallbackHandler handler;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String config, int tunFd) throws Exception {
        throw new Exception("core stand-in not written yet");
    }

    public void stopLoop() throws Exception {
    }

    public boolean getIsRunning() {
        return false;
    }
}
