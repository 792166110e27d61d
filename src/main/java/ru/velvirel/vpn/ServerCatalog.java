/*
 * Holds the list of VPN servers in a volatile static field that starts as a built-in fallback list
 * and can be replaced by JSON kept in private preferences. syncFromStore reloads that JSON, and
 * save persists a new list. Both are synchronized and sanitize every profile first, and they
 * either fall back or refuse so the published list is never empty. Readers such as all, byId and
 * bestConfigured read the field without locking. The automatic-choice profile is kept apart:
 * sanitize drops it, and only allWithAuto and byId return it.
 */
package ru.velvirel.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServerCatalog {
    private static final String PREFS = "server_catalog";
    private static final String KEY_SERVERS_JSON = "servers_json";

    // Запасные ссылки 3X-UI подписок; "PASTE_" означает, что ссылка ещё не задана.
    private static final String NL_LINK = "https://203.0.113.10:2096/YOUR_SUBSCRIPTION_PATH/Iphone";
    private static final String FI_LINK = "https://203.0.113.20:2096/sub/YOUR_SUBSCRIPTION_ID";
    private static final String DE_LINK = "PASTE_SUBSCRIPTION_AFTER_PAYMENT";

    private static final ServerProfile AUTO = new ServerProfile(
            "auto", "⚡", "Авто-выбор", "", 0, "Автоматически", "Лучший доступный сервер", "", false);

    private static final List<ServerProfile> FALLBACK_SERVERS = Collections.unmodifiableList(Arrays.asList(
            new ServerProfile("nl", "🇳🇱", "Нидерланды", "", 23, "203.0.113.10", "3X-UI подписка", NL_LINK, true),
            new ServerProfile("fi", "🇫🇮", "Финляндия", "", 42, "203.0.113.20", "3X-UI подписка", FI_LINK, false),
            new ServerProfile("de", "🇩🇪", "Германия", "", 31, "203.0.113.30", "3X-UI подписка", DE_LINK, false),
            new ServerProfile("cz", "🇨🇿", "Чехия", "Прага", 0, "203.0.113.40", "3X-UI подписка", "PASTE_SUBSCRIPTION_AFTER_PAYMENT", false)
    ));

    /**
     * Always points at an unmodifiable list; volatile makes a list published by save or
     * syncFromStore visible to readers on other threads.
     */
    private static volatile List<ServerProfile> servers = FALLBACK_SERVERS;

    private ServerCatalog() {
    }

    static ServerProfile auto() {
        return AUTO;
    }

    static synchronized void syncFromStore(Context context) {
        if (context == null) return;
        String raw = preferences(context).getString(KEY_SERVERS_JSON, "");
        // No stored JSON means the built-in servers are used.
        if (raw == null || raw.trim().isEmpty()) {
            servers = FALLBACK_SERVERS;
            return;
        }
        try {
            List<ServerProfile> parsed = sanitize(parseServers(raw));
            // A parse error, or a stored list in which sanitize dropped every entry, also restores
            // the fallback servers.
            servers = parsed.isEmpty() ? FALLBACK_SERVERS : parsed;
        } catch (Exception ignored) {
            servers = FALLBACK_SERVERS;
        }
    }

    static synchronized boolean save(Context context, List<ServerProfile> profiles) {
        if (context == null) return false;
        List<ServerProfile> sanitized = sanitize(profiles);
        // Refuses a list with no usable servers, leaving both the stored and the in-memory lists
        // unchanged.
        if (sanitized.isEmpty()) return false;

        // The keys match the ones parseServers reads, so a saved list comes back the same way
        // through syncFromStore.
        JSONArray array = new JSONArray();
        for (ServerProfile profile : sanitized) {
            JSONObject item = new JSONObject();
            try {
                item.put("id", safe(profile.id));
                item.put("flag", safe(profile.flag));
                item.put("country", safe(profile.country));
                item.put("city", safe(profile.city));
                item.put("ping_ms", profile.pingMs);
                item.put("ip_address", safe(profile.ipAddress));
                item.put("protocol", safe(profile.protocol));
                item.put("profile_link", safe(profile.profileLink));
                item.put("favorite_by_default", profile.favoriteByDefault);
                array.put(item);
            } catch (Exception ignored) {
            }
        }
        if (array.length() == 0) return false;

        preferences(context).edit().putString(KEY_SERVERS_JSON, array.toString()).apply();
        // The sanitized copy is published at once rather than waiting for the next syncFromStore.
        servers = sanitized;
        return true;
    }

    static List<ServerProfile> all() {
        return servers;
    }

    static List<ServerProfile> allWithAuto() {
        List<ServerProfile> list = new ArrayList<>();
        list.add(AUTO);
        list.addAll(servers);
        return list;
    }

    static ServerProfile byId(String id) {
        // Null or unknown ids resolve to the automatic profile, so callers never get null here.
        if (AUTO.id.equals(id)) return AUTO;
        for (ServerProfile profile : servers) {
            if (profile.id.equals(id)) return profile;
        }
        return AUTO;
    }

    static ServerProfile bestConfigured() {
        ServerProfile best = null;
        for (ServerProfile profile : servers) {
            if (!profile.isConfigured()) continue;
            // Strict less-than keeps the earlier server when pings are equal; with configured
            // pings 23 and 42, the 23 ms server wins. The result is null when no server is
            // configured.
            if (best == null || profile.pingMs < best.pingMs) best = profile;
        }
        return best;
    }

    static ServerProfile bestDisplayServer() {
        ServerProfile configured = bestConfigured();
        // get(0) cannot fail because the published list is never empty.
        return configured == null ? servers.get(0) : configured;
    }

    private static List<ServerProfile> parseServers(String raw) throws Exception {
        String trimmed = raw.trim();
        JSONArray array;
        // Accepts either a bare JSON array or an object holding the array under "servers"; missing
        // fields get defaults, while a non-object element throws and makes syncFromStore fall
        // back.
        if (trimmed.startsWith("{")) {
            array = new JSONObject(trimmed).getJSONArray("servers");
        } else {
            array = new JSONArray(trimmed);
        }

        List<ServerProfile> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            result.add(new ServerProfile(
                    item.optString("id", ""),
                    item.optString("flag", "🌐"),
                    item.optString("country", ""),
                    item.optString("city", ""),
                    item.optInt("ping_ms", 0),
                    item.optString("ip_address", ""),
                    item.optString("protocol", "3X-UI подписка"),
                    item.optString("profile_link", ""),
                    item.optBoolean("favorite_by_default", false)
            ));
        }
        return result;
    }

    private static List<ServerProfile> sanitize(List<ServerProfile> profiles) {
        if (profiles == null || profiles.isEmpty()) return Collections.emptyList();
        List<ServerProfile> result = new ArrayList<>();
        for (ServerProfile profile : profiles) {
            if (profile == null || profile.isAuto()) continue;
            String id = safe(profile.id).trim();
            // The ids us, uk and gb are dropped in any letter case.
            if (id.equalsIgnoreCase("us") || id.equalsIgnoreCase("uk") || id.equalsIgnoreCase("gb")) continue;
            String country = safe(profile.country).trim();
            String link = safe(profile.profileLink).trim();
            // Entries lacking an id, a country or a link are skipped.
            if (id.isEmpty() || country.isEmpty() || link.isEmpty()) continue;
            // Rebuilds each kept profile with trimmed fields, replaces a blank flag or protocol
            // with a default, and clamps a negative ping, so -5 becomes 0.
            result.add(new ServerProfile(
                    id,
                    safe(profile.flag).trim().isEmpty() ? "🌐" : safe(profile.flag).trim(),
                    country,
                    safe(profile.city).trim(),
                    Math.max(profile.pingMs, 0),
                    safe(profile.ipAddress).trim(),
                    safe(profile.protocol).trim().isEmpty() ? "3X-UI подписка" : safe(profile.protocol).trim(),
                    link,
                    profile.favoriteByDefault));
        }
        // An empty result comes back as the shared empty list, which callers check with isEmpty.
        return result.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(result);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
