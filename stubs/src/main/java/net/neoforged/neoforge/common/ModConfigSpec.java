// Stand-in for NeoForge: a typed config built from a builder; values hold their default until set.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    @Override public boolean isLoaded() { return loaded; }
    /** The host loads the spec when its side starts (server config with the server, client config with the client). */
    public void setLoaded(boolean loaded) { this.loaded = loaded; }
    public List<ConfigValue<?>> values() { return values; }

    /** The values nested by their path's sections: a section is a config, a leaf its ConfigValue. */
    public com.electronwill.nightconfig.core.UnmodifiableConfig getValues() {
        java.util.Map<String, Object> root = new java.util.LinkedHashMap<>();
        for (ConfigValue<?> v : values) {
            java.util.Map<String, Object> at = root;
            List<String> path = v.getPath();
            for (String section : path.subList(0, path.size() - 1)) {
                Object next = at.computeIfAbsent(section, k -> new Section(new java.util.LinkedHashMap<>()));
                at = ((Section) next).valueMap();
            }
            at.put(path.get(path.size() - 1), v);
        }
        return new Section(root);
    }

    private record Section(java.util.Map<String, Object> valueMap) implements com.electronwill.nightconfig.core.UnmodifiableConfig {}

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /**
         * Comments, translation keys and both restart flags are dropped here; in NeoForge they
         * attach to the next value defined.
         */
        public Builder comment(String... lines) { return this; }
        public Builder translation(String key) { return this; }
        public Builder worldRestart() { return this; }
        public Builder gameRestart() { return this; }
        public Builder push(String name) { path.add(name); return this; }
        public Builder pop() { return pop(1); }
        public Builder pop(int n) {
            for (int i = 0; i < n; i++) path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V v) {
            values.add(v);
            return v;
        }

        private String key(String name) { return path.isEmpty() ? name : String.join(".", path) + "." + name; }

        public BooleanValue define(String name, boolean def) { return add(new BooleanValue(key(name), def)); }
        public <T> ConfigValue<T> define(String name, T def) { return add(new ConfigValue<>(key(name), def)); }
        /**
         * The validator is ignored, so any value is kept; NeoForge checks loaded values with it
         * and puts back the default for one that fails.
         */
        public <T> ConfigValue<T> define(String name, T def, Predicate<Object> valid) { return add(new ConfigValue<>(key(name), def)); }
        public IntValue defineInRange(String name, int def, int min, int max) { return add(new IntValue(key(name), def, min, max)); }
        public LongValue defineInRange(String name, long def, long min, long max) { return add(new LongValue(key(name), def, min, max)); }
        public DoubleValue defineInRange(String name, double def, double min, double max) { return add(new DoubleValue(key(name), def, min, max)); }
        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E def) { return add(new EnumValue<>(key(name), def)); }
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> def, Predicate<Object> valid) {
            return add(new ConfigValue<>(key(name), def));
        }
        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> def, Supplier<T> newElement, Predicate<Object> valid) {
            return add(new ConfigValue<>(key(name), def));
        }
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> def, Supplier<T> newElement, Predicate<Object> valid) {
            return add(new ConfigValue<>(key(name), def));
        }

        public ModConfigSpec build() { return new ModConfigSpec(List.copyOf(values)); }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T def;
        private T value;
        ModConfigSpec spec;

        ConfigValue(String path, T def) {
            this.path = path;
            this.def = def;
            this.value = def;
        }

        /**
         * Gives the default or last set value even before the spec is loaded; NeoForge's get
         * throws an IllegalStateException until its config is loaded.
         */
        @Override public T get() { return value; }
        public T getRaw() { return value; }
        public T getDefault() { return def; }
        public List<String> getPath() { return List.of(path.split("\\.")); }
        public String path() { return path; }
        /**
         * Only this object changes, and save does nothing; in NeoForge set writes into the loaded
         * config and save writes that config to its file.
         */
        public void set(T v) { value = v; }
        public void save() { }
        public void clearCache() { }
        public ModConfigSpec getSpec() { return spec; }
        @Override public String toString() { return path + "=" + value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean def) { super(path, def); }
        public boolean getAsBoolean() { return get(); }
        public boolean isTrue() { return get(); }
        public boolean isFalse() { return !get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(String path, int def, int min, int max) {
            super(path, def);
            this.min = min;
            this.max = max;
        }

        public int getAsInt() { return get(); }
        @Override public void set(Integer v) { super.set(Math.max(min, Math.min(max, v))); }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min, max;

        LongValue(String path, long def, long min, long max) {
            super(path, def);
            this.min = min;
            this.max = max;
        }

        public long getAsLong() { return get(); }
        @Override public void set(Long v) { super.set(Math.max(min, Math.min(max, v))); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min, max;

        DoubleValue(String path, double def, double min, double max) {
            super(path, def);
            this.min = min;
            this.max = max;
        }

        public double getAsDouble() { return get(); }
        @Override public void set(Double v) { super.set(Math.max(min, Math.min(max, v))); }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, E def) { super(path, def); }
    }
}
