// Stand-in for the VelviRel backend: the HTTP API that BackendApi calls, in memory, on 127.0.0.1
// at an ephemeral port, plus the servers' subscription links (/sub/<id>). Billing, the e-mail
// letter and Telegram are plain stand-ins: orders stay unpaid, bonus stays 0, codes and Telegram
// confirmations stay unsent until a test's own call (markPaid, addBonus, codeFor,
// confirmTelegram); the start prints the codes.
package ru.velvirel.vpn.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    private static final String[][] PLANS = {
            {"start", "Старт", "199", "50"}, {"plus", "Плюс", "399", "200"}, {"max", "Макс", "699", "0"}};
    private static final long GIB = 1L << 30;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Order> ordersByKey = new HashMap<>();
    private final Set<String> bonusPayments = new HashSet<>();
    private final Map<String, TelegramLink> telegramLinks = new HashMap<>();
    private JSONArray servers = new JSONArray();
    private String lastOrderId = "";

    public volatile boolean paymentsEnabled = true;
    public volatile String appVersion = "0.3.61";
    public volatile boolean printCodes;
    /** Runs as a subscription link is asked for, before it is served and outside the lock. */
    public volatile Runnable onSubscription = () -> { };

    /** Starts serving and points the app at it through the system property velvirel.backend. */
    public Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        System.setProperty("velvirel.backend", url());
        addServer("nl", "🇳🇱", "Нидерланды", "Амстердам", 23);
        addServer("fi", "🇫🇮", "Финляндия", "Хельсинки", 42);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        System.clearProperty("velvirel.backend");
    }

    /** Adds a server to /v1/servers whose link is this stand-in's own /sub/<id>. */
    public synchronized void addServer(String id, String flag, String country, String city, int pingMs) {
        servers.put(new JSONObject(Map.of("id", id, "flag", flag, "country", country, "city", city,
                "ping_ms", pingMs, "ip_address", "127.0.0.1", "protocol", "VLESS",
                "profile_link", url() + "/sub/" + id, "favorite_by_default", false)));
    }

    /** The servers as /v1/servers lists them, in the form the app stores them. */
    public synchronized String serversJson() {
        return servers.toString();
    }

    public synchronized void clearServers() {
        servers = new JSONArray();
    }

    /** The code of the last letter sent to this address, as its reader would see it. */
    public synchronized String codeFor(String email) {
        return codes.get(email.toLowerCase(Locale.ROOT));
    }

    public synchronized String lastOrderId() {
        return lastOrderId;
    }

    public synchronized void markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null || "paid".equals(order.status)) return;
        order.status = "paid";
        order.account.bonusReserved -= order.bonusPart;
        order.account.activate(order.plan, 30);
    }

    public synchronized void addBonus(String email, int rub) {
        for (Account account : accounts) {
            if (email.equalsIgnoreCase(account.email)) account.bonus += rub;
        }
    }

    public synchronized void confirmTelegram(String linkToken, long telegramId, String username) {
        TelegramLink link = telegramLinks.get(linkToken);
        if (link == null) return;
        link.telegramId = telegramId;
        link.username = username;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String text;
        try {
            String path = exchange.getRequestURI().getPath();
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if (path.startsWith("/sub/")) onSubscription.run();
            synchronized (this) {
                if (path.startsWith("/sub/")) {
                    type = "text/plain; charset=utf-8";
                    text = subscription(path.substring(5));
                } else {
                    text = route(exchange.getRequestMethod() + " " + path, body, token).toString();
                }
            }
        } catch (Failure failure) {
            status = failure.status;
            text = failure.toJson();
        } catch (Exception error) {
            status = 400;
            text = new Failure(400, "bad_request", String.valueOf(error.getMessage())).toJson();
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private JSONObject route(String request, JSONObject body, String token) throws Exception {
        switch (request) {
            case "POST /v1/auth/device": return deviceLogin(body);
            case "POST /v1/auth/register": {
                String email = required(body, "email");
                String password = required(body, "password");
                if (byEmail(email) != null) throw new Failure(409, "email_taken", "Аккаунт с этой почтой уже есть");
                Account account = newAccount();
                account.email = email;
                account.password = password;
                return session(account);
            }
            case "POST /v1/auth/login": {
                Account account = byEmail(required(body, "email"));
                if (account == null || !required(body, "password").equals(account.password)) {
                    throw new Failure(400, "invalid_credentials", "Неверная почта или пароль");
                }
                return session(account);
            }
            case "POST /v1/auth/unified/start": return challenge(required(body, "email"), null);
            case "POST /v1/account/identity/start": {
                Account account = account(token);
                String email = required(body, "email");
                Account owner = byEmail(email);
                if (owner != null && owner != account) throw new Failure(409, "email_taken", "Эта почта уже привязана к другому аккаунту");
                return challenge(email, account);
            }
            case "POST /v1/auth/unified/complete": return completeChallenge(token, required(body, "code"));
            case "GET /v1/me": return new JSONObject().put("user", user(account(token)));
            case "GET /v1/config": return new JSONObject().put("payments_enabled", paymentsEnabled).put("app_version", appVersion);
            case "POST /v1/auth/logout":
                sessions.remove(token);
                return new JSONObject();
            case "GET /v1/servers":
                account(token);
                return new JSONObject().put("servers", servers);
            case "POST /v1/trial": {
                Account account = account(token);
                if (account.trialUsed) throw new Failure(409, "trial_used", "Пробный период уже использован");
                account.trialUsed = true;
                account.activate(new String[]{"trial", "Пробный", "0", "10"}, 3);
                return new JSONObject().put("user", user(account));
            }
            case "POST /v1/payments": {
                Order order = newOrder(account(token), plan(body), 0);
                return new JSONObject().put("order_id", order.id).put("checkout_url", order.checkoutUrl);
            }
            case "POST /v1/payments/bonus": return payWithBonus(account(token), body);
            case "POST /v1/payments/mixed": return mixedPayment(account(token), body);
            case "POST /v1/account/telegram/link": {
                Account account = account(token);
                String linkToken = UUID.randomUUID().toString();
                telegramLinks.put(linkToken, new TelegramLink(account));
                return new JSONObject().put("token", linkToken).put("url", url() + "/telegram/" + linkToken);
            }
            case "POST /v1/account/telegram/link/status": {
                TelegramLink link = telegramLink(account(token), body);
                return new JSONObject().put("status", link.telegramId == 0 ? "pending" : "confirmed");
            }
            case "POST /v1/account/telegram/link/complete": {
                Account account = account(token);
                TelegramLink link = telegramLink(account, body);
                if (link.telegramId == 0) throw new Failure(409, "not_confirmed", "Привязка ещё не подтверждена в Telegram");
                account.telegramId = link.telegramId;
                account.telegramUsername = link.username;
                telegramLinks.remove(body.getString("token"));
                return new JSONObject().put("user", user(account));
            }
            default:
                if (request.startsWith("GET /v1/payments/")) {
                    Order order = orders.get(request.substring("GET /v1/payments/".length()));
                    if (order == null || order.account != account(token)) throw new Failure(404, "not_found", "Заказ не найден");
                    return order.toJson();
                }
                throw new Failure(404, "not_found", "Нет такого метода: " + request);
        }
    }

    private JSONObject deviceLogin(JSONObject body) throws Exception {
        List<String> ids = new ArrayList<>();
        ids.add(required(body, "device_id"));
        JSONArray aliases = body.optJSONArray("device_aliases");
        for (int i = 0; aliases != null && i < aliases.length(); i++) ids.add(aliases.getString(i));
        Account found = null;
        for (Account account : accounts) {
            for (String id : ids) {
                if (account.devices.contains(id)) found = account;
            }
        }
        if (found == null) {
            found = newAccount();
            found.deviceName = body.optString("device_name", "");
        }
        found.devices.addAll(ids);
        return session(found);
    }

    private JSONObject challenge(String email, Account linkTo) throws Exception {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        String challengeToken = UUID.randomUUID().toString();
        challenges.put(challengeToken, new Challenge(email, code, linkTo));
        codes.put(email.toLowerCase(Locale.ROOT), code);
        if (printCodes) System.out.println("[backend] letter to " + email + ": code " + code);
        return new JSONObject().put("challenge_token", challengeToken);
    }

    private JSONObject completeChallenge(String challengeToken, String code) throws Exception {
        Challenge challenge = challenges.get(challengeToken);
        if (challenge == null) throw new Failure(400, "challenge_expired", "Код устарел, начните вход заново");
        if (!challenge.code.equals(code.trim())) throw new Failure(400, "invalid_code", "Неверный код");
        challenges.remove(challengeToken);
        Account account = challenge.linkTo != null ? challenge.linkTo : byEmail(challenge.email);
        if (account == null) account = newAccount();
        account.email = challenge.email;
        return session(account);
    }

    private JSONObject payWithBonus(Account account, JSONObject body) throws Exception {
        String[] plan = plan(body);
        checkPrice(plan, body);
        String key = required(body, "idempotency_key");
        if (bonusPayments.add(account.id + key)) {
            int price = Integer.parseInt(plan[2]);
            if (account.bonus < price) {
                bonusPayments.remove(account.id + key);
                throw new Failure(402, "insufficient_bonus",
                        "Недостаточно бонусов: нужно " + price + " ₽, на счёте " + account.bonus + " ₽");
            }
            account.bonus -= price;
            account.activate(plan, 30);
        }
        return new JSONObject().put("user", user(account));
    }

    private JSONObject mixedPayment(Account account, JSONObject body) throws Exception {
        String[] plan = plan(body);
        checkPrice(plan, body);
        String key = account.id + required(body, "idempotency_key");
        Order order = ordersByKey.get(key);
        if (order == null) {
            int price = Integer.parseInt(plan[2]);
            int bonusPart = Math.min(account.bonus, price);
            account.bonus -= bonusPart;
            account.bonusReserved += bonusPart;
            order = newOrder(account, plan, bonusPart);
            ordersByKey.put(key, order);
            // Bonus that covers the whole price leaves nothing to pay by card.
            if (bonusPart == price) markPaid(order.id);
        }
        return new JSONObject().put("user", user(account)).put("payment", order.toJson());
    }

    private Order newOrder(Account account, String[] plan, int bonusPart) throws Failure {
        if (!paymentsEnabled) throw new Failure(403, "payments_disabled", "Оплата временно недоступна");
        Order order = new Order(account, plan, bonusPart);
        orders.put(order.id, order);
        lastOrderId = order.id;
        return order;
    }

    private void checkPrice(String[] plan, JSONObject body) throws Failure {
        if (body.optInt("expected_price_rub", -1) != Integer.parseInt(plan[2])) {
            throw new Failure(409, "price_changed", "Цена тарифа изменилась: " + plan[2] + " ₽");
        }
    }

    private String[] plan(JSONObject body) throws Failure {
        String id = required(body, "plan_id");
        for (String[] plan : PLANS) {
            if (plan[0].equals(id)) return plan;
        }
        throw new Failure(400, "unknown_plan", "Нет такого тарифа: " + id);
    }

    private TelegramLink telegramLink(Account account, JSONObject body) throws Failure {
        TelegramLink link = telegramLinks.get(body.optString("token"));
        if (link == null || link.account != account) throw new Failure(404, "not_found", "Ссылка привязки не найдена");
        return link;
    }

    private String subscription(String id) throws Failure {
        for (int i = 0; i < servers.length(); i++) {
            JSONObject item = servers.optJSONObject(i);
            if (id.equals(item.optString("id"))) {
                String link = "vless://" + UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8))
                        + "@127.0.0.1:" + server.getAddress().getPort() + "?type=tcp&security=none#" + id + "\n";
                return Base64.getEncoder().encodeToString(link.getBytes(StandardCharsets.UTF_8));
            }
        }
        throw new Failure(404, "not_found", "Нет подписки " + id);
    }

    private Account account(String token) throws Failure {
        Account account = sessions.get(token);
        if (account == null) throw new Failure(401, "unauthorized", "Сессия истекла, войдите снова");
        return account;
    }

    private Account byEmail(String email) {
        for (Account account : accounts) {
            if (email.equalsIgnoreCase(account.email)) return account;
        }
        return null;
    }

    private Account newAccount() {
        Account account = new Account("u" + (accounts.size() + 1));
        accounts.add(account);
        return account;
    }

    private JSONObject session(Account account) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return new JSONObject().put("token", token).put("user", user(account));
    }

    private JSONObject user(Account account) throws Exception {
        boolean active = account.until != null && !LocalDate.now().isAfter(account.until);
        boolean exceeded = account.trafficLimit > 0 && account.trafficUsed >= account.trafficLimit;
        return new JSONObject()
                .put("id", account.id)
                .put("email", account.email)
                .put("device_name", account.deviceName)
                .put("subscription_active", active)
                .put("subscription_until", account.until == null ? "" : account.until.toString())
                .put("current_plan_id", account.planId)
                .put("current_plan_name", account.planName)
                .put("vpn_access_active", active && !exceeded)
                .put("traffic_limit_bytes", account.trafficLimit)
                .put("traffic_used_bytes", account.trafficUsed)
                .put("traffic_remaining_bytes", Math.max(0L, account.trafficLimit - account.trafficUsed))
                .put("traffic_exceeded", exceeded)
                .put("trial_used", account.trialUsed)
                .put("bonus_balance_rub", account.bonus)
                .put("bonus_reserved_rub", account.bonusReserved)
                .put("referral_link", url() + "/r/" + account.id)
                .put("telegram_id", account.telegramId)
                .put("telegram_username", account.telegramUsername);
    }

    private static String required(JSONObject body, String key) throws Failure {
        String value = body.optString(key, "").trim();
        if (value.isEmpty()) throw new Failure(400, "missing_" + key, "Не заполнено поле " + key);
        return value;
    }

    private static final class Account {
        final String id;
        final Set<String> devices = new HashSet<>();
        String email = "";
        String password = "";
        String deviceName = "";
        LocalDate until;
        String planId = "";
        String planName = "";
        long trafficLimit;
        long trafficUsed;
        boolean trialUsed;
        int bonus;
        int bonusReserved;
        long telegramId;
        String telegramUsername = "";

        Account(String id) {
            this.id = id;
        }

        void activate(String[] plan, int days) {
            LocalDate from = until != null && until.isAfter(LocalDate.now()) ? until : LocalDate.now();
            until = from.plusDays(days);
            planId = plan[0];
            planName = plan[1];
            trafficLimit = Long.parseLong(plan[3]) * GIB;
        }
    }

    private static final class Challenge {
        final String email;
        final String code;
        final Account linkTo;

        Challenge(String email, String code, Account linkTo) {
            this.email = email;
            this.code = code;
            this.linkTo = linkTo;
        }
    }

    private final class Order {
        final String id = UUID.randomUUID().toString();
        final Account account;
        final String[] plan;
        final int bonusPart;
        final String checkoutUrl;
        String status = "pending";

        Order(Account account, String[] plan, int bonusPart) {
            this.account = account;
            this.plan = plan;
            this.bonusPart = bonusPart;
            this.checkoutUrl = url() + "/checkout/" + id;
        }

        JSONObject toJson() throws Exception {
            return new JSONObject().put("order_id", id).put("checkout_url", checkoutUrl).put("status", status);
        }
    }

    private static final class TelegramLink {
        final Account account;
        long telegramId;
        String username = "";

        TelegramLink(Account account) {
            this.account = account;
        }
    }

    private static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        String toJson() {
            try {
                return new JSONObject().put("error", new JSONObject().put("code", code).put("message", getMessage())).toString();
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }
}
