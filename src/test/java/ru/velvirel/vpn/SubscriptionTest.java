/*
 * Covers paying for and turning on plans: the trial, card checkout, bonus payment, a
 * bonus-plus-card payment whose pending order is kept in AuthStore, and Telegram linking. Card and
 * Telegram steps open a view intent that Host records. The backend's markPaid and confirmTelegram
 * then complete the outside step before the app checks again.
 */
package ru.velvirel.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class SubscriptionTest extends AppTestBase {
    private String lastOpened() {
        // Returns the URL of the most recent recorded intent, and fails unless that intent is
        // ACTION_VIEW.
        Intent intent = host.opened.get(host.opened.size() - 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void trialActivatesTheSubscriptionOnce() {
        register("trial@example.org");
        host.tap("Включить пробный период");
        assertTrue(host.shows("Подписка активна"));
        assertTrue(host.shows("Тариф: Пробный"));
        // After the trial is used, its button is gone, so it can be turned on only once.
        assertFalse(host.shows("Включить пробный период"));
    }

    @Test
    public void cardPaymentOpensTheCheckoutAndAnUnpaidOrderChangesNothing() {
        register("card@example.org");
        assertTrue(host.shows("Плюс — 399 ₽ в месяц"));
        host.tap("Картой");
        assertTrue(lastOpened().startsWith(backend.url() + "/checkout/"));
        // The checkout is opened but the order is never paid, so a refresh must keep the
        // subscription inactive.
        host.tap("Обновить");
        assertTrue(host.shows("Подписка не активна"));
        // With payments turned off, plans are still listed but the card button disappears.
        backend.paymentsEnabled = false;
        host.tap("Обновить");
        assertTrue(host.shows("Макс — 699 ₽ в месяц"));
        assertFalse(host.shows("Картой"));
    }

    @Test
    public void bonusPaymentNeedsEnoughBonusThenMarksThePlanCurrent() {
        register("bonus@example.org");
        host.tap("Бонусами");
        // The balance of 0 is below the 199 plan price, and the message gives both amounts.
        assertEquals("Недостаточно бонусов: нужно 199 ₽, на счёте 0 ₽", message());
        backend.addBonus("bonus@example.org", 250);
        host.tap("Бонусами");
        assertEquals("Тариф оплачен бонусами", message());
        assertTrue(host.shows("Старт — 199 ₽ в месяц (текущий)"));
        // 250 - 199 leaves 51.
        assertTrue(host.shows("Бонусы: 51 ₽, в резерве 0 ₽"));
        assertTrue(host.shows("Подписка активна"));
    }

    @Test
    public void bonusPlusCardWaitsForTheCardPartAcrossARestart() throws Exception {
        register("mixed@example.org");
        backend.addBonus("mixed@example.org", 100);
        // The refresh makes the app load the 100 bonus before the mixed payment uses it.
        host.tap("Обновить");
        host.tap("Бонусы + карта");
        JSONObject pending = AuthStore.pendingMixedPayment(app);
        assertEquals("start", pending.getString("plan_id"));
        assertTrue(lastOpened().endsWith("/checkout/" + pending.getString("order_id")));
        // The whole 100 bonus moves into reserve while the card part is unpaid.
        assertTrue(host.shows("Бонусы: 0 ₽, в резерве 100 ₽"));

        // The new launch acts as a restart. The pending order must survive it in AuthStore.
        launch().tap("Аккаунт");
        host.tap("Проверить доплату");
        assertEquals("Доплата ещё не поступила", message());
        assertTrue(host.shows("Подписка не активна"));
        backend.markPaid(pending.getString("order_id"));
        host.tap("Проверить доплату");
        assertEquals("Доплата получена, тариф включён", message());
        assertNull(AuthStore.pendingMixedPayment(app));
        assertTrue(host.shows("Подписка активна"));
        // Once the card part is paid, the pending order is cleared and the reserved bonus is
        // spent, so both amounts read 0.
        assertTrue(host.shows("Бонусы: 0 ₽, в резерве 0 ₽"));
    }

    @Test
    public void aPendingOrderIsDroppedOnlyWhenAnotherUserSignsIn() throws Exception {
        AuthStore.saveSession(app, session("u1"));
        AuthStore.pendingMixedPayment(app, new JSONObject().put("order_id", "o1").put("plan_id", "plus"));
        // Saving a session for the same user keeps the pending order. Only a session for user u2
        // drops it.
        AuthStore.saveSession(app, session("u1"));
        assertNotNull(AuthStore.pendingMixedPayment(app));
        AuthStore.saveSession(app, session("u2"));
        assertNull(AuthStore.pendingMixedPayment(app));
    }

    private static BackendApi.AuthResult session(String userId) {
        // Only the token and user id are set, which is all that saveSession needs here.
        BackendApi.AuthResult result = new BackendApi.AuthResult();
        result.token = "token-" + userId;
        result.userId = userId;
        return result;
    }

    @Test
    public void telegramIsLinkedAfterTheUserConfirmsIt() {
        register("tg@example.org");
        host.tap("Привязать Telegram");
        String linkToken = AuthStore.pendingTelegramLink(app);
        // The opened link ends with the stored link token, which the backend confirms once the
        // user agrees.
        assertTrue(lastOpened().endsWith("/telegram/" + linkToken));
        host.tap("Проверить привязку");
        assertEquals("Привязка ещё не подтверждена", message());
        backend.confirmTelegram(linkToken, 4242L, "velvi");
        host.tap("Проверить привязку");
        assertEquals("Telegram привязан", message());
        assertTrue(host.shows("Telegram: @velvi"));
        // After linking, the pending token is cleared to an empty string rather than null.
        assertEquals("", AuthStore.pendingTelegramLink(app));
        assertFalse(host.shows("Проверить привязку"));
    }
}
