/*
 * Drives the account section through Host taps and typing against the backend that AppTestBase
 * starts fresh for each test, then checks the outcome both on screen and in AuthStore. The tests
 * cover phone sign-in, e-mail sign-in with a password and with a mailed code, linking an e-mail,
 * loading the profile, and sign-out. Each test begins with launch() or register(), because the
 * host field is set only by launch().
 */
package ru.velvirel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import ru.velvirel.vpn.stubs.Host;

public class AccountTest extends AppTestBase {
    @Test
    public void phoneSignInFindsTheSameAccountAgain() {
        launch().tap("Аккаунт");
        host.tap("Войти с этого телефона");
        assertTrue(AuthStore.isSignedIn(app));
        String referral = AuthStore.referralLink(app);
        host.tap("Выйти");
        host.tap("Войти с этого телефона");
        // The referral link read before sign-out identifies the account, so a second phone sign-in
        // must return that same link.
        assertEquals(referral, AuthStore.referralLink(app));
    }

    @Test
    public void emailAccountIsCreatedAndSignedIntoAndAWrongPasswordIsRefused() {
        register("anna@example.org");
        assertTrue(host.shows("Аккаунт: anna@example.org"));
        host.tap("Выйти");
        host.type("Почта", "anna@example.org");
        host.type("Пароль", "wrong");
        host.tap("Войти");
        // A wrong password shows the error message and leaves the app signed out.
        assertEquals("Неверная почта или пароль", message());
        assertFalse(AuthStore.isSignedIn(app));
        // Only the password is retyped, so the test relies on the address typed above still being
        // in its field.
        host.type("Пароль", "secret-1");
        host.tap("Войти");
        assertEquals("anna@example.org", AuthStore.email(app));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyCall() {
        launch().tap("Аккаунт");
        // Only the address is typed, so the password is empty and sign-in is refused with the
        // prompt to enter both fields.
        host.type("Почта", "anna@example.org");
        host.tap("Войти");
        assertEquals("Введите почту и пароль", message());
        // A field holding only a space must still count as missing when a code is requested.
        host.type("Почта", " ");
        host.tap("Получить код на почту");
        assertEquals("Введите почту", message());
        assertFalse(AuthStore.isSignedIn(app));
    }

    @Test
    public void codeSignInAndEmailLinking() {
        launch().tap("Аккаунт");
        host.type("Почта", "boris@example.org");
        host.tap("Получить код на почту");
        // This picks a code that cannot match the real one. If the backend's code is 000000 it
        // types 111111, otherwise it types 000000.
        host.type("Код из письма", "000000".equals(backend.codeFor("boris@example.org")) ? "111111" : "000000");
        host.tap("Подтвердить код");
        assertEquals("Неверный код", message());
        host.type("Код из письма", backend.codeFor("boris@example.org"));
        host.tap("Подтвердить код");
        assertEquals("boris@example.org", AuthStore.email(app));

        host.tap("Выйти");
        // A fresh phone sign-in gives an account with no e-mail. A second address is then linked
        // through the same mailed-code flow.
        host.tap("Войти с этого телефона");
        host.type("Почта для привязки", "vera@example.org");
        host.tap("Привязать почту");
        host.type("Код из письма", backend.codeFor("vera@example.org"));
        host.tap("Подтвердить код");
        assertEquals("Почта привязана", message());
        assertTrue(host.shows("Аккаунт: vera@example.org"));
    }

    @Test
    public void profileIsLoadedAfterSignInAtLaunchAndOnRefresh() {
        // This is set before register() so that the first profile load, right after sign-in,
        // already reports the newer version.
        backend.appVersion = "0.4.0";
        register("gleb@example.org");
        assertTrue(host.shows("Подписка не активна"));
        assertTrue(host.shows("Доступна версия 0.4.0, у вас " + BuildConfig.VERSION_NAME));
        backend.addBonus("gleb@example.org", 150);
        // The bonus added after sign-in shows only once a new launch loads the profile again. The
        // refresh below then adds 50, so 150 + 50 = 200.
        launch().tap("Аккаунт");
        assertTrue(host.shows("Бонусы: 150 ₽, в резерве 0 ₽"));
        backend.addBonus("gleb@example.org", 50);
        host.tap("Обновить");
        assertTrue(host.shows("Бонусы: 200 ₽, в резерве 0 ₽"));
        assertTrue(host.shows("Пригласите друга: " + backend.url() + "/r/"));
    }

    @Test
    public void signOutEndsTheSessionOnTheServerAndStopsTheVpn() throws Exception {
        register("dina@example.org");
        // The token is kept so it can be replayed against the server after sign-out.
        String token = AuthStore.token(app);
        host.tap("Выйти");
        assertFalse(AuthStore.isSignedIn(app));
        assertTrue(host.shows("Войти с этого телефона"));
        assertEquals("Отключено", StandaloneVpnService.currentStatus(app));
        try {
            // Calling the profile endpoint with the old token must be refused as an expired
            // session, which shows sign-out ended the session on the server side.
            BackendApi.me(token);
            fail("the session still works");
        } catch (BackendApi.ApiException expected) {
            assertEquals("Сессия истекла, войдите снова", expected.getMessage());
        }
    }
}
