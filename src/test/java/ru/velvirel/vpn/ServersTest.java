/*
 * Tests the server list: choosing a server, favourites, automatic choice by stored ping,
 * refreshing from the backend, and adding an own key. Servers come from ServerCatalog, either
 * saved by storeTwoServers or loaded by a refresh, which these tests run only after a phone
 * sign-in. catalogIds returns the catalog's ids in order so a test can check what a refresh kept.
 */
package ru.velvirel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ServersTest extends AppTestBase {
    private List<String> catalogIds() {
        List<String> ids = new ArrayList<>();
        for (ServerProfile server : ServerCatalog.all()) ids.add(server.id);
        return ids;
    }

    private void storeTwoServers() {
        // Both entries come from local(), so either one's subscription is served by the backend
        // and can connect.
        ServerCatalog.save(app, Arrays.asList(local("nl", "🇳🇱", "Нидерланды", 23), local("fi", "🇫🇮", "Финляндия", 42)));
    }

    @Test
    public void choosingAServerWhileConnectedReconnectsToIt() {
        storeTwoServers();
        AppPreferences.setSelectedServerId(app, "nl");
        launch().tap("Подключить");
        // The service's runtime object is captured by reflection so the test can later check that
        // switching servers stopped it.
        Object first = ReflectionHelpers.getField(host.service(), "runtime");
        host.tap("Серверы");
        // The row label is flag and country, then protocol, then ping in ms. Tapping a row while
        // connected must stop the first core and reconnect to the new server.
        host.tap("🇫🇮 Финляндия · VLESS · 42 мс");
        assertTrue("the first core is stopped", ReflectionHelpers.<Boolean>getField(first, "stopped"));
        assertEquals("fi", AppPreferences.selectedServerId(app));
        ConnectionHistoryStore.Entry last = ConnectionHistoryStore.entries(app).get(0);
        assertEquals("Финляндия", last.serverName);
        assertEquals("Подключено", last.status);
        // The selected row is prefixed with a check mark.
        assertTrue(host.shows("✓ 🇫🇮 Финляндия · VLESS · 42 мс"));
    }

    @Test
    public void starMarksAFavourite() {
        storeTwoServers();
        launch().tap("Серверы");
        // The first empty star belongs to nl, the first stored server. Tapping it marks nl as a
        // favourite, and tapping the filled star clears it.
        host.tap("☆");
        assertTrue(AppPreferences.isFavorite(app, ServerCatalog.byId("nl")));
        host.tap("★");
        assertFalse(AppPreferences.isFavorite(app, ServerCatalog.byId("nl")));
    }

    @Test
    public void autoConnectsToTheServerWithTheLowestStoredPing() {
        storeTwoServers();
        AppPreferences.setSelectedServerId(app, "auto");
        // fi gets a stored ping of 5 ms while nl has none stored, so the automatic choice must
        // pick fi.
        AppPreferences.setPingMs(app, ServerCatalog.byId("fi"), 5);
        launch().tap("Подключить");
        assertTrue(host.shows("🇫🇮 Финляндия"));
        assertEquals("Финляндия", ConnectionHistoryStore.entries(app).get(0).serverName);
    }

    @Test
    public void refreshLoadsTheBackendListThenPingsEachServer() {
        launch().tap("Аккаунт");
        host.tap("Войти с этого телефона");
        host.tap("Серверы");
        assertTrue(host.shows("Нидерланды"));
        // -1 means no ping is stored yet.
        assertEquals(-1, AppPreferences.pingMs(app, local("nl", "", "", 0)));
        host.tap("Обновить список");
        // The refresh replaces the catalog with the backend's list in its order, nl then fi, and
        // pings each server so each stored value is at least 1.
        assertEquals(Arrays.asList("nl", "fi"), catalogIds());
        assertTrue(AppPreferences.pingMs(app, ServerCatalog.byId("nl")) >= 1);
        assertTrue(AppPreferences.pingMs(app, ServerCatalog.byId("fi")) >= 1);
        // The refreshed nl row carries a city after the country, which the locally saved entry did
        // not have.
        assertTrue(host.shows("🇳🇱 Нидерланды, Амстердам · VLESS · "));
    }

    @Test
    public void aListThatNothingSurvivesKeepsTheOldOne() {
        storeTwoServers();
        launch().tap("Аккаунт");
        host.tap("Войти с этого телефона");
        backend.clearServers();
        // The backend now offers only a server the app rejects, so the refresh must report that
        // nothing usable came back and keep nl and fi.
        backend.addServer("us", "🇺🇸", "США", "", 80);
        host.tap("Серверы");
        host.tap("Обновить список");
        assertEquals("Сервер не вернул подходящих серверов, список не изменён", message());
        assertEquals(Arrays.asList("nl", "fi"), catalogIds());
        backend.clearServers();
        // An empty backend list gives a different message but also leaves the catalog unchanged.
        host.tap("Обновить список");
        assertEquals("Сервер не вернул список подключений", message());
        assertEquals(Arrays.asList("nl", "fi"), catalogIds());
    }

    @Test
    public void ownKeyIsCheckedKeptListedConnectedAndSurvivesARefresh() {
        storeTwoServers();
        launch().tap("Серверы");
        host.type("Свой ключ: vless://… или ссылка подписки", "ftp://127.0.0.1/key");
        host.tap("Добавить");
        // An unsupported scheme is refused, and the message names that scheme.
        assertEquals("Для независимого клиента этот тип ссылки пока не поддержан: ftp", message());
        String link = backend.url() + "/sub/nl";
        host.type("Свой ключ: vless://… или ссылка подписки", link);
        host.tap("Добавить");
        assertEquals("Ключ сохранён: Subscription URL", message());
        // The accepted subscription link is stored as entered in SecureConfigStore.
        assertEquals(link, new SecureConfigStore(app).load());
        host.tap("🔑 Свой ключ · Subscription URL");
        host.tap("Главная");
        host.tap("Подключить");
        assertTrue(host.shows("Статус: Подключено"));
        assertEquals("Свой ключ", ConnectionHistoryStore.entries(app).get(0).serverName);

        host.tap("Аккаунт");
        host.tap("Войти с этого телефона");
        host.tap("Серверы");
        host.tap("Обновить список");
        // A refresh replaces the backend servers but keeps the own key, listed after them.
        assertEquals(Arrays.asList("nl", "fi", "own_key"), catalogIds());
    }
}
