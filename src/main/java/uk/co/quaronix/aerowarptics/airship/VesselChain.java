package uk.co.quaronix.aerowarptics.airship;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * A breadth-first walk across links, comparing nodes by identity.
 */
public final class VesselChain {

    private VesselChain() {}

    /**
     * Every node reachable from {@code seed} through {@code links}, the seed first - by identity, never by
     * {@code equals}. Null link lists and null nodes are skipped.
     */
    public static <T> List<T> from(T seed, Function<T, ? extends Iterable<? extends T>> links) {
        Set<T> seen = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
        List<T> chain = new ArrayList<>();

        // The seed is marked as seen first, so a link back to it is not added a second time.
        seen.add(seed);
        chain.add(seed);
        // The chain doubles as the queue. The index catches up with nodes as they are appended,
        // which makes the walk breadth-first.
        for (int key = 0; key < chain.size(); key++) {
            Iterable<? extends T> linked = links.apply(chain.get(key));
            if (linked == null) continue;

            for (T other : linked) {
                // seen.add returns false for a node already visited, so cycles end and each node
                // appears once.
                if (other != null && seen.add(other)) chain.add(other);
            }
        }

        return chain;
    }
}
