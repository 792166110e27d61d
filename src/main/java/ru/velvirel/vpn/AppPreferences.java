/*
 * Static helpers over one private SharedPreferences file that holds UI and connection state: the
 * chosen and connected server, when the connection started, favorites, feature toggles, reminder
 * days, theme, language and ping results for each server. Each getter supplies its own default
 * when its key is missing. Each setter writes its keys with apply(), so the change is visible in
 * memory at once and reaches disk asynchronously. markConnected and markDisconnected together
 * track the connection start time, where 0 means no connection is recorded.
 */
package ru.velvirel.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

final class AppPreferences {
    private static final String PREFS = "app_state";
    private static final String KEY_SELECTED_SERVER = "selected_server";
    private static final String KEY_CONNECTED_SERVER = "connected_server";
    private static final String KEY_CONNECTION_STARTED = "connection_started";
    private static final String KEY_FAVORITES = "favorites";
    private static final String KEY_AUTO_CONNECT = "auto_connect_v2";
    private static final String KEY_START_ON_BOOT = "start_on_boot";
    private static final String KEY_NOTIFY_SUBSCRIPTION_END = "notify_subscription_end";
    private static final String KEY_REMIND_DAYS = "remind_days";
    private static final String KEY_DARK_THEME = "dark_theme";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_KILL_SWITCH = "kill_switch";
    private static final String KEY_SPLIT_TUNNELING = "split_tunneling";
    /**
     * Prefix for ping keys, one per server; a server with id "de1" is stored under "ping_de1".
     */
    private static final String KEY_PING_PREFIX = "ping_";

    private AppPreferences() {
    }

    /**
     * Returns the chosen server id, or "auto" when none has ever been stored.
     */
    static String selectedServerId(Context context) {
        return preferences(context).getString(KEY_SELECTED_SERVER, "auto");
    }

    static void setSelectedServerId(Context context, String id) {
        preferences(context).edit().putString(KEY_SELECTED_SERVER, id).apply();
    }

    /**
     * Falls back to the selected server, and through it to "auto", until a connection has stored
     * its own server id.
     */
    static String connectedServerId(Context context) {
        return preferences(context).getString(KEY_CONNECTED_SERVER, selectedServerId(context));
    }

    static void setConnectedServerId(Context context, String id) {
        preferences(context).edit().putString(KEY_CONNECTED_SERVER, id).apply();
    }

    /**
     * Epoch milliseconds when the current connection began; 0 means none is recorded as active.
     */
    static long connectionStartedAt(Context context) {
        return preferences(context).getLong(KEY_CONNECTION_STARTED, 0L);
    }

    /**
     * Updates the server but keeps an existing start time, so switching servers mid-session does
     * not reset the timer. For example, if the start time is 1000, a later call leaves it at 1000.
     * After markDisconnected stores 0, the next call stamps the current time.
     */
    static void markConnected(Context context, String serverId) {
        SharedPreferences preferences = preferences(context);
        SharedPreferences.Editor editor = preferences.edit()
                .putString(KEY_CONNECTED_SERVER, serverId);
        if (preferences.getLong(KEY_CONNECTION_STARTED, 0L) == 0L) {
            editor.putLong(KEY_CONNECTION_STARTED, System.currentTimeMillis());
        }
        editor.apply();
    }

    /**
     * Overwrites both values unconditionally, for callers that already know the start time.
     */
    static void markConnected(Context context, String serverId, long startedAt) {
        preferences(context).edit()
                .putString(KEY_CONNECTED_SERVER, serverId)
                .putLong(KEY_CONNECTION_STARTED, startedAt)
                .apply();
    }

    /**
     * Clears only the start time; the connected server id stays, so connectedServerId still
     * reports the last server.
     */
    static void markDisconnected(Context context) {
        preferences(context).edit().putLong(KEY_CONNECTION_STARTED, 0L).apply();
    }

    static boolean isFavorite(Context context, ServerProfile server) {
        return favoriteIds(context).contains(server.id);
    }

    /**
     * Reads the current set, including catalog defaults on first use, and writes the whole set
     * back. The first toggle therefore also persists every default favorite, and later catalog
     * defaults no longer apply.
     */
    static void setFavorite(Context context, ServerProfile server, boolean enabled) {
        Set<String> ids = favoriteIds(context);
        if (enabled) {
            ids.add(server.id);
        } else {
            ids.remove(server.id);
        }
        preferences(context).edit().putStringSet(KEY_FAVORITES, ids).apply();
    }

    /**
     * Returns a new copy because the set from getStringSet must not be modified. While no set has
     * been saved, the result is built from servers flagged favoriteByDefault.
     */
    static Set<String> favoriteIds(Context context) {
        Set<String> saved = preferences(context).getStringSet(KEY_FAVORITES, null);
        if (saved != null) {
            return new HashSet<>(saved);
        }
        Set<String> defaults = new HashSet<>();
        for (ServerProfile server : ServerCatalog.all()) {
            if (server.favoriteByDefault) {
                defaults.add(server.id);
            }
        }
        return defaults;
    }

    static boolean autoConnect(Context context) {
        return preferences(context).getBoolean(KEY_AUTO_CONNECT, false);
    }

    static void setAutoConnect(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_AUTO_CONNECT, enabled).apply();
    }

    static boolean startOnBoot(Context context) {
        return preferences(context).getBoolean(KEY_START_ON_BOOT, false);
    }

    static void setStartOnBoot(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_START_ON_BOOT, enabled).apply();
    }

    static boolean notifySubscriptionEnd(Context context) {
        return preferences(context).getBoolean(KEY_NOTIFY_SUBSCRIPTION_END, true);
    }

    static void setNotifySubscriptionEnd(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_NOTIFY_SUBSCRIPTION_END, enabled).apply();
    }

    /**
     * Days of warning before the subscription ends, 7 when unset; the value is stored as given,
     * with no range check.
     */
    static int remindDays(Context context) {
        return preferences(context).getInt(KEY_REMIND_DAYS, 7);
    }

    static void setRemindDays(Context context, int days) {
        preferences(context).edit().putInt(KEY_REMIND_DAYS, days).apply();
    }

    static boolean darkTheme(Context context) {
        return preferences(context).getBoolean(KEY_DARK_THEME, false);
    }

    static void setDarkTheme(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_DARK_THEME, enabled).apply();
    }

    static String language(Context context) {
        return preferences(context).getString(KEY_LANGUAGE, "Русский");
    }

    static void setLanguage(Context context, String language) {
        preferences(context).edit().putString(KEY_LANGUAGE, language).apply();
    }

    /**
     * Defaults to on; notifySubscriptionEnd is the only other toggle here that does so.
     */
    static boolean killSwitch(Context context) {
        return preferences(context).getBoolean(KEY_KILL_SWITCH, true);
    }

    static void setKillSwitch(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_KILL_SWITCH, enabled).apply();
    }

    static boolean splitTunneling(Context context) {
        return preferences(context).getBoolean(KEY_SPLIT_TUNNELING, false);
    }

    static void setSplitTunneling(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(KEY_SPLIT_TUNNELING, enabled).apply();
    }

    /**
     * Returns -1 when no ping is stored for this server; the key is built from the id alone.
     */
    static int pingMs(Context context, ServerProfile server) {
        return preferences(context).getInt(KEY_PING_PREFIX + server.id, -1);
    }

    static void setPingMs(Context context, ServerProfile server, int milliseconds) {
        preferences(context).edit().putInt(KEY_PING_PREFIX + server.id, milliseconds).apply();
    }

    /**
     * Goes through the application context, so a caller's context of any kind reaches the same
     * private file.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
