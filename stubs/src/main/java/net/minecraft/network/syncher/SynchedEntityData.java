// Stand-in for Minecraft: an entity's synced values (one process, so a plain map).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private final Map<Integer, Object> values;

    private SynchedEntityData(Map<Integer, Object> values) { this.values = values; }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) { return (T) values.get(key.id()); }
    public <T> void set(EntityDataAccessor<T> key, T value) { values.put(key.id(), value); }

    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, Object serializer) {
        // One global counter gives the ids and ignores owner and serializer, whereas the game
        // numbers ids per entity class.
        return new EntityDataAccessor<>(NEXT[0]++);
    }

    private static final int[] NEXT = {0};

    public record EntityDataAccessor<T>(int id) {
    }

    public static class Builder {
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object entity) { }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            values.put(key.id(), value);
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(values); }
    }
}
