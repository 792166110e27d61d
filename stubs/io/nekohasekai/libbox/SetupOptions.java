// Stand-in for libbox's setup options (see Libbox.java); the paths are accepted and not used.
package io.nekohasekai.libbox;

public final class SetupOptions {
}
