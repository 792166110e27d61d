/*
 * Exercises connecting and disconnecting. A selected server's subscription is served by the
 * backend, Host answers the VPN permission prompt, and StandaloneVpnService builds the tunnel.
 * Results are read from the screen, from ConnectionHistoryStore, whose newest entry is at index 0,
 * from the service's foreground notification, and from ShadowVpnServiceBuilder.CALLS. AppTestBase
 * clears CALLS before each test, so an empty list means no tunnel was built.
 */
package ru.velvirel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Test;

import ru.velvirel.vpn.stubs.ShadowVpnServiceBuilder;

public class ConnectionTest extends AppTestBase {
    @Test
    public void launchOpensHomeAndShowsAnEarlierErrorOnce() {
        CrashStore.save(app, "IOException: timeout");
        launch();
        // The error saved before launch is shown once. The second launch() below replaces host and
        // must no longer show it.
        assertTrue(host.shows("Ошибка прошлого запуска: IOException: timeout"));
        assertTrue(host.shows("Подключить"));
        assertFalse(launch().shows("IOException: timeout"));
    }

    @Test
    public void connectAsksForPermissionThenOpensTheTunThroughTheCore() {
        storeLocalServer("nl");
        launch().tap("Подключить");
        // Connecting opens exactly one intent, the permission request that Host grants.
        assertEquals(1, host.opened.size());
        assertTrue(host.texts().toString(), host.shows("Статус: Подключено"));
        List<String> calls = ShadowVpnServiceBuilder.CALLS;
        // The builder calls must include the /30 tunnel address and the app's own package excluded
        // through VpnService.Builder, so the app's own traffic bypasses the tunnel.
        assertTrue(calls.toString(), calls.contains("address 172.19.0.1/30"));
        assertTrue(calls.contains("disallow ru.velvirel.vpn"));
        assertTrue(calls.contains("establish"));
        ConnectionHistoryStore.Entry entry = ConnectionHistoryStore.entries(app).get(0);
        assertEquals("Подключено", entry.status);
        assertTrue(entry.success);
        // "android.text" is the notification text extra. The foreground notification must carry
        // the connected status.
        assertEquals("Подключено", shadowOf(host.service()).getLastForegroundNotification()
                .extras.getString("android.text"));
    }

    @Test
    public void refusedPermissionStartsNothing() {
        storeLocalServer("nl");
        // With grantsVpn false, Host refuses the permission. No service may start and no builder
        // call may happen.
        launch().grantsVpn = false;
        host.tap("Подключить");
        assertEquals("Без разрешения Android VPN подключиться нельзя", message());
        assertNull(host.service());
        assertTrue(ShadowVpnServiceBuilder.CALLS.isEmpty());
    }

    @Test
    public void aSubscriptionThatFailsEndsInAnErrorThatIsShownAndRecorded() {
        storeLocalServer("gone");
        launch().tap("Подключить");
        // The backend answers HTTP 404 for this id, as the expected prefix shows. The message is
        // also passed as the assertion text so that a failure prints it.
        assertTrue(message(), message().startsWith("IllegalArgumentException: Подписка вернула HTTP 404."));
        ConnectionHistoryStore.Entry entry = ConnectionHistoryStore.entries(app).get(0);
        assertEquals("Ошибка подключения", entry.status);
        assertFalse(entry.success);
        assertTrue(host.shows("Подключить"));
        assertTrue(ShadowVpnServiceBuilder.CALLS.isEmpty());
    }

    @Test
    public void aSubscriptionBehindAnUntrustedCertificateIsRefused() throws Exception {
        File keys = new File(app.getCacheDir(), "untrusted.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "sub", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret-1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keys)) {
            store.load(input, "secret-1".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret-1".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers are given, because the server only has to present its own key.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort() when the server link is built.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            // Every path gets the same single vless line with HTTP 200, so only the certificate
            // check can make the connect fail.
            byte[] body = "vless://b831381d-6324-4d53-ad4f-8cda48b30811@127.0.0.1:1?security=none".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        https.start();
        try {
            ServerCatalog.save(app, Collections.singletonList(new ServerProfile("nl", "🇳🇱", "Нидерланды", "", 23,
                    "127.0.0.1", "VLESS", "https://127.0.0.1:" + https.getAddress().getPort() + "/sub/nl", false)));
            AppPreferences.setSelectedServerId(app, "nl");
            launch().tap("Подключить");
            // The self-signed certificate is not trusted, so the subscription fetch must fail with
            // SSLException before any tunnel call.
            assertTrue(message(), message().startsWith("SSLException: Сертификат сервера подписки не прошёл проверку."));
            assertTrue(ShadowVpnServiceBuilder.CALLS.isEmpty());
        } finally {
            // This runs even when an assertion fails, so the HTTPS server never outlives the test.
            https.stop(0);
        }
    }

    @Test
    public void shareLinksGiveOutboundsThatTheirServersAccept() throws Exception {
        JSONObject vmess = proxy("vmess://eyJ2IjoiMiIsInBzIjoicGxhaW4iLCJhZGQiOiIxMjcuMC4wLjEiLCJwb3J0IjoiODQ0MyIsImlkIjoiYjgzMTM4MWQtNjMyNC00ZDUzLWFkNGYtOGNkYTQ4YjMwODExIiwiYWlkIjoiMCIsIm5ldCI6InRjcCIsInR5cGUiOiJub25lIiwiaG9zdCI6IiIsInBhdGgiOiIiLCJ0bHMiOiJub25lIn0=");
        // As the assertion text states, a vmess link whose tls value is "none" must give an
        // outbound with no tls key.
        assertFalse("tls \"none\" is a plain server: " + vmess, vmess.has("tls"));
        JSONObject shadowsocks = proxy("ss://Y2hhY2hhMjAtaWV0Zi1wb2x5MTMwNTpzZWNyZXQ+MQ==@localhost:8388#own");
        // The method and the password must come through from the ss link unchanged, including the
        // '>' in the password.
        assertEquals("chacha20-ietf-poly1305", shadowsocks.getString("method"));
        assertEquals("secret>1", shadowsocks.getString("password"));
        // The link names localhost, but the built outbound must hold 127.0.0.1.
        assertEquals("127.0.0.1", shadowsocks.getString("server"));
    }

    private static JSONObject proxy(String link) throws Exception {
        // The outbound under test is taken to be the first entry in the config's outbounds array.
        return new JSONObject(SingBoxConfigFactory.buildConfig(link)).getJSONArray("outbounds").getJSONObject(0);
    }

    @Test
    public void aStopWhileTheSubscriptionLoadsLeavesTheVpnOff() {
        storeLocalServer("nl");
        // This hook runs while the backend serves the subscription. It requests a stop and spins
        // until the status reads disconnected, or until the thread is interrupted, so the stop
        // lands in the middle of loading.
        backend.onSubscription = () -> {
            StandaloneVpnService.stop(app);
            while (!"Отключено".equals(StandaloneVpnService.currentStatus(app)) && !Thread.interrupted()) {
                Thread.onSpinWait();
            }
        };
        launch().tap("Подключить");
        assertTrue(host.texts().toString(), host.shows("Статус: Отключено"));
        // A start time of 0 means no connection start was recorded after the stop.
        assertEquals(0L, AppPreferences.connectionStartedAt(app));
    }

    @Test
    public void disconnectStopsTheServiceAndRecordsIt() {
        storeLocalServer("nl");
        launch().tap("Подключить");
        host.tap("Отключить");
        assertTrue(host.shows("Статус: Отключено"));
        // Disconnecting adds a new newest history entry with the disconnected status.
        assertEquals("Отключено", ConnectionHistoryStore.entries(app).get(0).status);
    }

    @Test
    public void liveStatusShowsTrafficAndTimeAndIsFilledAgainOnResume() {
        storeLocalServer("nl");
        launch().tap("Подключить");
        assertTrue(host.texts().toString(), host.shows("Получено: "));
        // This prefix matches any uptime under ten seconds, so a freshly started connection
        // passes.
        assertTrue(host.shows("В сети: 0:00:0"));
        // Pausing and resuming the activity clears nothing that matters. After settle() runs the
        // pending work, the status and server name must be filled in again.
        host.screen.pause().resume();
        host.settle();
        assertTrue(host.shows("Статус: Подключено"));
        assertTrue(host.shows("Нидерланды"));
    }
}
