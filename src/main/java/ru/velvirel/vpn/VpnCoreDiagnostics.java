/*
 * Keeps a diagnostics report for the VPN core in the app's files directory. Each distinct line is
 * kept in first-seen order, and the whole report is rewritten every time a new line arrives. Each
 * new instance starts with an empty set, so its first write replaces the previous report.
 * recordWarning reduces raw core warning text to short category tokens before recording them, so
 * repeated failures of one kind add only a single line. close stops further writes, and the static
 * read returns the stored text for display.
 */
package ru.velvirel.vpn;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class VpnCoreDiagnostics {
    private static final String FILE_NAME = "vpn-core-diagnostics.txt";
    private final File report;
    /**
     * Insertion-ordered set: duplicates are dropped, and report lines follow the order in which
     * each first appeared.
     */
    private final Set<String> lines = new LinkedHashSet<>();
    private boolean closed;

    VpnCoreDiagnostics(Context context, String selectedServer) {
        report = new File(context.getFilesDir(), FILE_NAME);
        record("server: " + selectedServer);
        record("tun_stack: gvisor");
    }

    synchronized void record(String line) {
        // A duplicate line or a closed instance returns before touching the disk, so repeated
        // warnings cause no file writes.
        if (closed || !lines.add(line)) return;
        // Writing to a sibling .new file and then renaming it over the report means a reader sees
        // either the old or the new full report, never a half-written one.
        File file = new File(report.getParentFile(), FILE_NAME + ".new");
        try {
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(TextUtils.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            }
            Os.rename(file.getAbsolutePath(), report.getAbsolutePath());
        } catch (IOException | ErrnoException error) {
            Log.w("VpnCoreDiagnostics", "Could not save report", error);
        }
    }

    synchronized void close() {
        closed = true;
    }

    /**
     * Checks run in order and the first match wins: "dial tcp: dns: lookup failed: i/o timeout"
     * has no permission text, matches "dns:" first and becomes dns_error, not connection_timeout.
     */
    void recordWarning(String rawMessage) {
        String message = rawMessage.toLowerCase(Locale.ROOT);
        // Cancellation messages are skipped entirely and record nothing.
        if (message.contains("context canceled")) return;
        if (message.contains("operation not permitted") || message.contains("permission denied")) {
            if (message.contains("bind forwarder to interface")) {
                record("tun_forwarder_bind_denied");
            } else if (message.contains("outbound/") || message.contains("dial tcp") || message.contains("dial udp")) {
                record("outbound_socket_permission_error");
            } else {
                record("socket_permission_error");
            }
        } else if (message.contains("no available network interface")
                || message.contains("no route")
                || message.contains("network is unreachable")
                || message.contains("network is down")) {
            record("network_route_error");
        } else if (message.contains("tls:") || message.contains("x509:") || message.contains("tls handshake")) {
            record("tls_error");
        } else if (message.contains("dns:")) {
            record("dns_error");
        } else if (message.contains("timeout") || message.contains("deadline exceeded")) {
            record("connection_timeout");
        } else if (message.contains("connection reset")
                || message.contains("connection refused")
                || message.contains("broken pipe")
                || message.contains("eof")) {
            record("connection_closed");
        } else {
            record("other_core_warning_or_error");
        }
    }

    static String read(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)
        )) {
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) output.append(line).append('\n');
            // trim drops the final newline appended in the loop.
            return output.toString().trim();
        } catch (IOException ignored) {
            // A missing or unreadable report yields "-" instead of an exception.
            return "-";
        }
    }
}
