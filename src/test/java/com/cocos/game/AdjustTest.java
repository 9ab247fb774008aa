/*
 * Runs the Adjust integration end to end against a local HTTPS server. That server records each
 * request's path and URL-decoded body and answers every one with the same adid. localTls makes a
 * self-signed certificate with keytool that both the server and the client's default socket
 * factory use. The test points the SDK at that server through test options. It then checks that
 * NativeUtil.initAdjust delivers the adid to the game script and that adjustEventTrack sends an
 * event with the token, deduplication id and currency. The SDK works on its own threads, so both
 * checks poll with waitFor.
 */
package com.cocos.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustTestOptions;
import com.adjust.sdk.SystemLifecycleContentProvider;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Adjust's servers are not rebuilt: a local HTTPS stand-in answers every package with an adid. */
@RunWith(RobolectricTestRunner.class)
public class AdjustTest {

    private static SSLContext localTls() throws Exception {
        File keys = File.createTempFile("adjust", ".p12");
        // Only the unique temporary path is wanted; the file is deleted so that keytool creates a
        // new keystore instead of finding an existing empty file.
        assertTrue(keys.delete());
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "local",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
        assertTrue(keytool.waitFor() == 0);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(store, "secret".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tm.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        return tls;
    }

    /**
     * Polls every 50 ms for up to 200 rounds, about 10 seconds, then checks once more so the
     * result reflects the final state rather than the loop count.
     */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    @Test
    public void initAdjustHandsTheAdidToTheScriptAndEventsAreTracked() throws Exception {
        // Android starts the manifest's providers with the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(SystemLifecycleContentProvider.class);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // INTERNET is granted at install on a device; Robolectric grants nothing by itself.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        SSLContext tls = localTls();
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS choose a free port, which is read back through getAddress when
        // baseUrl is built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestURI().getPath() + "?" + URLDecoder.decode(body, "UTF-8"));
            byte[] answer = "{\"adid\":\"local-adid-1\",\"message\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // Sets the process-wide default so HTTPS connections made through HttpsURLConnection
        // accept the generated certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            AdjustTestOptions options = new AdjustTestOptions();
            options.baseUrl = "https://127.0.0.1:" + server.getAddress().getPort();
            options.tryInstallReferrer = false;
            options.noBackoffWait = true;
            options.ignoreSystemLifecycleBootstrap = false;
            Adjust.setTestOptions(options);

            NativeUtil.initAdjust("abcdefghijkl");

            // The recorded requests serve as the failure message, so a timeout shows what the
            // server actually received.
            assertTrue(requests.toString(), waitFor(() -> Script.received()
                    .contains("window.OnAndroidNativeReturnAdjustAdId('local-adid-1')")));

            NativeUtil.adjustEventTrack("evtok1", "order-7", "USD");

            assertTrue(requests.toString(), waitFor(() -> requests.stream().anyMatch(r -> r.startsWith("/event?")
                    && r.contains("event_token=evtok1") && r.contains("deduplication_id=order-7")
                    && r.contains("\"currency\":\"USD\""))));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running for
            // later tests.
            server.stop(0);
        }
    }
}
