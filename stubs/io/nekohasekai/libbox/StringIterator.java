// Stand-in for libbox's string iterator (see Libbox.java).
package io.nekohasekai.libbox;

public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
