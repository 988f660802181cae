// Stand-in for Minecraft: a stack's data components.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mutable class here, whereas Minecraft's DataComponentMap is an immutable interface and changes
 * go through a patched map.
 */
public final class DataComponentMap {
    final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }
    public boolean has(DataComponentType<?> type) { return values.containsKey(type); }
    public <T> void set(DataComponentType<? super T> type, T value) {
        if (value == null) values.remove(type);
        else values.put(type, value);
    }
    public Object remove(DataComponentType<?> type) { return values.remove(type); }
    public int size() { return values.size(); }
    public DataComponentMap copy() {
        DataComponentMap m = new DataComponentMap();
        m.values.putAll(values);
        return m;
    }
    public static Builder builder() { return new Builder(); }

    /** Collects components, then builds the map. */
    public static final class Builder {
        private final DataComponentMap map = new DataComponentMap();
        public <T> Builder set(DataComponentType<T> type, T value) { map.set(type, value); return this; }
        public DataComponentMap build() { return map.copy(); }
    }

    @Override public boolean equals(Object o) { return o instanceof DataComponentMap m && m.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
