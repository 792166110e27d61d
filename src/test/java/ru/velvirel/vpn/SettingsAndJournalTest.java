/*
 * Covers the settings screen, auto-connect at launch and at boot, the subscription-end reminder,
 * and the journal. Settings are changed through Host and read back through AppPreferences. Boot
 * handling is tested by calling BootReceiver directly, with ShadowVpnService's prepare result set
 * to say whether VPN permission is already given.
 */
package ru.velvirel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

public class SettingsAndJournalTest extends AppTestBase {
    @Test
    public void everySettingIsShownAndSaved() {
        launch().tap("Настройки");
        assertTrue(host.shows("Версия " + BuildConfig.VERSION_NAME));
        // Each tap flips a setting from its default. The asserts below show that two switches turn
        // on, the reminder switch turns off, "3" picks three reminder days, and English is chosen.
        host.tap("Подключаться при запуске приложения");
        host.tap("Подключаться при включении телефона");
        host.tap("Напоминать об окончании подписки");
        host.tap("3");
        host.tap("Раздельное туннелирование");
        host.tap("English");
        assertTrue(AppPreferences.autoConnect(app));
        assertTrue(AppPreferences.startOnBoot(app));
        assertFalse(AppPreferences.notifySubscriptionEnd(app));
        assertEquals(3, AppPreferences.remindDays(app));
        assertTrue(AppPreferences.splitTunneling(app));
        assertEquals("English", AppPreferences.language(app));

        // Tapping the kill switch turns it off and opens the system VPN settings as the last
        // recorded intent.
        host.tap("Kill switch: без VPN трафик не идёт");
        assertFalse(AppPreferences.killSwitch(app));
        assertEquals(Settings.ACTION_VPN_SETTINGS, host.opened.get(host.opened.size() - 1).getAction());

        host.tap("Тёмная тема");
        assertTrue(AppPreferences.darkTheme(app));
        ViewGroup content = host.activity().findViewById(android.R.id.content);
        // The dark theme paints the first child of the content view with the colour 0xFF121212.
        assertEquals(0xFF121212, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void autoConnectConnectsAtLaunch() {
        storeLocalServer("nl");
        AppPreferences.setAutoConnect(app, true);
        launch();
        assertTrue(host.shows("Статус: Подключено"));
    }

    @Test
    public void bootStartsTheVpnOnlyWhenAskedAndPermitted() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // A null prepare result means permission is already granted. Start-on-boot is still off,
        // so nothing may start.
        ShadowVpnService.setPrepareResult(null);
        new BootReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
        AppPreferences.setStartOnBoot(app, true);
        // A non-null prepare result means permission is still needed, so boot must not start the
        // service even with start-on-boot on.
        ShadowVpnService.setPrepareResult(new Intent());
        new BootReceiver().onReceive(app, boot);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowVpnService.setPrepareResult(null);
        new BootReceiver().onReceive(app, boot);
        // With start-on-boot on and permission granted, boot starts the service with ACTION_START.
        assertEquals(StandaloneVpnService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }

    private boolean reminded() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // A reminder is recognised by its title alone.
            if ("Подписка VelviRel заканчивается".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void subscriptionEndIsRemindedOnlyWithinTheChosenDays() {
        register("remind@example.org");
        host.tap("Включить пробный период");
        AppPreferences.setRemindDays(app, 2);
        // A trial has just begun, and the expectations imply its end is more than 2 days away but
        // within 7. With 2 days no reminder is sent, and with 7 days one is sent only while
        // reminders are switched on.
        host.tap("Обновить");
        assertFalse(reminded());
        AppPreferences.setNotifySubscriptionEnd(app, false);
        AppPreferences.setRemindDays(app, 7);
        host.tap("Обновить");
        assertFalse(reminded());
        AppPreferences.setNotifySubscriptionEnd(app, true);
        host.tap("Обновить");
        assertTrue(reminded());
    }

    @Test
    public void journalShowsConnectionsErrorsAndTheCoreReportInTheChosenLanguage() {
        storeLocalServer("nl");
        AppPreferences.setLanguage(app, "English");
        CrashStore.save(app, "IllegalStateException: boom");
        launch().tap("Подключить");
        host.tap("Журнал");
        ConnectionHistoryStore.Entry entry = ConnectionHistoryStore.entries(app).get(0);
        // Locale.US is used because English is the chosen language, and the entry's own time keeps
        // the expected line exact.
        String time = new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.US).format(new Date(entry.timeMillis));
        assertTrue(host.texts().toString(), host.shows("✓ " + time + " · Нидерланды · Подключено"));
        // The crash saved before launch is listed in the journal.
        assertTrue(host.texts().toString(), host.shows(" · IllegalStateException: boom"));
        // The core report must name the selected server and the gvisor tun stack.
        assertTrue(host.texts().toString(), host.shows("server: nl\ntun_stack: gvisor"));
    }
}
