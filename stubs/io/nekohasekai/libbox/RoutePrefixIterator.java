// Stand-in for libbox's prefix iterator (see Libbox.java).
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class RoutePrefixIterator {
    private final Iterator<RoutePrefix> items;

    RoutePrefixIterator(List<RoutePrefix> items) {
        this.items = items.iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    /**
     * Past the end this throws NoSuchElementException, unlike libbox, whose iterator returns null
     * there.
     */
    public RoutePrefix next() {
        return items.next();
    }
}
