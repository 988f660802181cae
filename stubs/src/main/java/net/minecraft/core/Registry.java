// Stand-in for Minecraft: a registry of named values, filled by DeferredRegister.
package net.minecraft.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A plain class with no freezing, unlike Minecraft's registries, which throw on registration once
 * frozen.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> holders = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.registerRaw(id, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    public Holder.Reference<T> registerRaw(ResourceLocation id, Object value) {
        T v = (T) value;
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        byId.put(id, v);
        byValue.put(v, id);
        // As NeoForge's item callback does: a block item becomes its block's item.
        if (value instanceof net.minecraft.world.item.BlockItem item) item.registerBlocks(net.minecraft.world.item.Item.BY_BLOCK, item);
        Holder.Reference<T> ref = holders.computeIfAbsent(id, i -> new Holder.Reference<>(ResourceKey.create(key, i)));
        ref.bind(v);
        return ref;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }
    /**
     * An unknown id gives null here for every registry, while Minecraft's defaulted registries
     * such as blocks and items give their default entry.
     */
    public T get(ResourceLocation id) { return byId.get(id); }
    public T get(ResourceKey<T> id) { return byId.get(id.location()); }
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
    public Optional<T> getOptional(ResourceKey<T> id) { return Optional.ofNullable(byId.get(id.location())); }
    public ResourceLocation getKey(T value) { return byValue.get(value); }
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(l -> ResourceKey.create(key, l));
    }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public boolean containsKey(ResourceKey<T> key) { return byId.containsKey(key.location()); }
    public Set<ResourceLocation> keySet() { return byId.keySet(); }
    public Set<Map.Entry<ResourceLocation, T>> entrySet() { return byId.entrySet(); }
    public Collection<T> values() { return byId.values(); }
    public Stream<T> stream() { return byId.values().stream(); }
    public int size() { return byId.size(); }
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(holders.get(id)); }
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> id) { return getHolder(id.location()); }
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> id) {
        return getHolder(id).orElseThrow(() -> new IllegalStateException("Missing key in " + key.location() + ": " + id.location()));
    }
    public Holder<T> wrapAsHolder(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Holder.direct(value) : holders.get(id);
    }
    @Override public java.util.Iterator<T> iterator() { return byId.values().iterator(); }
}
