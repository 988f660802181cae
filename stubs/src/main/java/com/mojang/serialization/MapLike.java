// Stand-in for DataFixerUpper: a read-only view of a map value, looked up by string key.
package com.mojang.serialization;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;

public interface MapLike<T> {

    /** The value under the key, or null. */
    T get(String key);

    Stream<Pair<T, T>> entries();

    /** Wraps map entries; keys that are strings in the ops are looked up by their text. */
    static <T> MapLike<T> forMap(Map<T, T> map, DynamicOps<T> ops) {
        Map<String, T> byName = new LinkedHashMap<>();
        map.forEach((key, value) -> ops.getStringValue(key).result().ifPresent(name -> byName.put(name, value)));
        Map<T, T> entries = Collections.unmodifiableMap(new LinkedHashMap<>(map));
        return new MapLike<>() {
            @Override
            public T get(String key) {
                return byName.get(key);
            }

            @Override
            public Stream<Pair<T, T>> entries() {
                return entries.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
            }

            @Override
            public String toString() {
                return "MapLike" + entries;
            }
        };
    }
}
