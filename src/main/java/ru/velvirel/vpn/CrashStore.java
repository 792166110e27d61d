/*
 * Keeps a small crash log in private shared preferences. install chains a default
 * uncaught-exception handler that records the thread name and a one-line summary from describe.
 * save, also callable directly, writes each message both as the last error and as the newest row
 * of a history capped at 40. History is one string of newline-separated rows, each a millisecond
 * timestamp, a pipe and the message; clean strips both separators from messages so entries can
 * split rows apart again. consume returns the last error once and then deletes it.
 */
package ru.velvirel.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

final class CrashStore {
    private static final String PREFS = "crash_store";
    private static final String KEY_LAST_ERROR = "last_error";
    private static final String KEY_HISTORY = "history";
    private static final int MAX_ITEMS = 40;

    /**
     * Guards install so a second call does not wrap the handler again, which would make every
     * crash be recorded twice through the chained handlers.
     */
    private static boolean installed;

    private CrashStore() {
    }

    static void install(Context context) {
        if (installed) return;
        installed = true;
        // The application context is captured so the process-wide handler does not keep the
        // passed-in activity or service alive.
        Context appContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            save(appContext, "Сбой в " + thread.getName() + ": " + describe(error));
            // After recording, the previously installed handler still runs, so the platform's
            // normal crash handling is kept.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }

    static void save(Context context, Throwable error) {
        save(context, describe(error));
    }

    static void save(Context context, String message) {
        // Null or blank messages are ignored and leave both the last error and the history
        // unchanged.
        if (message == null || message.trim().isEmpty()) return;
        String clean = clean(message);

        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<String> items = raw(prefs.getString(KEY_HISTORY, ""));
        // New rows go to the front, so history is newest first; with 40 rows stored, adding one
        // makes 41 and the loop drops the oldest from the end.
        items.add(0, System.currentTimeMillis() + "|" + clean);
        while (items.size() > MAX_ITEMS) {
            items.remove(items.size() - 1);
        }
        // Written at once: the crash handler's process may die right after this returns.
        prefs.edit()
                .putString(KEY_LAST_ERROR, clean)
                .putString(KEY_HISTORY, join(items))
                .commit();
    }

    static String consume(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(KEY_LAST_ERROR, "");
        // Removing the key means each recorded error comes back only once; later calls return an
        // empty string until save runs again.
        prefs.edit().remove(KEY_LAST_ERROR).apply();
        return value == null ? "" : value;
    }

    static List<Entry> entries(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<Entry> result = new ArrayList<>();
        for (String row : raw(prefs.getString(KEY_HISTORY, ""))) {
            // Limit 2 splits only at the first pipe, so the row "123|boom" gives timestamp 123 and
            // message "boom"; rows without a pipe or with a non-numeric timestamp are skipped.
            String[] parts = row.split("\\|", 2);
            if (parts.length != 2) continue;
            try {
                result.add(new Entry(Long.parseLong(parts[0]), parts[1]));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    static String describe(Throwable error) {
        if (error == null) return "неизвестная ошибка";
        StringBuilder out = new StringBuilder();
        out.append(error.getClass().getSimpleName());
        if (error.getMessage() != null && !error.getMessage().trim().isEmpty()) {
            out.append(": ").append(error.getMessage().trim());
        }
        StackTraceElement[] stack = error.getStackTrace();
        if (stack != null && stack.length > 0) {
            out.append(" @ ")
                    .append(stack[0].getClassName())
                    .append(".")
                    .append(stack[0].getMethodName())
                    .append(":")
                    .append(stack[0].getLineNumber());
        }
        return out.toString();
    }

    private static List<String> raw(String value) {
        List<String> result = new ArrayList<>();
        if (value == null || value.trim().isEmpty()) return result;
        // Blank lines are dropped and each row is trimmed, so stray or trailing newlines in the
        // stored string never yield empty rows.
        for (String line : value.split("\\n")) {
            if (!line.trim().isEmpty()) {
                result.add(line.trim());
            }
        }
        return result;
    }

    private static String join(List<String> items) {
        StringBuilder out = new StringBuilder();
        for (String item : items) {
            if (out.length() > 0) out.append('\n');
            out.append(item);
        }
        return out.toString();
    }

    private static String clean(String value) {
        // Newlines and pipes become spaces because they are the row and field separators of the
        // stored history.
        return value == null ? "" : value.replace("\n", " ").replace("|", " ").trim();
    }

    /**
     * Immutable timestamp and message pair rebuilt from one history row by entries.
     */
    static final class Entry {
        final long timeMillis;
        final String message;

        Entry(long timeMillis, String message) {
            this.timeMillis = timeMillis;
            this.message = message;
        }
    }
}
