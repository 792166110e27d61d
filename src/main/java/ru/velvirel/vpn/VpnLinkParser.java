/*
 * Turns pasted text into a single link and classifies it by URI scheme as a direct proxy profile,
 * an HTTP(S) subscription, or unsupported input. normalize picks out the link; validate builds on
 * it and returns a ValidationResult holding either the normalized link and a display label or a
 * user-facing error. isSubscriptionUrl applies the same normalization for a quick scheme check.
 */
package ru.velvirel.vpn;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class VpnLinkParser {
    /**
     * Schemes accepted as direct profile links; lookups use the lowercased scheme.
     */
    private static final Set<String> PROFILE_SCHEMES = new HashSet<>(Arrays.asList(
            "vless",
            "vmess",
            "trojan",
            "ss",
            "ssr",
            "hysteria",
            "hysteria2",
            "hy2",
            "tuic"
    ));

    private VpnLinkParser() {
    }

    static String normalize(String raw) {
        if (raw == null) return "";
        String trimmed = raw.trim();
        String[] lines = trimmed.split("\\r?\\n");
        for (String line : lines) {
            String value = line.trim();
            if (!value.isEmpty()) return value;
        }
        // Reached only when the trimmed text is empty, since any non-empty trimmed text starts its
        // first line with a non-blank character.
        return trimmed;
    }

    static ValidationResult validate(String rawLink) {
        String link = normalize(rawLink);
        if (link.isEmpty()) {
            return ValidationResult.error("Вставьте ссылку из 3X-UI или ссылку подписки.");
        }

        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        if (scheme == null || scheme.trim().isEmpty()) {
            return ValidationResult.error(
                    "Не вижу тип ссылки. Нужна vless://, vmess://, trojan://, ss://, hysteria2:// или HTTPS-подписка."
            );
        }

        String normalizedScheme = scheme.toLowerCase(Locale.US);
        if (PROFILE_SCHEMES.contains(normalizedScheme)) {
            // The label is the scheme in upper case, so hy2 gives "HY2 profile"; the returned link
            // keeps its scheme as typed.
            return ValidationResult.ok(link, normalizedScheme.toUpperCase(Locale.US) + " profile");
        }
        if ("http".equals(normalizedScheme) || "https".equals(normalizedScheme)) {
            return ValidationResult.ok(link, "Subscription URL");
        }

        // The error quotes the scheme as typed, not lowercased.
        return ValidationResult.error(
                "Для независимого клиента этот тип ссылки пока не поддержан: " + scheme
        );
    }

    /**
     * The comparison ignores case; a link without a scheme gives null, which matches neither.
     */
    static boolean isSubscriptionUrl(String rawLink) {
        String scheme = Uri.parse(normalize(rawLink)).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Immutable outcome: a valid result has a null error, and an invalid one has an empty value
     * and label with its message in error.
     */
    static final class ValidationResult {
        final boolean valid;
        final String normalizedValue;
        final String label;
        final String error;

        private ValidationResult(boolean valid, String normalizedValue, String label, String error) {
            this.valid = valid;
            this.normalizedValue = normalizedValue;
            this.label = label;
            this.error = error;
        }

        static ValidationResult ok(String normalizedValue, String label) {
            return new ValidationResult(true, normalizedValue, label, null);
        }

        static ValidationResult error(String error) {
            return new ValidationResult(false, "", "", error);
        }
    }
}
