/*
 * Persists the signed-in account in its own SharedPreferences file. It holds the session token,
 * profile and subscription fields copied from BackendApi results, traffic counters, bonus data,
 * pending payment and link state, and the device identity. saveSession or saveUser write a full
 * snapshot at sign-in, updateUser refreshes the profile without touching the token, and clear
 * signs the user out. Device identifiers are SHA-256 hex strings derived from ANDROID_ID or, when
 * that is unusable, from a random UUID stored here that survives clear.
 */
package ru.velvirel.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class AuthStore {
    private static final String PREFS = "auth_state";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EMAIL = "email";
    /**
     * Random UUID that serves as the device seed when ANDROID_ID cannot be used.
     */
    private static final String KEY_FALLBACK_DEVICE_ID = "fallback_device_id";
    private static final String KEY_SUBSCRIPTION_ACTIVE = "subscription_active";
    private static final String KEY_SUBSCRIPTION_UNTIL = "subscription_until";
    private static final String KEY_CURRENT_PLAN_ID = "current_plan_id";
    private static final String KEY_CURRENT_PLAN_NAME = "current_plan_name";
    private static final String KEY_VPN_ACCESS_ACTIVE = "vpn_access_active";
    private static final String KEY_TRAFFIC_LIMIT_BYTES = "traffic_limit_bytes";
    private static final String KEY_TRAFFIC_USED_BYTES = "traffic_used_bytes";
    private static final String KEY_TRAFFIC_REMAINING_BYTES = "traffic_remaining_bytes";
    private static final String KEY_TRAFFIC_EXCEEDED = "traffic_exceeded";
    private static final String KEY_TRIAL_USED = "trial_used";
    private static final String KEY_BONUS_BALANCE_RUB = "bonus_balance_rub";
    private static final String KEY_REFERRAL_LINK = "referral_link";
    private static final String KEY_PAYMENTS_ENABLED = "payments_enabled";
    private static final String KEY_LAST_SYNC = "last_sync";

    private AuthStore() {
    }

    /**
     * Checks only that a token is stored; clear removes the token and so makes this false.
     */
    static boolean isSignedIn(Context context) {
        return !token(context).isEmpty();
    }

    static String token(Context context) {
        return preferences(context).getString(KEY_TOKEN, "");
    }

    static String email(Context context) {
        return preferences(context).getString(KEY_EMAIL, "");
    }

    /**
     * Hashes the package name plus the seed into a 64-character lowercase hex id that stays the
     * same as long as the seed does. For example, package "a.b" with seed "x" hashes the string
     * "a.b:x".
     */
    static String deviceId(Context context) {
        String base = deviceSeed(context);
        String primary = context.getPackageName() + ":" + base;
        return sha256(primary);
    }

    /**
     * Derives two more hashes of the same seed using fixed prefixes. The LinkedHashSet keeps their
     * order and collapses duplicates, and removing the primary id ensures the list never contains
     * deviceId. The result holds at most two entries.
     */
    static List<String> deviceAliases(Context context) {
        String base = deviceSeed(context);
        String primary = deviceId(context);
        LinkedHashSet<String> result = new LinkedHashSet<>();
        result.add(sha256("com.local.threexuivpn:" + base));
        result.add(sha256("velvirel-device-v1:" + base));
        result.remove(primary);
        return new ArrayList<>(result);
    }

    /**
     * Reads ANDROID_ID on every call. Only when that value is unusable does it fall back to a
     * UUID, which is generated once and stored so later calls return the same fallback.
     */
    private static String deviceSeed(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Missing or the well-known shared ANDROID_ID: use a stored random ID instead.
        if (androidId == null || androidId.trim().isEmpty() || "9774d56d682e549c".equals(androidId)) {
            SharedPreferences preferences = preferences(context);
            androidId = preferences.getString(KEY_FALLBACK_DEVICE_ID, "");
            if (androidId.isEmpty()) {
                androidId = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_FALLBACK_DEVICE_ID, androidId).apply();
            }
        }
        return androidId;
    }

    /**
     * Joins the trimmed manufacturer and model with a space, then trims again. "Acme" with an
     * empty model gives "Acme", and two empty values give "Android".
     */
    static String deviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String result = (manufacturer + " " + model).trim();
        return result.isEmpty() ? "Android" : result;
    }

    static boolean subscriptionActive(Context context) {
        return preferences(context).getBoolean(KEY_SUBSCRIPTION_ACTIVE, false);
    }

    static String subscriptionUntil(Context context) {
        return preferences(context).getString(KEY_SUBSCRIPTION_UNTIL, "");
    }

    static String currentPlanId(Context context) {
        return preferences(context).getString(KEY_CURRENT_PLAN_ID, "");
    }

    static String currentPlanName(Context context) {
        return preferences(context).getString(KEY_CURRENT_PLAN_NAME, "");
    }

    /**
     * If this key was never written, access follows the stored subscription flag instead of a
     * fixed default.
     */
    static boolean vpnAccessActive(Context context) {
        return preferences(context).getBoolean(KEY_VPN_ACCESS_ACTIVE, subscriptionActive(context));
    }

    /**
     * Traffic counters are copied from the last server snapshot and default to 0. Remaining is
     * stored as received, not computed from limit minus used.
     */
    static long trafficLimitBytes(Context context) {
        return preferences(context).getLong(KEY_TRAFFIC_LIMIT_BYTES, 0L);
    }

    static long trafficUsedBytes(Context context) {
        return preferences(context).getLong(KEY_TRAFFIC_USED_BYTES, 0L);
    }

    static long trafficRemainingBytes(Context context) {
        return preferences(context).getLong(KEY_TRAFFIC_REMAINING_BYTES, 0L);
    }

    static boolean trafficExceeded(Context context) {
        return preferences(context).getBoolean(KEY_TRAFFIC_EXCEEDED, false);
    }

    static boolean trialUsed(Context context) {
        return preferences(context).getBoolean(KEY_TRIAL_USED, false);
    }

    static int bonusBalanceRUB(Context context) {
        return preferences(context).getInt(KEY_BONUS_BALANCE_RUB, 0);
    }

    private static final String KEY_BONUS_RESERVED_RUB = "bonus_reserved_rub";
    private static final String KEY_PENDING_MIXED_PAYMENT = "pending_mixed_payment";

    static int bonusReservedRUB(Context context) {
        return preferences(context).getInt(KEY_BONUS_RESERVED_RUB, 0);
    }

    /**
     * Returns null both when nothing is pending and when the stored text is not valid JSON, so
     * callers cannot tell the two cases apart.
     */
    static JSONObject pendingMixedPayment(Context context) {
        String raw = preferences(context).getString(KEY_PENDING_MIXED_PAYMENT, "");
        if (raw.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses commit, which writes synchronously and reports success, unlike the apply calls
     * elsewhere. A failed write throws ApiException, so the caller does not carry on as if the
     * order were saved. Passing null stores an empty string, which the getter reads as nothing
     * pending.
     */
    static void pendingMixedPayment(Context context, JSONObject payment) throws BackendApi.ApiException {
        boolean saved = preferences(context).edit()
                .putString(KEY_PENDING_MIXED_PAYMENT, payment == null ? "" : payment.toString())
                .commit();
        if (!saved) {
            throw new BackendApi.ApiException("Не удалось сохранить заказ на устройстве. Проверьте свободное место.");
        }
    }

    static String referralLink(Context context) {
        return preferences(context).getString(KEY_REFERRAL_LINK, "");
    }

    private static final String KEY_TELEGRAM_ID = "telegram_id";
    private static final String KEY_TG_USERNAME = "telegram_username";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_PENDING_TG_LINK = "pending_telegram_link";
    private static final String KEY_LINK_SESSION = "link_session";

    /**
     * 0 until a profile sync has stored an id.
     */
    static long telegramId(Context context) {
        return preferences(context).getLong(KEY_TELEGRAM_ID, 0L);
    }

    static String telegramUsername(Context context) {
        return preferences(context).getString(KEY_TG_USERNAME, "");
    }

    // The pending link is only valid for the session (token) it was stored under.
    static String pendingTelegramLink(Context context) {
        // Compares a hash of the current token with the hash saved beside the link. After sign-out
        // or a sign-in with a new token the hashes differ, so a stale link reads as empty.
        if (!sha256(token(context)).equals(preferences(context).getString(KEY_LINK_SESSION, ""))) {
            return "";
        }
        return preferences(context).getString(KEY_PENDING_TG_LINK, "");
    }

    /**
     * Saves the link with a hash of the token in force right now. Call it after the new session is
     * stored, or later reads will find the hashes differ and return empty.
     */
    static void pendingTelegramLink(Context context, String value) {
        preferences(context).edit()
                .putString(KEY_PENDING_TG_LINK, value)
                .putString(KEY_LINK_SESSION, sha256(token(context)))
                .apply();
    }

    /**
     * The key combines the device id and the request type. The first call creates and stores a
     * random UUID; later calls return that same value until clearBonusRequest removes it. Repeated
     * attempts at one request therefore share a value, and the next call after a clear gets a new
     * one.
     */
    static String bonusRequestKey(Context context, String type) {
        String key = "bonus_request_" + deviceId(context) + "_" + type;
        String value = preferences(context).getString(key, "");
        if (!value.isEmpty()) {
            return value;
        }
        value = UUID.randomUUID().toString();
        preferences(context).edit().putString(key, value).apply();
        return value;
    }

    static void clearBonusRequest(Context context, String type) {
        preferences(context).edit().remove("bonus_request_" + deviceId(context) + "_" + type).apply();
    }

    static boolean paymentsEnabled(Context context) {
        return preferences(context).getBoolean(KEY_PAYMENTS_ENABLED, false);
    }

    static long lastSync(Context context) {
        return preferences(context).getLong(KEY_LAST_SYNC, 0L);
    }

    /**
     * Drops a pending mixed payment only when a different, non-empty user id was stored before.
     * Signing in again to the same account, or signing in for the first time, keeps it. The
     * snapshot and the extra account fields are then written in two separate apply batches.
     */
    static void saveSession(Context context, BackendApi.AuthResult result) {
        String previousUserId = preferences(context).getString(KEY_USER_ID, "");
        if (!previousUserId.isEmpty() && !previousUserId.equals(result.userId)) {
            preferences(context).edit().remove(KEY_PENDING_MIXED_PAYMENT).apply();
        }
        saveUser(context,
                result.token,
                result.email,
                result.subscriptionActive,
                result.subscriptionUntil,
                result.currentPlanId,
                result.currentPlanName,
                result.vpnAccessActive,
                result.trafficLimitBytes,
                result.trafficUsedBytes,
                result.trafficRemainingBytes,
                result.trafficExceeded,
                result.trialUsed,
                result.bonusBalanceRUB,
                result.referralLink);
        preferences(context).edit()
                .putLong(KEY_TELEGRAM_ID, result.telegramId)
                .putString(KEY_USER_ID, result.userId)
                .putInt(KEY_BONUS_RESERVED_RUB, result.bonusReservedRUB)
                .putString(KEY_TG_USERNAME, result.telegramUsername == null ? "" : result.telegramUsername)
                .apply();
    }

    /**
     * Writes a full snapshot, token included. Null strings are stored as "" so the getters never
     * return null, and lastSync is stamped with the current time.
     */
    static void saveUser(Context context,
                         String token,
                         String email,
                         boolean subscriptionActive,
                         String subscriptionUntil,
                         String currentPlanId,
                         String currentPlanName,
                         boolean vpnAccessActive,
                         long trafficLimitBytes,
                         long trafficUsedBytes,
                         long trafficRemainingBytes,
                         boolean trafficExceeded,
                         boolean trialUsed,
                         int bonusBalanceRUB,
                         String referralLink) {
        preferences(context).edit()
                .putString(KEY_TOKEN, token == null ? "" : token)
                .putString(KEY_EMAIL, email == null ? "" : email)
                .putBoolean(KEY_SUBSCRIPTION_ACTIVE, subscriptionActive)
                .putString(KEY_SUBSCRIPTION_UNTIL, subscriptionUntil == null ? "" : subscriptionUntil)
                .putString(KEY_CURRENT_PLAN_ID, currentPlanId == null ? "" : currentPlanId)
                .putString(KEY_CURRENT_PLAN_NAME, currentPlanName == null ? "" : currentPlanName)
                .putBoolean(KEY_VPN_ACCESS_ACTIVE, vpnAccessActive)
                .putLong(KEY_TRAFFIC_LIMIT_BYTES, trafficLimitBytes)
                .putLong(KEY_TRAFFIC_USED_BYTES, trafficUsedBytes)
                .putLong(KEY_TRAFFIC_REMAINING_BYTES, trafficRemainingBytes)
                .putBoolean(KEY_TRAFFIC_EXCEEDED, trafficExceeded)
                .putBoolean(KEY_TRIAL_USED, trialUsed)
                .putInt(KEY_BONUS_BALANCE_RUB, bonusBalanceRUB)
                .putString(KEY_REFERRAL_LINK, referralLink == null ? "" : referralLink)
                .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
                .apply();
    }

    /**
     * Refreshes every field that saveSession and saveUser write except the token, so the current
     * session stays valid; it also stamps lastSync.
     */
    static void updateUser(Context context, BackendApi.UserProfile user) {
        preferences(context).edit()
                .putLong(KEY_TELEGRAM_ID, user.telegramId)
                .putString(KEY_USER_ID, user.id)
                .putInt(KEY_BONUS_RESERVED_RUB, user.bonusReservedRUB)
                .putString(KEY_TG_USERNAME, user.telegramUsername == null ? "" : user.telegramUsername)
                .putString(KEY_EMAIL, user.email == null ? "" : user.email)
                .putBoolean(KEY_SUBSCRIPTION_ACTIVE, user.subscriptionActive)
                .putString(KEY_SUBSCRIPTION_UNTIL, user.subscriptionUntil == null ? "" : user.subscriptionUntil)
                .putString(KEY_CURRENT_PLAN_ID, user.currentPlanId == null ? "" : user.currentPlanId)
                .putString(KEY_CURRENT_PLAN_NAME, user.currentPlanName == null ? "" : user.currentPlanName)
                .putBoolean(KEY_VPN_ACCESS_ACTIVE, user.vpnAccessActive)
                .putLong(KEY_TRAFFIC_LIMIT_BYTES, user.trafficLimitBytes)
                .putLong(KEY_TRAFFIC_USED_BYTES, user.trafficUsedBytes)
                .putLong(KEY_TRAFFIC_REMAINING_BYTES, user.trafficRemainingBytes)
                .putBoolean(KEY_TRAFFIC_EXCEEDED, user.trafficExceeded)
                .putBoolean(KEY_TRIAL_USED, user.trialUsed)
                .putInt(KEY_BONUS_BALANCE_RUB, user.bonusBalanceRUB)
                .putString(KEY_REFERRAL_LINK, user.referralLink == null ? "" : user.referralLink)
                .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
                .apply();
    }

    /**
     * Takes only paymentsEnabled from the config; paymentsEnabled() reads false until a config has
     * been saved.
     */
    static void updateConfig(Context context, BackendApi.AppConfig config) {
        preferences(context).edit()
                .putBoolean(KEY_PAYMENTS_ENABLED, config.paymentsEnabled)
                .apply();
    }

    /**
     * Reads the fallback id before clearing so it can be written back in the same edit. An Editor
     * applies clear before its puts, so the kept id survives and deviceId stays stable across
     * sign-out.
     */
    static void clear(Context context) {
        SharedPreferences preferences = preferences(context);
        String keepDeviceId = preferences.getString(KEY_FALLBACK_DEVICE_ID, "");
        SharedPreferences.Editor editor = preferences.edit().clear();
        if (!keepDeviceId.isEmpty()) {
            editor.putString(KEY_FALLBACK_DEVICE_ID, keepDeviceId);
        }
        editor.apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Encodes the digest as two lowercase hex digits per byte, 64 characters in all. If the digest
     * fails, it falls back to a name-based UUID with the dashes removed, which is 32 characters.
     */
    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) {
                result.append(String.format(Locale.US, "%02x", item));
            }
            return result.toString();
        } catch (Exception ignored) {
            return UUID.nameUUIDFromBytes(value.getBytes()).toString().replace("-", "");
        }
    }
}
