// Stand-in for the Xray core's gomobile binding (libv2ray), which no registry serves: the callback
// interface the core reports to.
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
