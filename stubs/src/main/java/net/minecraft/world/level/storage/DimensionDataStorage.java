// Stand-in for Minecraft: a level's saved data, kept as NBT between loads.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, byte[]> disk = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) { this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData have = cache.get(name);
        if (have != null) return (T) have;
        byte[] saved = disk.get(name);
        T made = saved != null ? factory.deserializer().apply(NbtIo.fromBytes(saved).getCompound("data"), registries) : factory.constructor().get();
        cache.put(name, made);
        return made;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        return cache.containsKey(name) || disk.containsKey(name) ? computeIfAbsent(factory, name) : null;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to the in-memory disk, as NBT bytes. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            disk.put(name, NbtIo.toBytes(root));
            data.setDirty(false);
        });
    }

    /** Forgets the loaded objects, so the next lookup reads them back from what was saved (a world reload). */
    public void reload() {
        save();
        cache.clear();
    }
}
