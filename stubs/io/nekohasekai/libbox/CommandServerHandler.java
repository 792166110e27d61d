// Stand-in for libbox's command server callbacks (see Libbox.java).
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void writeDebugMessage(String message);
}
