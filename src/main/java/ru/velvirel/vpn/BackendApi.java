/*
 * Wraps the backend's JSON-over-HTTPS endpoints as static calls for sign-in, profile, app
 * settings, server list, payments, trial and Telegram linking. Each public call builds an optional
 * JSON body and sends it through request. It then maps the reply into small field holders such as
 * AuthResult, UserProfile or PaymentResult, with parseUser as the one place user fields get their
 * defaults. Most calls rethrow ApiException unchanged and turn any other failure into an
 * ApiException with a fixed user-facing message, so callers catch one checked type. No state is
 * shared between calls apart from the base URL, which a system property can override per request.
 */
package ru.velvirel.vpn;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackendApi {
    /**
     * Default base for every request path; request uses it only when BASE_URL_PROPERTY is unset.
     */
    private static final String BASE_URL = "https://api.vpn-backend.example";
    /** A system property that points the app at another backend; unset on a phone. */
    static final String BASE_URL_PROPERTY = "velvirel.backend";

    /**
     * Holds the session token together with a flat copy of the profile fields, filled only by
     * parseAuthResult from the user object of an auth reply.
     */
    static final class AuthResult {
        String token;
        String userId;
        String email;
        boolean subscriptionActive;
        String subscriptionUntil;
        String currentPlanId;
        String currentPlanName;
        boolean vpnAccessActive;
        long trafficLimitBytes;
        long trafficUsedBytes;
        long trafficRemainingBytes;
        boolean trafficExceeded;
        boolean trialUsed;
        int bonusBalanceRUB;
        int bonusReservedRUB;
        String referralLink;
        long telegramId;
        String telegramUsername;
    }

    /**
     * Account state as read by parseUser; absent fields keep that method's defaults, so strings
     * are empty rather than null and counters are zero.
     */
    static final class UserProfile {
        String id;
        String email;
        boolean subscriptionActive;
        String subscriptionUntil;
        String currentPlanId;
        String currentPlanName;
        boolean vpnAccessActive;
        boolean trafficExceeded;
        long trafficLimitBytes;
        long trafficUsedBytes;
        long trafficRemainingBytes;
        boolean trialUsed;
        int bonusBalanceRUB;
        int bonusReservedRUB;
        String referralLink;
        long telegramId;
        String telegramUsername;
    }

    /**
     * Outcome of a payment call; createPayment leaves status and user null, and mixedPayment sets
     * user only when it creates a new order.
     */
    static final class PaymentResult {
        String orderId;
        String checkoutUrl;
        String status;
        UserProfile user;
    }

    /**
     * Settings read from the config reply; missing keys give payments off and an empty version
     * string.
     */
    static final class AppConfig {
        boolean paymentsEnabled;
        String appVersion;
    }

    /**
     * Checked error raised by the calls here; code carries the server's error.code, or an empty
     * string when none was sent or the failure happened on the client.
     */
    static final class ApiException extends Exception {
        final String code;

        ApiException(String message) {
            this(message, "");
        }

        ApiException(String message, String code) {
            super(message);
            this.code = code;
        }
    }

    private BackendApi() {
    }

    /**
     * Picks the endpoint from step: "link" goes to the identity start route, and any other value
     * is appended, so "complete" becomes /v1/auth/unified/complete. challengeToken is sent as the
     * bearer token, and an empty one sends no Authorization header.
     */
    static JSONObject unifiedAuth(String step, String challengeToken, JSONObject body) throws ApiException {
        String endpoint = step.equals("link") ? "/v1/account/identity/start" : "/v1/auth/unified/" + step;
        try {
            return request("POST", endpoint, challengeToken, body);
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException("Не удалось проверить вход. Повторите позже.");
        }
    }

    /**
     * Reuses unifiedAuth with step "complete" and the link token as bearer, then requires a
     * session token in the reply via parseAuthResult. Its own fallback message only covers parse
     * failures, since unifiedAuth already wraps network errors.
     */
    static AuthResult completeUnifiedAuth(String linkToken, JSONObject body) throws ApiException {
        try {
            JSONObject response = unifiedAuth("complete", linkToken, body);
            return parseAuthResult(response);
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException("Не удалось завершить вход. Начните вход заново.");
        }
    }

    /**
     * Signs in by device without a bearer token; a null alias list is sent as an empty array, and
     * the platform value is fixed.
     */
    static AuthResult deviceLogin(String deviceId, List<String> aliases, String deviceName) throws ApiException {
        try {
            JSONObject body = new JSONObject();
            body.put("device_id", deviceId);
            JSONArray aliasesJson = new JSONArray();
            if (aliases != null) {
                for (String alias : aliases) {
                    aliasesJson.put(alias);
                }
            }
            body.put("device_aliases", aliasesJson);
            body.put("device_name", deviceName);
            body.put("platform", "android");
            JSONObject response = request("POST", "/v1/auth/device", "", body);
            return parseAuthResult(response);
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException("Не удалось привязать телефон");
        }
    }

    /**
     * Sends the credentials in the body without a bearer token; a reply lacking a token or a user
     * object ends in ApiException.
     */
    static AuthResult register(String email, String password) throws ApiException {
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);
            JSONObject response = request("POST", "/v1/auth/register", "", body);
            return parseAuthResult(response);
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException("Не удалось создать аккаунт");
        }
    }

    /**
     * Same body shape as register but on the login route, with its own fallback message.
     */
    static AuthResult login(String email, String password) throws ApiException {
        try {
            JSONObject body = new JSONObject();
            body.put("email", email);
            body.put("password", password);
            JSONObject response = request("POST", "/v1/auth/login", "", body);
            return parseAuthResult(response);
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException("Не удалось войти");
        }
    }

    /**
     * A reply without the user object makes getJSONObject throw, which surfaces as the generic
     * refresh message rather than a server text.
     */
    static UserProfile me(String token) throws ApiException {
        try {
            JSONObject response = request("GET", "/v1/me", token, null);
            return parseUser(response.getJSONObject("user"));
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException("Не удалось обновить профиль");
        }
    }

    /**
     * Called without a token; the reply is read leniently, so an empty success body yields
     * payments off and an empty version.
     */
    static AppConfig config() throws ApiException {
        try {
            JSONObject response = request("GET", "/v1/config", "", null);
            AppConfig config = new AppConfig();
            config.paymentsEnabled = response.optBoolean("payments_enabled", false);
            config.appVersion = response.optString("app_version", "");
            return config;
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException("Не удалось получить настройки");
        }
    }

    /**
     * Entries whose trimmed id, country or profile link is blank are skipped, while other fields
     * fall back to defaults such as ping 0. An empty array, or one where every entry was skipped,
     * raises ApiException, so a successful return holds at least one server.
     */
    static List<ServerProfile> servers(String token) throws ApiException {
        try {
            JSONObject response = request("GET", "/v1/servers", token, null);
            JSONArray items = response.getJSONArray("servers");
            List<ServerProfile> profiles = new ArrayList<>();
            for (int i = 0; i < items.length(); i += 1) {
                JSONObject item = items.getJSONObject(i);
                String id = item.optString("id", "").trim();
                String country = item.optString("country", "").trim();
                String profileLink = item.optString("profile_link", "").trim();
                if (id.isEmpty() || country.isEmpty() || profileLink.isEmpty()) {
                    continue;
                }
                profiles.add(new ServerProfile(
                        id,
                        item.optString("flag", "🌐"),
                        country,
                        item.optString("city", ""),
                        item.optInt("ping_ms", 0),
                        item.optString("ip_address", ""),
                        item.optString("protocol", "3X-UI подписка"),
                        profileLink,
                        item.optBoolean("favorite_by_default", false)
                ));
            }
            if (profiles.isEmpty()) {
                throw new ApiException("Сервер не вернул список подключений");
            }
            return profiles;
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException("Не удалось обновить список серверов");
        }
    }

    /**
     * Only a non-empty checkout URL counts as success; the order id may still be empty.
     */
    static PaymentResult createPayment(String token, String planId) throws ApiException {
        try {
            JSONObject body = new JSONObject();
            body.put("plan_id", planId);
            JSONObject response = request("POST", "/v1/payments", token, body);
            PaymentResult result = new PaymentResult();
            result.orderId = response.optString("order_id", "");
            result.checkoutUrl = response.optString("checkout_url", "");
            if (result.checkoutUrl.isEmpty()) {
                throw new ApiException("Не удалось открыть оплату");
            }
            return result;
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException("Не удалось создать платёж");
        }
    }

    /**
     * Passes the idempotency key and expected price through unchanged for the server to check, and
     * returns the refreshed user from the reply.
     */
    static UserProfile payWithBonus(
            String token,
            String planId,
            String idempotencyKey,
            int expectedPriceRUB
    ) throws ApiException {
        try {
            JSONObject body = new JSONObject();
            body.put("plan_id", planId);
            body.put("idempotency_key", idempotencyKey);
            body.put("expected_price_rub", expectedPriceRUB);
            JSONObject response = request("POST", "/v1/payments/bonus", token, body);
            return parseUser(response.getJSONObject("user"));
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException("Не удалось списать бонусы");
        }
    }

    /**
     * Posts an empty JSON object rather than no body, so a two-byte payload is written; the reply
     * must contain the updated user.
     */
    static UserProfile startTrial(String token) throws ApiException {
        try {
            JSONObject response = request("POST", "/v1/trial", token, new JSONObject());
            return parseUser(response.getJSONObject("user"));
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException("Не удалось включить пробный период");
        }
    }

    /**
     * Two modes chosen by the body's order_id. When it is empty, a mixed payment is created by
     * posting the whole body. Otherwise the existing order is fetched with GET, and the body is
     * not sent.
     */
    static PaymentResult mixedPayment(
            String token,
            JSONObject body
    ) throws ApiException {
        try {
            String existingOrderId = body.optString("order_id", "");
            JSONObject root;
            UserProfile user = null;
            // On creation the reply nests the order under payment and the user at the top level,
            // so user is read before root is replaced.
            if (existingOrderId.isEmpty()) {
                root = request("POST", "/v1/payments/mixed", token, body);
                user = parseUser(root.getJSONObject("user"));
                root = root.getJSONObject("payment");
            } else {
                // The order id is URL-encoded before joining the path, so an id containing a space
                // is sent with a plus sign in its place.
                String endpoint = "/v1/payments/" + URLEncoder.encode(
                        existingOrderId,
                        "UTF-8"
                );
                // This reply carries no user, so result.user stays null on this path.
                root = request("GET", endpoint, token, null);
            }
            PaymentResult result = new PaymentResult();
            result.orderId = root.optString("order_id", "");
            result.checkoutUrl = root.optString("checkout_url", "");
            result.status = root.optString("status", "");
            result.user = user;
            // An empty order id fails both paths, even when a checkout URL was returned.
            if (result.orderId.isEmpty()) {
                throw new ApiException(
                        "Не удалось получить номер заказа. Повторите проверку доплаты."
                );
            }
            return result;
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException(
                    "Не удалось проверить доплату. Не оплачивайте повторно."
            );
        }
    }

    /**
     * Posts an empty body, since accountLinkRequest omits the token field when it is empty.
     */
    static JSONObject startTelegramLink(String sessionToken) throws ApiException {
        return accountLinkRequest(sessionToken, "/v1/account/telegram/link", "");
    }

    /**
     * Sends linkToken in the body and the session token as bearer, returning the raw status reply.
     */
    static JSONObject telegramLinkStatus(String sessionToken, String linkToken)
            throws ApiException {
        return accountLinkRequest(sessionToken, "/v1/account/telegram/link/status", linkToken);
    }

    static UserProfile completeTelegramLink(String sessionToken, String linkToken)
            throws ApiException {
        JSONObject response = accountLinkRequest(
                sessionToken,
                "/v1/account/telegram/link/complete",
                linkToken
        );
        // optJSONObject yields null when user is missing or not an object, so that case is checked
        // here instead of throwing.
        JSONObject user = response.optJSONObject("user");
        if (user == null) {
            throw new ApiException(
                    "Не удалось загрузить общий аккаунт. Повторите проверку привязки."
            );
        }
        return parseUser(user);
    }

    /**
     * Shared by the three Telegram calls. linkToken must not be null: isEmpty on null throws, and
     * that surfaces as the generic link message.
     */
    private static JSONObject accountLinkRequest(
            String sessionToken,
            String endpoint,
            String linkToken
    ) throws ApiException {
        try {
            JSONObject body = new JSONObject();
            if (!linkToken.isEmpty()) {
                body.put("token", linkToken);
            }
            return request("POST", endpoint, sessionToken, body);
        } catch (ApiException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ApiException(
                    "Не удалось проверить привязку. Попробуйте ещё раз."
            );
        }
    }

    /**
     * Every failure, including server errors, is swallowed, so callers get no signal of whether
     * the server ended the session.
     */
    static void logout(String token) {
        try {
            request("POST", "/v1/auth/logout", token, new JSONObject());
        } catch (Exception ignored) {
        }
    }

    /**
     * The user is parsed before the token is checked, so a missing user object throws
     * JSONException, which callers turn into their fallback text before the missing-session
     * message can appear.
     */
    private static AuthResult parseAuthResult(JSONObject response) throws Exception {
        AuthResult result = new AuthResult();
        result.token = response.optString("token", "");
        JSONObject user = response.getJSONObject("user");
        UserProfile profile = parseUser(user);
        result.userId = profile.id;
        result.email = profile.email;
        result.subscriptionActive = profile.subscriptionActive;
        result.subscriptionUntil = profile.subscriptionUntil;
        result.currentPlanId = profile.currentPlanId;
        result.currentPlanName = profile.currentPlanName;
        result.vpnAccessActive = profile.vpnAccessActive;
        result.trafficLimitBytes = profile.trafficLimitBytes;
        result.trafficUsedBytes = profile.trafficUsedBytes;
        result.trafficRemainingBytes = profile.trafficRemainingBytes;
        result.trafficExceeded = profile.trafficExceeded;
        result.trialUsed = profile.trialUsed;
        result.bonusBalanceRUB = profile.bonusBalanceRUB;
        result.bonusReservedRUB = profile.bonusReservedRUB;
        result.referralLink = profile.referralLink;
        result.telegramId = profile.telegramId;
        result.telegramUsername = profile.telegramUsername;
        if (result.token.isEmpty()) {
            throw new ApiException("Сервер не вернул сессию");
        }
        return result;
    }

    /**
     * The display email falls back to display_name, then device_name, then a fixed label, so it is
     * never empty. vpn_access_active defaults to subscription_active, so a reply without it grants
     * access exactly when a subscription is active.
     */
    private static UserProfile parseUser(JSONObject user) {
        UserProfile profile = new UserProfile();
        profile.id = user.optString("id", "");
        profile.email = user.optString("email", "");
        if (profile.email.isEmpty()) {
            profile.email = user.optString("display_name", "");
        }
        if (profile.email.isEmpty()) {
            profile.email = user.optString("device_name", "");
        }
        if (profile.email.isEmpty()) {
            profile.email = "Этот телефон";
        }
        profile.subscriptionActive = user.optBoolean("subscription_active", false);
        profile.subscriptionUntil = user.optString("subscription_until", "");
        profile.currentPlanId = user.optString("current_plan_id", "");
        profile.currentPlanName = user.optString("current_plan_name", "");
        profile.trialUsed = user.optBoolean("trial_used", false);
        profile.vpnAccessActive = user.optBoolean(
                "vpn_access_active",
                profile.subscriptionActive
        );
        profile.trafficLimitBytes = user.optLong("traffic_limit_bytes", 0L);
        profile.trafficUsedBytes = user.optLong("traffic_used_bytes", 0L);
        profile.trafficRemainingBytes = user.optLong("traffic_remaining_bytes", 0L);
        profile.trafficExceeded = user.optBoolean("traffic_exceeded", false);
        profile.bonusBalanceRUB = user.optInt("bonus_balance_rub", 0);
        profile.bonusReservedRUB = user.optInt("bonus_reserved_rub", 0);
        profile.referralLink = user.optString("referral_link", "");
        profile.telegramId = user.optLong("telegram_id", 0L);
        profile.telegramUsername = user.optString("telegram_username", "");
        return profile;
    }

    /**
     * The base URL is looked up on each call, so setting the system property takes effect on the
     * next request; connect and read timeouts are 12 s and 15 s.
     */
    private static JSONObject request(String method, String path, String token, JSONObject body) throws Exception {
        URL url = new URL(System.getProperty(BASE_URL_PROPERTY, BASE_URL) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // A null or empty token means an unauthenticated request.
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }

        // Only a non-null body enables output. Fixed-length streaming needs the exact UTF-8 byte
        // count, which is longer than the char count for Cyrillic text.
        if (body != null) {
            connection.setDoOutput(true);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
        }

        int code = connection.getResponseCode();
        // Non-2xx replies are read from the error stream, which can be null; read then returns an
        // empty string.
        InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
        String text = read(stream);
        if (code < 200 || code >= 300) {
            // error.code travels in ApiException.code; a body that is empty, unparsable or lacks
            // an error object leaves it empty.
            String errorCode = "";
            try {
                JSONObject envelope = new JSONObject(text);
                JSONObject errorObject = envelope.optJSONObject("error");
                if (errorObject != null) {
                    errorCode = errorObject.optString("code", "");
                }
            } catch (Exception ignored) {
                // The fallback message below must never be bypassed.
            }
            throw new ApiException(errorMessage(text, code), errorCode);
        }
        // A blank 2xx body becomes an empty object, so callers using opt getters see defaults
        // instead of a parse error.
        return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static String read(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // readLine strips line terminators and the lines are joined directly; for valid JSON this
        // only removes whitespace between tokens.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Prefers error.message, then a top-level message, then a status-based text: 401 gets the
     * session-expired text, and every other status gets the generic unavailable text. An empty
     * body fails to parse and goes straight to the status fallback.
     */
    private static String errorMessage(String text, int code) {
        try {
            JSONObject json = new JSONObject(text);
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                String message = error.optString("message", "");
                if (!message.isEmpty()) {
                    return message;
                }
            }
            String legacyMessage = json.optString("message", "");
            if (!legacyMessage.isEmpty()) {
                return legacyMessage;
            }
        } catch (Exception ignored) {
            // Fallback below.
        }
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return "Сессия истекла, войдите снова";
        }
        return "Сервер временно недоступен";
    }
}
