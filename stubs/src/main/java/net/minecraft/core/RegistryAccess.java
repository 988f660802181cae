// Stand-in for Minecraft: the registries of a running game (built-in and loaded from data).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceLocation, Registry<?>> dynamic = new LinkedHashMap<>();

    /** The registry for a key: a data-driven one if the game loaded it, else the built-in one. */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> r = dynamic.get(key.location());
        return (Registry<E>) (r != null ? r : BuiltInRegistries.byKey((ResourceKey<Registry<E>>) key));
    }

    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.of(registryOrThrow(key));
    }

    /** Called by the host as it loads data-driven registries (damage types, dimensions). */
    @SuppressWarnings("unchecked")
    public <E> Registry<E> dynamic(ResourceKey<? extends Registry<E>> key) {
        return (Registry<E>) dynamic.computeIfAbsent(key.location(), l -> new Registry<>(key));
    }

    @Override
    public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<T> r = registryOrThrow(key);
        return Optional.of(k -> r.getHolder(k).map(h -> h));
    }
}
