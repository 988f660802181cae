// Stand-in for Minecraft: a set of property values, one canonical object per combination.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    /**
     * The package-private `all` maps each full property-value map to its state and must be filled
     * before setValue, which otherwise fails on null; Minecraft instead keeps a per-property
     * neighbour table and returns the same state at once when the value is unchanged.
     */
    Map<Map<Property<?>, Comparable<?>>, S> all;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        return v == null ? Optional.empty() : Optional.of(p.getValueClass().cast(v));
    }

    public <T extends Comparable<T>, V extends T> S setValue(Property<T> p, V v) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        Map<Property<?>, Comparable<?>> m = new HashMap<>(values);
        m.put(p, v);
        S s = all.get(m);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + owner + ", it is not an allowed value");
        return s;
    }

    public <T extends Comparable<T>, V extends T> S trySetValue(Property<T> p, V v) {
        return values.containsKey(p) ? setValue(p, v) : self();
    }

    public <T extends Comparable<T>> S cycle(Property<T> p) {
        java.util.List<T> vs = new java.util.ArrayList<>(p.getPossibleValues());
        return setValue(p, vs.get((vs.indexOf(getValue(p)) + 1) % vs.size()));
    }

    @SuppressWarnings("unchecked")
    private S self() { return (S) this; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(owner));
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : new LinkedHashMap<>(values).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().getName()).append('=').append(((Property) e.getKey()).getName((Comparable) e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
