/*
 * Exercises the SSL context builders and the MINA connection throttle filter over real loopback
 * sockets. handshake runs a one-shot echo server on a server context and a client on a client
 * context, each restricted to a suite list from BusinessConstants, and returns the suite they
 * negotiated. The SSL test first creates an RSA key store with the JDK keytool, then copies its
 * certificate into a BKS trust store. The throttle test runs an acceptor whose handler greets each
 * session with one byte. passTime ages the filter's private maps through reflection, so the test
 * does not have to sleep.
 */
package com.qkeeper.lib;

import com.belvenix.nvs.ssl.SSLClientContextGenerator;
import com.belvenix.nvs.ssl.SSLClientContextGeneratorForAndroid;
import com.belvenix.nvs.ssl.SSLServerContextGenerator;
import com.melsatra.nvs.minaprots.NVConnectionThrottleFilter;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.security.KeyStore;
import java.security.Security;
import java.util.*;

import javax.net.ssl.*;

import static com.belvenix.business.BusinessConstants.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/** SSL context generators and the MINA throttle filter on loopback. */
public class ServerPartsTest {
    /**
     * The same password protects the generated key store, the key inside it and the BKS trust
     * store.
     */
    private static final String PW = "secret1";
    /**
     * Each test gets a fresh directory for its store files, and JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** suites: server as CameraStandIn, client as NVSSLConnector */
    private static String handshake(SSLContext server, SSLContext client) throws Exception {
        // Port 0 takes any free port, a backlog of 1 is enough for the single client, and the
        // socket listens on loopback only.
        try (SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            List<String> suites = new ArrayList<>(asList(SERVER_ACCEPTED_CIPHER_SUITES));
            // retainAll drops any accepted suite the running provider does not support, since
            // enabling an unknown suite throws.
            suites.retainAll(asList(ss.getSupportedCipherSuites()));
            ss.setEnabledCipherSuites(suites.toArray(new String[0]));
            // This bounds accept, so the echo thread ends within five seconds if no client
            // arrives.
            ss.setSoTimeout(5000);
            Thread echo = new Thread(() -> {
                try (Socket s = ss.accept()) {
                    s.setSoTimeout(5000);
                    // Reading one byte completes the handshake on the server side. Echoing it lets
                    // the client see that data flows both ways.
                    s.getOutputStream().write(s.getInputStream().read());
                } catch (IOException ignored) { }
            });
            echo.start();
            // Closing the client is nested inside the server socket's try, so the client closes
            // first and the echo thread is joined before the server socket closes.
            try (SSLSocket c = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", ss.getLocalPort())) {
                c.setSoTimeout(5000);
                // The client offers only the Android list, so a completed handshake shows that the
                // two lists overlap.
                c.setEnabledCipherSuites(ANDROID_SUPPORTED_CIPHER_SUITES);
                // The first write starts the handshake, so a trust failure surfaces here as an
                // SSLException, which the untrusted case below catches.
                c.getOutputStream().write(42);
                assertEquals(42, c.getInputStream().read());
                return c.getSession().getCipherSuite();
            } finally {
                // The join is bounded, so an echo thread stuck on a failed handshake cannot hold
                // the test.
                echo.join(5000);
            }
        }
    }

    @Test
    public void serverAndClientContextsShakeHands() throws Exception {
        // BKS is not a JDK store type, so the Bouncy Castle provider must be registered before
        // KeyStore.getInstance("BKS") is called.
        Security.addProvider(new BouncyCastleProvider()); // BKS, as on Android
        String ks = new File(tmp.getRoot(), "cam.jks").getPath();
        // Exit code 0 means keytool wrote an RSA key pair with a self-signed certificate whose CN
        // is the loopback address.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg",
                "RSA", "-alias", "cam", "-dname", "CN=127.0.0.1", "-keystore", ks, "-storepass", PW).inheritIO()
                .start().waitFor());
        KeyStore keys = KeyStore.getInstance("JKS"), bks = KeyStore.getInstance("BKS");
        keys.load(new FileInputStream(ks), PW.toCharArray());
        bks.load(null, null); // the camera's certificate in a BKS trust store
        bks.setCertificateEntry("cam", keys.getCertificate("cam"));
        String ts = tmp.newFile("trust.bks").getPath();
        try (FileOutputStream out = new FileOutputStream(ts)) {
            bks.store(out, PW.toCharArray());
        }
        // Each setter returns the builder, and getSslContext builds the context from whatever was
        // set.
        SSLContext server = new SSLServerContextGenerator().setKeystoreFilePath(ks).setKeyStorePassword(PW)
                .setKeyPassword(PW).getSslContext();
        // The plain client uses the JKS key store itself as its trust store, while the Android
        // client reads the BKS copy, so both trust the same certificate.
        for (SSLContext client : new SSLContext[]{
                new SSLClientContextGenerator().setTruststoreFilePath(ks).setTrustStorePassword(PW).getSslContext(),
                new SSLClientContextGeneratorForAndroid().setTruststoreFilePath(ts).setTrustStorePassword(PW).getSslContext()})
            assertTrue(asList(ANDROID_SUPPORTED_CIPHER_SUITES).contains(handshake(server, client)));
        try { // without the trust store the camera's certificate is not trusted
            // No trust store is set here, so the self-signed certificate fails validation during
            // the handshake.
            handshake(server, new SSLClientContextGenerator().getSslContext());
            fail("untrusted certificate accepted");
        } catch (SSLException expected) { }
        // no key store, a missing key store or trust store gives no context
        assertNull(new SSLServerContextGenerator().getSslContext());
        String missing = new File(tmp.getRoot(), "missing.jks").getPath();
        assertNull(new SSLServerContextGenerator().setKeystoreFilePath(missing).setKeyStorePassword(PW)
                .setKeyPassword(PW).getSslContext());
        assertNull(new SSLClientContextGenerator().setTruststoreFilePath(missing).setTrustStorePassword(PW).getSslContext());
        assertNull(new SSLClientContextGeneratorForAndroid().setTruststoreFilePath(missing).setTrustStorePassword(PW)
                .getSslContext());
    }

    /** 1: let through (greeted), -1: closed */
    private static int connect(int port) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            // This returns the greeting byte 1, or -1 if the filter closed the session before the
            // handler wrote.
            return s.getInputStream().read();
        }
    }

    @Test
    public void throttleFilterBlocksAnAddressConnectingTooOften() throws Exception {
        NVConnectionThrottleFilter filter = new NVConnectionThrottleFilter();
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        // The filter sits ahead of the handler, so a blocked address is closed without receiving
        // the greeting.
        acceptor.getFilterChain().addLast("throttle", filter);
        acceptor.setHandler(new IoHandlerAdapter() {
            // The single greeting byte is how connect tells an admitted session from a closed one.
            public void sessionOpened(IoSession s) { s.write(IoBuffer.wrap(new byte[]{1})); }
        });
        acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
        try {
            int port = acceptor.getLocalAddress().getPort();
            // a 3rd connection within 3 x 1 s blacklists the address (each one from another port)
            assertEquals(asList(1, 1, -1, -1), asList(connect(port), connect(port), connect(port), connect(port)));
            // Aging the blacklist entry by thirty minutes lets the address back in without
            // waiting.
            passTime(filter, 30 * 60 * 1000L);
            assertEquals(1, connect(port));
            // an address that connected once is forgotten when its next connection could no longer be blocked
            try (Socket s = new Socket("127.0.0.1", port, InetAddress.getByName("127.0.0.2"), 0)) {
                assertEquals(1, s.getInputStream().read());
            }
            // Two seconds of aging put the earlier records outside the window before the next
            // connection is made.
            passTime(filter, 2000);
            assertEquals(1, connect(port));
            Field clients = NVConnectionThrottleFilter.class.getDeclaredField("clients");
            clients.setAccessible(true);
            assertEquals(Collections.singleton("127.0.0.1"), ((Map<?, ?>) clients.get(filter)).keySet());
        } finally {
            // dispose(true) waits for the acceptor to release its port and threads.
            acceptor.dispose(true);
        }
    }

    /** as if ms had passed */
    @SuppressWarnings("unchecked")
    private static void passTime(NVConnectionThrottleFilter filter, long ms) throws Exception {
        // The names must match the filter's private fields exactly, or getDeclaredField throws
        // NoSuchFieldException.
        Field[] f = {NVConnectionThrottleFilter.class.getDeclaredField("blackLists"),
                NVConnectionThrottleFilter.class.getDeclaredField("clients")};
        AccessibleObject.setAccessible(f, true);
        ((Map<String, Long>) f[0].get(filter)).replaceAll((ip, t) -> t - ms);
        for (Object info : ((Map<String, Object>) f[1].get(filter)).values()) {
            // creationTime is looked up on each value's runtime class, because that class is not
            // visible to this test.
            Field t = info.getClass().getDeclaredField("creationTime");
            t.setAccessible(true);
            t.setLong(info, t.getLong(info) - ms);
        }
    }
}
