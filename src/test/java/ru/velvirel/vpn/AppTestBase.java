package ru.velvirel.vpn;

import android.app.Application;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.velvirel.vpn.stubs.Backend;
import ru.velvirel.vpn.stubs.Host;
import ru.velvirel.vpn.stubs.ShadowVpnServiceBuilder;

/** Starts the backend stand-in for each test and stops whatever the test left running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Backend backend;
    protected Application app;
    protected Host host;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        app = RuntimeEnvironment.getApplication();
        ShadowVpnServiceBuilder.CALLS.clear();
    }

    @After
    public void stopEverything() {
        if (host != null && host.service() != null) {
            StandaloneVpnService.stop(app);
            host.settle();
        }
        backend.stop();
    }

    /** A server whose link is the backend stand-in's own subscription. */
    protected ServerProfile local(String id, String flag, String country, int pingMs) {
        return new ServerProfile(id, flag, country, "", pingMs, "127.0.0.1", "VLESS",
                backend.url() + "/sub/" + id, false);
    }

    /** Stores one server that points at the backend stand-in and selects it. */
    protected void storeLocalServer(String id) {
        ServerCatalog.save(app, Collections.singletonList(local(id, "🇳🇱", "Нидерланды", 23)));
        AppPreferences.setSelectedServerId(app, id);
    }

    protected Host launch() {
        host = Host.launch();
        return host;
    }

    /** Creates an e-mail account through the Аккаунт section and leaves it signed in. */
    protected void register(String email) {
        launch().tap("Аккаунт");
        host.type("Почта", email);
        host.type("Пароль", "secret-1");
        host.tap("Создать аккаунт");
    }

    /** The text on the message line. */
    protected String message() {
        return host.texts().get(5);
    }
}
