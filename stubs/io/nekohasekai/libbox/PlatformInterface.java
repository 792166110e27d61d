// Stand-in for libbox's platform interface (see Libbox.java): the app opens the tun for the core.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;
}
