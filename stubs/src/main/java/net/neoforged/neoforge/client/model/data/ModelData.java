// Stand-in for NeoForge: per-block data a dynamic model works out before its quads are asked for.
package net.neoforged.neoforge.client.model.data;

import java.util.HashMap;
import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());
    private final Map<ModelProperty<?>, Object> values;

    private ModelData(Map<ModelProperty<?>, Object> values) { this.values = values; }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) { return (T) values.get(property); }

    public boolean has(ModelProperty<?> property) { return values.containsKey(property); }

    public Builder derive() { return new Builder(new HashMap<>(values)); }

    public static Builder builder() { return new Builder(new HashMap<>()); }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> values;

        private Builder(Map<ModelProperty<?>, Object> values) { this.values = values; }

        /**
         * Stores any value as given, while NeoForge's builder throws when the value fails the
         * property's own test.
         */
        public <T> Builder with(ModelProperty<T> property, T value) {
            values.put(property, value);
            return this;
        }

        public ModelData build() { return new ModelData(Map.copyOf(values)); }
    }
}
