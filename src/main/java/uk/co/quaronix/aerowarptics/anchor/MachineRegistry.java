package uk.co.quaronix.aerowarptics.anchor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AeroWarptics;

/**
 * One registry of network machines per server, keyed by id, so machines are known while their
 * chunks are not loaded. Insertion order is kept for listing and saving.
 */
public abstract class MachineRegistry<T extends NetworkMachine<T>> extends SavedData {

    protected final Map<UUID, T> byId = new LinkedHashMap<>();
    private final String listKey;

    protected MachineRegistry(String listKey) {
        this.listKey = listKey;
    }

    @Nullable
    public T byId(@Nullable UUID id) {
        return id == null ? null : byId.get(id);
    }

    /** A snapshot, so callers may change the registry while iterating it. */
    public Collection<T> all() {
        return List.copyOf(byId.values());
    }

    public List<T> filtered(Predicate<T> test) {
        List<T> out = new ArrayList<>();
        for (T machine : byId.values()) {
            if (test.test(machine)) out.add(machine);
        }
        return out;
    }

    /**
     * Takes every matching machine off its network and returns them as they were; an empty result
     * leaves the file untouched.
     */
    public List<T> detach(Predicate<T> test) {
        List<T> detached = new ArrayList<>();
        for (Map.Entry<UUID, T> entry : byId.entrySet()) {
            T machine = entry.getValue();
            if (machine.network() != null && test.test(machine)) {
                entry.setValue(machine.withNetwork(null));
                detached.add(machine);
            }
        }
        if (!detached.isEmpty()) {
            setDirty();
        }
        return detached;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (T machine : byId.values()) {
            list.add(machine.save());
        }
        tag.put(listKey, list);
        return tag;
    }

    /** Fills a new registry; unreadable and repeated records are dropped, the first for an id wins. */
    protected static <T extends NetworkMachine<T>, R extends MachineRegistry<T>> R load(R registry, CompoundTag tag,
            Function<CompoundTag, T> reader) {
        MachineRegistry<T> into = registry;
        ListTag list = tag.getList(into.listKey, Tag.TAG_COMPOUND);
        int skipped = 0;
        for (int i = 0; i < list.size(); i++) {
            T machine = reader.apply(list.getCompound(i));
            if (machine == null || into.byId.containsKey(machine.id())) {
                skipped++;
                continue;
            }
            into.byId.put(machine.id(), machine);
        }
        if (skipped > 0) {
            AeroWarptics.LOGGER.warn("Dropped {} unreadable or duplicate {} record(s)", skipped, into.listKey);
            into.setDirty();
        }
        return registry;
    }
}
