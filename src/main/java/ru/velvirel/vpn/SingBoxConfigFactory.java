/*
 * Turns a single proxy share link, or a subscription URL that yields one, into a pretty-printed
 * JSON proxy configuration string. buildConfig first resolves the input to one link, downloading
 * the subscription and base64-decoding it when needed. It then dispatches on the link scheme to a
 * per-protocol builder that produces the outbound tagged "proxy". Each builder fills in server,
 * port and credentials and resolves a domain host to an IP literal for dialing. It then adds TLS,
 * uTLS, Reality and transport settings through shared helpers that all mutate the same outbound
 * JSONObject, so their call order matters.
 */
package ru.velvirel.vpn;

import android.net.Uri;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts common 3X-UI/Xray share links into a sing-box config.
 */
final class SingBoxConfigFactory {
    /**
     * Used only for the subscription HTTP connection: 10 s to connect and 15 s for each read.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 15_000;

    private SingBoxConfigFactory() {}

    /**
     * Nothing is caught here, so a network error, an unsupported or malformed link
     * (IllegalArgumentException) or a JSON error propagates and no partial config is returned. It
     * does blocking network work (the subscription download and the DNS lookups in
     * resolveDialHost).
     */
    static String buildConfig(String input) throws Exception {
        final String link = resolveProfileLink(input);
        final JSONObject root = new JSONObject();

        // ── log ─────────────────────────────────────────────────────
        root.put("log", new JSONObject()
                .put("level",     "debug")
                .put("timestamp", true));

        // ── dns ─────────────────────────────────────────────────────
        root.put("dns", new JSONObject()
                .put("servers", new JSONArray()
                        .put(new JSONObject()
                                .put("type",        "tcp")
                                .put("tag",         "cloudflare")
                                .put("server",      "1.1.1.1")
                                .put("server_port", 53)
                                .put("connect_timeout", "10s")
                                .put("tcp_keep_alive", "60s")
                                .put("tcp_keep_alive_interval", "30s")
                                .put("detour",      "proxy"))
                )
                .put("final", "cloudflare"));

        // ── inbounds ────────────────────────────────────────────────
        root.put("inbounds", new JSONArray()
                .put(new JSONObject()
                        .put("type",         "tun")
                        .put("tag",          "tun-in")
                        .put("address",      new JSONArray()
                                .put("172.19.0.1/30")
                                .put("fdfe:dcba:9876::1/126"))
                        .put("auto_route",    true)
                        .put("strict_route",  false)
                        .put("stack",         "gvisor")
                        .put("mtu",           1400)
                ));

        // ── outbounds ───────────────────────────────────────────────
        final JSONObject proxy = linkToOutbound(link);
        // The tag must be exactly "proxy" because the DNS server's detour and the route's final
        // target both refer to the outbound by that name.
        proxy.put("tag", "proxy");
        // Runs after the protocol builder so every protocol gets the same dial timeouts and
        // keep-alive values as the DNS server above.
        applyReliableDialOptions(proxy);

        root.put("outbounds", new JSONArray()
                .put(proxy)
                .put(new JSONObject()
                        .put("type", "direct")
                        .put("tag",  "direct")));

        // ── route ───────────────────────────────────────────────────
        root.put("route", new JSONObject()
                .put("default_domain_resolver", new JSONObject()
                        .put("server", "cloudflare"))
                .put("auto_detect_interface",  true)
                .put("override_android_vpn",    false)
                .put("final",                   "proxy")
                .put("rules", new JSONArray()
                        .put(new JSONObject()
                                .put("action", "sniff"))
                        .put(new JSONObject()
                                .put("protocol", "dns")
                                .put("action",   "hijack-dns"))
                ));

        // Serialized with two-space indentation.
        return root.toString(2);
    }

    /**
     * Mutates the outbound in place and replaces any keys with the same names.
     */
    private static void applyReliableDialOptions(JSONObject outbound) throws Exception {
        outbound.put("connect_timeout", "10s");
        outbound.put("tcp_keep_alive", "60s");
        outbound.put("tcp_keep_alive_interval", "30s");
    }

    /**
     * Returns the normalized input unchanged when it is not a subscription URL. Otherwise it
     * returns the first supported share link in the downloaded body, or throws
     * IllegalArgumentException if there is none.
     */
    private static String resolveProfileLink(String input) throws Exception {
        final String value = VpnLinkParser.normalize(input);
        if (!VpnLinkParser.isSubscriptionUrl(value)) return value;

        String subscription;
        try {
            // Certificate checks stay on here. An SSL failure is rethrown with a user-facing
            // message and keeps the original exception as its cause.
            subscription = downloadSubscription(value, false);
        } catch (SSLException certificateFailure) {
            throw new SSLException(
                    "Сертификат сервера подписки не прошёл проверку.", certificateFailure);
        }
        String text = subscription.trim();
        // Base64 decoding is tried only when the raw body has no supported link, and the decoded
        // text is used only if it does. A body that fails both checks falls through to the
        // not-found error.
        if (!containsSupportedScheme(text)) {
            final String decoded = tryDecodeBase64(text);
            if (containsSupportedScheme(decoded)) text = decoded;
        }
        // Splits on LF or CRLF and trims each line, so the first supported line wins. For example,
        // a body of a blank line, then an indented vmess link, then a vless link returns the vmess
        // link.
        for (String line : text.split("\\r?\\n")) {
            final String trimmed = line.trim();
            if (isSupportedShareLink(trimmed)) return trimmed;
        }
        throw new IllegalArgumentException(
                "В подписке не найден поддержанный профиль 3X-UI.");
    }

    private static String downloadSubscription(String url, boolean allowSelfSigned)
            throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (allowSelfSigned && connection instanceof HttpsURLConnection) {
            final HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(insecureSslContext().getSocketFactory());
            https.setHostnameVerifier((hostname, session) -> true);
        }
        // Timeouts must be set before getResponseCode, which sends the request and raises any
        // connect or read timeout.
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "VelviRel Android");
        final int status = connection.getResponseCode();
        // Any 2xx or 3xx status counts as success and is read from the input stream. Other
        // statuses are read from the error stream, which drains the body before the HTTP error is
        // thrown.
        final String body = readAll(status >= 200 && status < 400
                ? connection.getInputStream()
                : connection.getErrorStream());
        if (status < 200 || status >= 400) {
            throw new IllegalArgumentException("Подписка вернула HTTP " + status + '.');
        }
        return body;
    }

    private static SSLContext insecureSslContext() throws Exception {
        final TrustManager[] trustManagers = new TrustManager[] {
                new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                    public void checkClientTrusted(X509Certificate[] certs, String type) {}
                    public void checkServerTrusted(X509Certificate[] certs, String type) {}
                }
        };
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers, new SecureRandom());
        return context;
    }

    /**
     * Scheme matching ignores case. vless, trojan and hysteria2/hy2 go through Android's Uri
     * parser. vmess and ss get the raw string because their payloads are base64 and are decoded by
     * hand.
     */
    private static JSONObject linkToOutbound(String link) throws Exception {
        final Uri uri = Uri.parse(link);
        final String scheme = uri.getScheme();
        if (scheme == null) {
            throw new IllegalArgumentException("Профиль без схемы подключения.");
        }
        switch (scheme.toLowerCase(Locale.US)) {
            case "vless": return vlessOutbound(uri);
            case "vmess": return vmessOutbound(link);
            case "trojan": return trojanOutbound(uri);
            case "ss": return shadowsocksOutbound(link);
            case "hysteria2":
            case "hy2":
                return hysteria2Outbound(uri);
            default:
                throw new IllegalArgumentException(
                        "Протокол пока не поддержан: " + scheme);
        }
    }

    /**
     * Host, port and UUID (the whole URI user info) are required and throw if absent. flow and
     * packet encoding are copied only when non-blank. TLS is on by default unless the security
     * query names something other than tls or reality.
     */
    private static JSONObject vlessOutbound(Uri uri) throws Exception {
        final String host = requireHost(uri);
        final JSONObject outbound = new JSONObject()
                .put("type", "vless")
                .put("server", resolveDialHost(host))
                .put("server_port", requirePort(uri))
                .put("uuid", requireUser(uri, "UUID"));
        putIfPresent(outbound, "flow", firstQuery(uri, "flow"));
        putIfPresent(outbound, "packet_encoding",
                firstQuery(uri, "packetEncoding", "packet_encoding"));
        appendTls(outbound, uri, true);
        ensureTlsServerName(outbound, host); // dial by IP but validate the real certificate
        // Transport is added after TLS so that a gRPC transport finds the tls object and can add
        // its h2 ALPN.
        appendTransport(outbound, uri);
        return outbound;
    }

    /**
     * Same shape as the VLESS builder, but the user info becomes the password and there are no
     * flow options. The label passed to requireUser only appears in its error message.
     */
    private static JSONObject trojanOutbound(Uri uri) throws Exception {
        final String host = requireHost(uri);
        final JSONObject outbound = new JSONObject()
                .put("type", "trojan")
                .put("server", resolveDialHost(host))
                .put("server_port", requirePort(uri))
                .put("password", requireUser(uri, "пароль"));
        appendTls(outbound, uri, true);
        ensureTlsServerName(outbound, host);
        appendTransport(outbound, uri);
        return outbound;
    }

    /**
     * No transport is appended for this protocol.
     */
    private static JSONObject hysteria2Outbound(Uri uri) throws Exception {
        final String host = requireHost(uri);
        final JSONObject outbound = new JSONObject()
                .put("type", "hysteria2")
                .put("server", resolveDialHost(host))
                .put("server_port", requirePort(uri))
                .put("password", requireUser(uri, "пароль"));
        appendTls(outbound, uri, true);
        ensureTlsServerName(outbound, host);
        final String obfs = firstQuery(uri, "obfs", "obfs-type", "obfs_type");
        if (!obfs.isEmpty()) {
            outbound.put("obfs", new JSONObject()
                    .put("type", obfs)
                    .put("password",
                            firstQuery(uri, "obfs-password", "obfs_password")));
        }
        return outbound;
    }

    /**
     * The payload after the prefix is base64 JSON with short keys: add is the host, port the port,
     * id the UUID and scy the cipher (default auto). A missing add or id throws from getString,
     * and a missing or non-numeric port throws from parseInt.
     */
    private static JSONObject vmessOutbound(String link) throws Exception {
        final String payload = link.substring("vmess://".length()).trim();
        final JSONObject json = new JSONObject(new String(
                base64Decode(payload), StandardCharsets.UTF_8));
        final String host = json.getString("add");
        final JSONObject outbound = new JSONObject()
                .put("type", "vmess")
                .put("server", resolveDialHost(host))
                .put("server_port", parseInt(json.optString("port"), "port"))
                .put("uuid", json.getString("id"))
                .put("security", emptyToDefault(json.optString("scy"), "auto"));
        // An absent aid becomes "0", so alter_id is written only for positive values. For example,
        // aid "64" gives alter_id 64, while "" or "0" leaves it out.
        final int alterId = parseInt(emptyToDefault(json.optString("aid"), "0"), "aid");
        if (alterId > 0) outbound.put("alter_id", alterId);
        // Any non-empty tls value except none (ignoring case) enables plain TLS here. The server
        // name prefers sni over the host header.
        if (!json.optString("tls").isEmpty() && !"none".equalsIgnoreCase(json.optString("tls"))) {
            final JSONObject tls = new JSONObject().put("enabled", true);
            putIfPresent(tls, "server_name",
                    firstNonEmpty(json.optString("sni"), json.optString("host")));
            appendUtls(tls, json.optString("fp"));
            outbound.put("tls", tls);
            // Placed inside the TLS branch because the backfill does nothing without a tls object.
            ensureTlsServerName(outbound, host);
        }
        appendVmessTransport(outbound, json);
        return outbound;
    }

    /**
     * Accepts two layouts. In SIP002, method:password (base64 or plain, URL-encoded) comes before
     * '@' and host:port after it. In the legacy form, the whole method:password@host:port is
     * base64. The name fragment and the query are removed first, so query options are dropped.
     */
    private static JSONObject shadowsocksOutbound(String link) throws Exception {
        String raw = stripFragmentAndQuery(link.substring("ss://".length()));
        final String method;
        final String password;
        final HostPort hostPort;
        final int at = raw.indexOf('@');
        if (at >= 0) {
            final String userInfo = raw.substring(0, at);
            final String encodedEndpoint = raw.substring(at + 1);
            // The user info is URL-decoded and tried as base64. If the result has no colon, the
            // plain URL-decoded text is used instead.
            String decoded = tryDecodeBase64(urlDecode(userInfo));
            if (!decoded.contains(":")) decoded = urlDecode(userInfo);
            final int colon = decoded.indexOf(':');
            // colon < 1 rejects both a missing colon and an empty method. Only the first colon
            // splits, so the password may contain colons or be empty.
            if (colon < 1) {
                throw new IllegalArgumentException("SS-ссылка без метода шифрования.");
            }
            method = decoded.substring(0, colon);
            password = decoded.substring(colon + 1);
            hostPort = parseHostPort(encodedEndpoint);
        } else {
            raw = new String(base64Decode(raw), StandardCharsets.UTF_8);
            // The last '@' is used, so an '@' inside the password stays in the user info.
            final int separator = raw.lastIndexOf('@');
            if (separator < 0) {
                throw new IllegalArgumentException("SS-ссылка без адреса сервера.");
            }
            final String userInfo = raw.substring(0, separator);
            final int colon = userInfo.indexOf(':');
            if (colon < 1) {
                throw new IllegalArgumentException("SS-ссылка без метода шифрования.");
            }
            method = userInfo.substring(0, colon);
            password = userInfo.substring(colon + 1);
            hostPort = parseHostPort(raw.substring(separator + 1));
        }
        // Shadowsocks gets no TLS or transport block, so there is no server name backfill after
        // the host is resolved to an IP.
        return new JSONObject()
                .put("type", "shadowsocks")
                .put("server", resolveDialHost(hostPort.host))
                .put("server_port", hostPort.port)
                .put("method", method)
                .put("password", password);
    }

    /**
     * security defaults to tls when defaultEnabled is true and the query omits it. Any other
     * value, such as none, leaves the outbound with no tls key. All three callers shown pass true.
     */
    private static void appendTls(JSONObject outbound, Uri uri, boolean defaultEnabled)
            throws Exception {
        final String security =
                emptyToDefault(firstQuery(uri, "security"), defaultEnabled ? "tls" : "");
        if (!"tls".equalsIgnoreCase(security) && !"reality".equalsIgnoreCase(security)) return;
        final JSONObject tls = new JSONObject().put("enabled", true);
        putIfPresent(tls, "server_name",
                firstQuery(uri, "sni", "serverName", "peer"));
        appendUtls(tls, firstQuery(uri, "fp", "fingerprint"));
        // Only "1", or "true"/"yes" in any case, turns insecure on. Anything else, including an
        // absent value, leaves it unset.
        if (isTruthy(firstQuery(uri, "allowInsecure", "insecure"))) {
            tls.put("insecure", true);
        }
        // Reality keeps the TLS object and nests a reality block in it. Public key and short ID
        // are added only when present, under any of several accepted query spellings.
        if ("reality".equalsIgnoreCase(security)) {
            final JSONObject reality = new JSONObject().put("enabled", true);
            putIfPresent(reality, "public_key",
                    firstQuery(uri, "pbk", "publicKey", "public_key"));
            putIfPresent(reality, "short_id",
                    firstQuery(uri, "sid", "shortId", "short_id"));
            tls.put("reality", reality);
        }
        // A list like "h2, http/1.1," becomes ["h2","http/1.1"]: entries are trimmed and blanks
        // dropped. If none remain, no alpn key is written, which leaves room for ensureGrpcAlpn to
        // add h2 later.
        final String alpn = firstQuery(uri, "alpn");
        if (!alpn.isEmpty()) {
            final JSONArray values = new JSONArray();
            for (String value : alpn.split(",")) {
                if (!value.trim().isEmpty()) values.put(value.trim());
            }
            if (values.length() > 0) tls.put("alpn", values);
        }
        outbound.put("tls", tls);
    }

    /**
     * A null or blank fingerprint adds nothing. Otherwise a utls block with the trimmed
     * fingerprint replaces any earlier one.
     */
    private static void appendUtls(JSONObject tls, String fingerprint) throws Exception {
        if (fingerprint != null && !fingerprint.trim().isEmpty()) {
            tls.put("utls", new JSONObject()
                    .put("enabled", true)
                    .put("fingerprint", fingerprint.trim()));
        }
    }

    /**
     * The outbound may dial a literal IP (see {@link #resolveDialHost}), so the
     * original domain is pinned as {@code tls.server_name} when none is set.
     */
    private static void ensureTlsServerName(JSONObject outbound, String originalHost)
            throws Exception {
        // IP literals are skipped because no certificate name can be taken from them. A server
        // name already set from the link always wins over the host.
        if (!outbound.has("tls") || !isDomainName(originalHost)) return;
        final JSONObject tls = outbound.getJSONObject("tls");
        if (tls.optString("server_name").trim().isEmpty()) {
            tls.put("server_name", originalHost);
        }
    }

    /**
     * A type (or network) of tcp, or none at all, means no transport block. ws/websocket gets a
     * path and an optional Host header, grpc a service name plus h2 ALPN, and httpupgrade a path
     * and host. Any other type, such as h2 mapped to http, gets a block holding only its
     * normalized type.
     */
    private static void appendTransport(JSONObject outbound, Uri uri) throws Exception {
        final String type = firstQuery(uri, "type", "network");
        if (type.isEmpty() || "tcp".equalsIgnoreCase(type)) return;
        final JSONObject transport = new JSONObject().put("type", normalizeTransport(type));
        if ("ws".equalsIgnoreCase(type) || "websocket".equalsIgnoreCase(type)) {
            putIfPresent(transport, "path", firstQuery(uri, "path"));
            final String host = firstQuery(uri, "host");
            if (!host.isEmpty()) {
                transport.put("headers", new JSONObject().put("Host", host));
            }
        } else if ("grpc".equalsIgnoreCase(type)) {
            putIfPresent(transport, "service_name",
                    firstQuery(uri, "serviceName", "service_name"));
            ensureGrpcAlpn(outbound);
        } else if ("httpupgrade".equalsIgnoreCase(type)) {
            putIfPresent(transport, "path", firstQuery(uri, "path"));
            putIfPresent(transport, "host", firstQuery(uri, "host"));
        }
        outbound.put("transport", transport);
    }

    /**
     * Works like appendTransport but reads the VMess JSON keys. Only a net of ws (any case) copies
     * path and host. For grpc, the service name comes from path first and falls back to
     * serviceName.
     */
    private static void appendVmessTransport(JSONObject outbound, JSONObject json)
            throws Exception {
        final String network = json.optString("net");
        if (network.isEmpty() || "tcp".equalsIgnoreCase(network)) return;
        final JSONObject transport = new JSONObject().put("type", normalizeTransport(network));
        if ("ws".equalsIgnoreCase(network)) {
            putIfPresent(transport, "path", json.optString("path"));
            final String host = json.optString("host");
            if (!host.isEmpty()) {
                transport.put("headers", new JSONObject().put("Host", host));
            }
        } else if ("grpc".equalsIgnoreCase(network)) {
            putIfPresent(transport, "service_name",
                    firstNonEmpty(json.optString("path"), json.optString("serviceName")));
            ensureGrpcAlpn(outbound);
        }
        outbound.put("transport", transport);
    }

    /** gRPC needs HTTP/2: adds an "h2" ALPN only when TLS has no ALPN set. */
    private static void ensureGrpcAlpn(JSONObject outbound) throws Exception {
        // Without TLS there is no ALPN negotiation, so plain gRPC gets no ALPN.
        if (!outbound.has("tls")) return;
        JSONObject tls = outbound.getJSONObject("tls");
        // A non-empty alpn list that came from the link is left as is, even if it lacks h2.
        if (tls.has("alpn") && tls.optJSONArray("alpn") != null
                && tls.optJSONArray("alpn").length() > 0) return;
        tls.put("alpn", new JSONArray().put("h2"));
    }

    /**
     * Maps websocket to ws and h2 to http. Every other value is only lowercased, so GRPC becomes
     * grpc.
     */
    private static String normalizeTransport(String value) {
        if ("websocket".equalsIgnoreCase(value)) return "ws";
        if ("h2".equalsIgnoreCase(value)) return "http";
        return value.toLowerCase(Locale.US);
    }

    /**
     * Decides whether a subscription body needs base64 decoding. It is true if any trimmed line
     * starts with a supported scheme.
     */
    private static boolean containsSupportedScheme(String text) {
        for (String line : text.split("\\r?\\n")) {
            if (isSupportedShareLink(line.trim())) return true;
        }
        return false;
    }

    /**
     * Case-insensitive prefix check over the same schemes that linkToOutbound dispatches on. The
     * two lists must stay in step, or a link could be picked from a subscription and then
     * rejected.
     */
    private static boolean isSupportedShareLink(String link) {
        final String lower = link.toLowerCase(Locale.US);
        return lower.startsWith("vless://")
                || lower.startsWith("vmess://")
                || lower.startsWith("trojan://")
                || lower.startsWith("ss://")
                || lower.startsWith("hysteria2://")
                || lower.startsWith("hy2://");
    }

    /**
     * A null stream (getErrorStream can return one) gives an empty string. Each line is followed
     * by '\n', so CRLF bodies come back with LF endings.
     */
    private static String readAll(InputStream stream) throws Exception {
        if (stream == null) return "";
        final StringBuilder result = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append('\n');
            }
        }
        return result.toString();
    }

    /**
     * Accepts URL-safe and unpadded base64 by mapping '-' and '_' to '+' and '/' and padding to a
     * multiple of four. For example, length 10 leaves remainder 2, so "==" is appended. Invalid
     * input throws from Android's decoder.
     */
    private static byte[] base64Decode(String text) {
        String value = text.trim().replace('-', '+').replace('_', '/');
        final int remainder = value.length() % 4;
        if (remainder > 0) value += "====".substring(remainder);
        return Base64.decode(value, Base64.DEFAULT);
    }

    /**
     * Never throws: on any decoding failure the input comes back unchanged. Callers therefore
     * check the result for the content they expect.
     */
    private static String tryDecodeBase64(String text) {
        try {
            return new String(base64Decode(text), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return text;
        }
    }

    private static String requireHost(Uri uri) {
        final String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("В ссылке нет адреса сервера.");
        }
        return host;
    }

    /**
     * Resolves a domain to an IP literal, preferring IPv4 and using the first
     * IPv6 address only when no IPv4 address exists. Falls back to the original
     * host when resolution fails.
     */
    private static String resolveDialHost(String host) {
        // IPv4 and IPv6 literals are returned without a lookup.
        if (!isDomainName(host)) return host;
        try {
            // Blocking DNS lookup. Any failure, or an empty result, falls through to returning the
            // original host.
            final InetAddress[] addrs = InetAddress.getAllByName(host);
            InetAddress firstV6 = null;
            for (InetAddress addr : addrs) {
                final String text = cleanAddress(addr.getHostAddress());
                // The first address without ':' is IPv4 and wins at once. The IPv6 zone suffix is
                // stripped before the check.
                if (text.indexOf(':') < 0) return text;
                if (firstV6 == null) firstV6 = addr;
            }
            if (firstV6 != null) return cleanAddress(firstV6.getHostAddress());
        } catch (Exception ignored) { }
        return host;
    }

    private static boolean isDomainName(String host) {
        if (host == null || host.isEmpty()) return false;
        if (host.indexOf(':') >= 0) return false;  // pure IPv6
        for (int i = 0; i < host.length(); i++) {
            final char c = host.charAt(i);
            if ((c < '0' || c > '9') && c != '.') return true;
        }
        return false;  // looks like a literal IPv4
    }

    /**
     * Removes an IPv6 zone index, e.g. "fe80::1%wlan0" becomes "fe80::1". null passes through
     * unchanged.
     */
    private static String cleanAddress(String value) {
        final int zone = value == null ? -1 : value.indexOf('%');
        return zone >= 0 ? value.substring(0, zone) : value;
    }

    /**
     * Uri.getPort returns -1 when there is no port, so a missing or zero port is rejected.
     */
    private static int requirePort(Uri uri) {
        final int port = uri.getPort();
        if (port <= 0) throw new IllegalArgumentException("В ссылке нет порта сервера.");
        return port;
    }

    /**
     * The whole user info is returned unsplit, so "a:b" would be used as the UUID or password as a
     * whole.
     */
    private static String requireUser(Uri uri, String name) {
        final String user = uri.getUserInfo();
        if (user == null || user.isEmpty()) {
            throw new IllegalArgumentException("В ссылке нет значения: " + name + '.');
        }
        return user;
    }

    /**
     * Tries each alias in order and returns the first non-blank value, trimmed, or else an empty
     * string. It never returns null, so callers can test isEmpty directly.
     */
    private static String firstQuery(Uri uri, String... names) {
        for (String name : names) {
            final String value = uri.getQueryParameter(name);
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    private static void putIfPresent(JSONObject object, String name, String value)
            throws Exception {
        if (value != null && !value.trim().isEmpty()) object.put(name, value.trim());
    }

    /**
     * Blank counts as missing, and a present value is returned trimmed.
     */
    private static String emptyToDefault(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Returns the trimmed first value, else the trimmed second, else an empty string, never null.
     */
    private static String firstNonEmpty(String first, String second) {
        return first == null || first.trim().isEmpty()
                ? emptyToDefault(second, "")
                : first.trim();
    }

    /**
     * Any failure, including a null value, becomes an IllegalArgumentException naming the field.
     * For example, port "80a" reports the port field.
     */
    private static int parseInt(String value, String name) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Некорректное число в поле " + name + '.');
        }
    }

    /**
     * "1" must match exactly, while "true" and "yes" may be in any case. null gives false.
     */
    private static boolean isTruthy(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value)
                || "yes".equalsIgnoreCase(value);
    }

    /**
     * The fragment is cut first so that a '?' inside the name after '#' is not taken as the start
     * of a query.
     */
    private static String stripFragmentAndQuery(String link) {
        final int fragment = link.indexOf('#');
        if (fragment >= 0) link = link.substring(0, fragment);
        final int query = link.indexOf('?');
        return query >= 0 ? link.substring(0, query) : link;
    }

    /** A '+' in a link's user info is a plus (standard base64 has it), not a space. */
    private static String urlDecode(String value) throws Exception {
        // Escaping '+' as %2B makes the decoder give '+' back, so "a+b%3D" decodes to "a+b="
        // rather than "a b=". Malformed percent escapes throw.
        return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
    }

    private static HostPort parseHostPort(String value) {
        // In "[::1]:8388" the end index is 4, and end+2 skips the ']' and the assumed ':', giving
        // host ::1 and port 8388. An empty port after the bracket fails in parseInt.
        if (value.startsWith("[")) {
            final int end = value.indexOf(']');
            if (end > 0 && end + 2 <= value.length()) {
                return new HostPort(
                        value.substring(1, end),
                        parseInt(value.substring(end + 2), "port"));
            }
        }
        // Without brackets, the last colon separates host and port, so an unbracketed IPv6 literal
        // splits at its final colon.
        final int separator = value.lastIndexOf(':');
        // No colon, or a colon at index 0, means the host or the port is missing.
        if (separator < 1) {
            throw new IllegalArgumentException("В ссылке нет порта сервера.");
        }
        return new HostPort(
                value.substring(0, separator),
                parseInt(value.substring(separator + 1), "port"));
    }

    /**
     * Immutable host/port pair returned by parseHostPort. A bracketed IPv6 host is stored without
     * its brackets.
     */
    private static final class HostPort {
        final String host;
        final int port;

        HostPort(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }
}
