// Stand-in for libbox's tun options (see Libbox.java), read from the config's tun inbound.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TunOptions {
    private final JSONObject inbound;

    TunOptions(JSONObject inbound) {
        this.inbound = inbound;
    }

    public int getMTU() {
        return inbound.optInt("mtu", 9000);
    }

    public boolean getAutoRoute() {
        return inbound.optBoolean("auto_route", false);
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes("address", false);
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes("address", true);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return prefixes("route_address", false);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return prefixes("route_address", true);
    }

    public StringIterator getIncludePackage() {
        return strings("include_package");
    }

    public StringIterator getExcludePackage() {
        return strings("exclude_package");
    }

    private RoutePrefixIterator prefixes(String key, boolean ipv6) {
        List<RoutePrefix> result = new ArrayList<>();
        for (String value : list(key)) {
            if (value.contains(":") == ipv6) result.add(new RoutePrefix(value));
        }
        return new RoutePrefixIterator(result);
    }

    private StringIterator strings(String key) {
        List<String> values = list(key);
        Iterator<String> items = values.iterator();
        return new StringIterator() {
            // Gives the full count even after next has returned values, unlike libbox, whose len
            // counts only the values still left.
            public int len() {
                return values.size();
            }

            public boolean hasNext() {
                return items.hasNext();
            }

            // Past the end this throws NoSuchElementException, unlike libbox, whose iterator
            // returns an empty string there.
            public String next() {
                return items.next();
            }
        };
    }

    private List<String> list(String key) {
        List<String> result = new ArrayList<>();
        JSONArray array = inbound.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) result.add(array.optString(i));
        return result;
    }
}
