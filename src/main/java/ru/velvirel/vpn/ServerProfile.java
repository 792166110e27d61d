/*
 * Immutable description of one server. The constructor turns a null link into an empty string and
 * trims it, and it gives the id "cz", in any letter case, a fixed flag whatever argument is
 * passed. isConfigured decides whether the link is usable, and pingHost and pingPort derive the
 * address to probe.
 */
package ru.velvirel.vpn;

import android.net.Uri;

final class ServerProfile {
    final String id;
    final String flag;
    final String country;
    final String city;
    final int pingMs;
    final String ipAddress;
    final String protocol;
    final String profileLink;
    final boolean favoriteByDefault;

    ServerProfile(String id, String flag, String country, String city, int pingMs,
                  String ipAddress, String protocol, String profileLink, boolean favoriteByDefault) {
        this.id = id;
        this.flag = "cz".equalsIgnoreCase(id) ? "\uD83C\uDDE8\uD83C\uDDFF" : flag;
        this.country = country;
        this.city = city;
        this.pingMs = pingMs;
        this.ipAddress = ipAddress;
        this.protocol = protocol;
        this.profileLink = profileLink == null ? "" : profileLink.trim();
        this.favoriteByDefault = favoriteByDefault;
    }

    String title() {
        return country;
    }

    boolean isAuto() {
        return "auto".equals(id);
    }

    boolean isConfigured() {
        // Links starting with "PASTE_" count as not set, and any other link must also pass
        // VpnLinkParser.validate.
        return !profileLink.isEmpty()
                && !profileLink.startsWith("PASTE_")
                && VpnLinkParser.validate(profileLink).valid;
    }

    String pingHost() {
        // Пинг идёт к заданному IP сервера, иначе к хосту из ссылки.
        if (ipAddress != null && !ipAddress.trim().isEmpty() && !"Автоматически".equals(ipAddress)) {
            return ipAddress.trim();
        }
        // "Автоматически" is the auto profile's address text and is treated as if no address were
        // set.
        Uri uri = Uri.parse(profileLink);
        String host = uri.getHost();
        // If the link has no host either, the raw ipAddress is returned, which may be blank.
        return host == null || host.isEmpty() ? ipAddress : host;
    }

    int pingPort() {
        Uri uri = Uri.parse(profileLink);
        int explicitPort = uri.getPort();
        if (explicitPort > 0) return explicitPort;
        if (ipAddress != null && !ipAddress.trim().isEmpty() && !"Автоматически".equals(ipAddress)) {
            return 2096;
        }
        return "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443;
    }
}
