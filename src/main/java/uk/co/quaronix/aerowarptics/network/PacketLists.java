package uk.co.quaronix.aerowarptics.network;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lists made ready for a payload: sorted, and cut to the most a list codec takes.
 */
public final class PacketLists {

    /** The most entries a payload list carries; the list codecs refuse more. */
    public static final int MAX = 256;

    private PacketLists() {
    }

    /** A sorted copy of the first {@link #MAX} entries in that order; the sort is stable, so ties keep their order. */
    public static <T> List<T> cap(List<T> list, Comparator<? super T> order) {
        List<T> sorted = new ArrayList<>(list);
        sorted.sort(order);
        return sorted.size() > MAX ? List.copyOf(sorted.subList(0, MAX)) : sorted;
    }
}
