package ru.velvirel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;

import ru.velvirel.vpn.stubs.ShadowVpnServiceBuilder;

public class ConnectionTest extends AppTestBase {
    @Test
    public void launchOpensHomeAndShowsAnEarlierErrorOnce() {
        CrashStore.save(app, "IOException: timeout");
        launch();
        assertTrue(host.shows("Ошибка прошлого запуска: IOException: timeout"));
        assertTrue(host.shows("Подключить"));
        assertFalse(launch().shows("IOException: timeout"));
    }

    @Test
    public void connectAsksForPermissionThenOpensTheTunThroughTheCore() {
        storeLocalServer("nl");
        launch().tap("Подключить");
        assertEquals(1, host.opened.size());
        assertTrue(host.texts().toString(), host.shows("Статус: Подключено"));
        List<String> calls = ShadowVpnServiceBuilder.CALLS;
        assertTrue(calls.toString(), calls.contains("address 172.19.0.1/30"));
        assertTrue(calls.contains("disallow ru.velvirel.vpn"));
        assertTrue(calls.contains("establish"));
        ConnectionHistoryStore.Entry entry = ConnectionHistoryStore.entries(app).get(0);
        assertEquals("Подключено", entry.status);
        assertTrue(entry.success);
        assertEquals("Подключено", shadowOf(host.service()).getLastForegroundNotification()
                .extras.getString("android.text"));
    }

    @Test
    public void refusedPermissionStartsNothing() {
        storeLocalServer("nl");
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
        assertTrue(message(), message().startsWith("IllegalArgumentException: Подписка вернула HTTP 404."));
        ConnectionHistoryStore.Entry entry = ConnectionHistoryStore.entries(app).get(0);
        assertEquals("Ошибка подключения", entry.status);
        assertFalse(entry.success);
        assertTrue(host.shows("Подключить"));
        assertTrue(ShadowVpnServiceBuilder.CALLS.isEmpty());
    }

    @Test
    public void disconnectStopsTheServiceAndRecordsIt() {
        storeLocalServer("nl");
        launch().tap("Подключить");
        host.tap("Отключить");
        assertTrue(host.shows("Статус: Отключено"));
        assertEquals("Отключено", ConnectionHistoryStore.entries(app).get(0).status);
    }

    @Test
    public void liveStatusShowsTrafficAndTimeAndIsFilledAgainOnResume() {
        storeLocalServer("nl");
        launch().tap("Подключить");
        assertTrue(host.texts().toString(), host.shows("Получено: "));
        assertTrue(host.shows("В сети: 0:00:0"));
        host.screen.pause().resume();
        host.settle();
        assertTrue(host.shows("Статус: Подключено"));
        assertTrue(host.shows("Нидерланды"));
    }
}
