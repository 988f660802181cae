// Stand-in for Create: values attached to game objects (blocks, block entity types), looked up by the object.
package com.simibubi.create.api.registry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public interface SimpleRegistry<K, V> {
    V get(K object);

    /** Several values per object, in the order they were added. */
    interface Multi<K, V> extends SimpleRegistry<K, List<V>> {
        void add(K object, V value);

        /** Never null: an empty list when nothing is attached. */
        @Override
        List<V> get(K object);

        static <K, V> Multi<K, V> create() {
            Map<K, List<V>> values = new IdentityHashMap<>();
            return new Multi<>() {
                @Override public synchronized void add(K object, V value) { values.computeIfAbsent(object, k -> new ArrayList<>()).add(value); }

                @Override public synchronized List<V> get(K object) { return List.copyOf(values.getOrDefault(object, List.of())); }
            };
        }
    }
}
