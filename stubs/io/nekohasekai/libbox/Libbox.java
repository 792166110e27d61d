// Stand-in for the sing-box core library (libbox): only the classes and members that
// LibboxRuntime reaches by name. It checks a config and opens the tun; it moves no traffic.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Libbox {
    private static SetupOptions setup;

    private Libbox() {
    }

    public static void setup(SetupOptions options) {
        setup = options;
    }

    /** A config must be JSON with at least one outbound that names its type. */
    public static void checkConfig(String json) throws Exception {
        if (setup == null) throw new IllegalStateException("libbox: setup was not called");
        JSONArray outbounds = new JSONObject(json).optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new IllegalArgumentException("missing outbounds");
        }
        for (int i = 0; i < outbounds.length(); i++) {
            if (outbounds.getJSONObject(i).optString("type").isEmpty()) {
                throw new IllegalArgumentException("outbounds[" + i + "]: missing type");
            }
        }
    }
}
