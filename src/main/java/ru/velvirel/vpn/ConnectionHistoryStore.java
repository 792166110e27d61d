/*
 * Keeps a capped, newest-first log of connection attempts in private shared preferences. add
 * prepends one pipe-separated line and rewrites the whole newline-joined list, while entries
 * splits the list back into Entry values.
 */
package ru.velvirel.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

final class ConnectionHistoryStore {
    private static final String PREFS = "connection_history";
    private static final String KEY_ITEMS = "items";
    /**
     * Lines past this count, which are always the oldest, are dropped on each add.
     */
    private static final int MAX_ITEMS = 100;

    private ConnectionHistoryStore() {
    }

    static final class Entry {
        final long timeMillis;
        final String serverName;
        final String status;
        final boolean success;

        Entry(long timeMillis, String serverName, String status, boolean success) {
            this.timeMillis = timeMillis;
            this.serverName = serverName;
            this.status = status;
            this.success = success;
        }
    }

    static void add(Context context, ServerProfile profile, String status, boolean success) {
        // A null profile is logged as VPN. clean strips pipes and newlines from the fields, so a
        // stored line like 1234|Title|OK|1 always splits into exactly four parts.
        String server = profile == null ? "VPN" : profile.title();
        String entry = System.currentTimeMillis() + "|"
                + clean(server) + "|"
                + clean(status) + "|"
                + (success ? "1" : "0");
        List<String> items = raw(context);
        items.add(0, entry);
        while (items.size() > MAX_ITEMS) {
            items.remove(items.size() - 1);
        }
        // commit writes synchronously, so an entries call made right after sees the new line.
        preferences(context).edit().putString(KEY_ITEMS, join(items)).commit();
    }

    static List<Entry> entries(Context context) {
        List<Entry> result = new ArrayList<>();
        for (String item : raw(context)) {
            // Limit 4 keeps any remainder in the last part. Lines with fewer parts or a
            // non-numeric time are skipped rather than failing the whole list.
            String[] parts = item.split("\\|", 4);
            if (parts.length != 4) {
                continue;
            }
            try {
                result.add(new Entry(
                        Long.parseLong(parts[0]),
                        parts[1],
                        parts[2],
                        "1".equals(parts[3])
                ));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    /**
     * Blank or missing storage yields an empty mutable list that add can prepend to.
     */
    private static List<String> raw(Context context) {
        String saved = preferences(context).getString(KEY_ITEMS, "");
        List<String> result = new ArrayList<>();
        if (saved == null || saved.trim().isEmpty()) {
            return result;
        }
        for (String line : saved.split("\\n")) {
            if (!line.trim().isEmpty()) {
                result.add(line.trim());
            }
        }
        return result;
    }

    private static String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * Null becomes empty, and pipes and newlines become spaces because they are the field and line
     * separators.
     */
    private static String clean(String value) {
        return value == null ? "" : value.replace("|", " ").replace("\n", " ").trim();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
