// Stand-in for libbox's command server (see Libbox.java): starting a service checks the config
// and opens the tun of its tun inbound through the platform interface.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean started;
    private int tunFd = -1;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /**
     * Only sets a flag; libbox opens its listener here.
     */
    public void start() {
        started = true;
    }

    public void startOrReloadService(String json, OverrideOptions options) throws Exception {
        if (!started) throw new IllegalStateException("command server is not started");
        Libbox.checkConfig(json);
        JSONArray inbounds = new JSONObject(json).optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (!"tun".equals(inbound.optString("type"))) continue;
            tunFd = platform.openTun(new TunOptions(inbound));
            if (tunFd < 0) throw new IllegalStateException("open tun: bad file descriptor " + tunFd);
            handler.writeDebugMessage("inbound/tun[" + inbound.optString("tag") + "]: started at fd " + tunFd);
        }
    }

    /**
     * Just forgets the fd; libbox stops the running service, this stub closes nothing.
     */
    public void closeService() {
        tunFd = -1;
    }

    public void close() {
        started = false;
    }
}
