package uk.co.quaronix.aerowarptics.airship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Helpers for combining lists of things aboard a ship.
 */
public final class Aboard {

    private Aboard() {}

    /**
     * Concatenates the lists in order, dropping repeats found by identity rather than equality:
     * the same instance is kept once, distinct but equal instances are all kept.
     */
    public static <T> List<T> once(List<? extends List<? extends T>> each) {
        // Tracked by identity, so the entries' equals and hashCode are never called. A null entry
        // is kept once, like any other.
        Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<T> all = new ArrayList<>();
        for (List<? extends T> list : each) {
            for (T entry : list) {
                if (seen.add(entry)) {
                    all.add(entry);
                }
            }
        }
        // Each instance stays where it first appeared; later repeats are dropped.
        return all;
    }
}
