// Stand-in for libbox's override options (see Libbox.java).
package io.nekohasekai.libbox;

public final class OverrideOptions {
}
