// Stands in for the servers the app reaches, in one JVM of their own inside the private network
// namespace that stubs/netns-java makes: the control server (control.example, health.example) and
// the entry proxies. Started by stubs/netns-java, which waits for the line "standin ready" and
// passes -Dstandin.watch=<pid of the app's JVM> (the servers exit when it does) and
// -Dstandin.dir=<target/standin, where the build put the TLS key store>.
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandIns {
    static final char[] PASSWORD = "standin".toCharArray();

    public static void main(String[] args) throws Exception {
        String watch = System.getProperty("standin.watch");
        if (watch != null) {
            ProcessHandle app = ProcessHandle.of(Long.parseLong(watch)).orElse(null);
            if (app == null) return;
            app.onExit().thenRun(() -> Runtime.getRuntime().halt(0));
        }
        SSLContext tls = tls(System.getProperty("standin.dir", "target/standin") + "/server.p12");
        Control.start(tls);
        ConnectProxy.start("203.0.113.10", 4443);
        ConnectProxy.start("203.0.113.30", 4443);
        VpnServer.start();
        ExitEcho.start(tls);
        selfCheck();
        System.out.println("standin ready");
        System.out.flush();
        Thread.currentThread().join();
    }

    /** Asks the control server's health check directly and through both entry proxies, over TLS
     *  with the test CA, so that "ready" means the whole path answers. */
    static void selfCheck() throws Exception {
        for (Proxy proxy : new Proxy[] {Proxy.NO_PROXY, entry("203.0.113.10"), entry("203.0.113.30")}) {
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://health.example/control/healthz").openConnection(proxy);
            c.setConnectTimeout(5_000);
            c.setReadTimeout(5_000);
            if (c.getResponseCode() != 200 || !new JSONObject(new String(c.getInputStream().readAllBytes(),
                    StandardCharsets.UTF_8)).toString().equals("{}")) {
                throw new IllegalStateException("Health check failed through " + proxy);
            }
        }
    }

    private static Proxy entry(String address) { return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address, 4443)); }

    /** The server certificate (SANs: control.example, health.example, service.example,
     *  api.ipify.org, www.cloudflare.com) that the build signed with the test CA. */
    static SSLContext tls(String keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { store.load(in, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
