/*
 * Keeps every rift ward, keyed by id, as world saved data attached to the overworld, and writes
 * them as one list under "Wards". Registering the same id again replaces the record. `forget`
 * strips a network from every ward that lists it. Loading drops unreadable and duplicate records
 * and marks the data dirty, so the next save rewrites the cleaned list.
 */
package uk.co.quaronix.aerowarptics.ward;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.trace.Trace;

public class WardRegistry extends SavedData {

    private static final String FILE_ID = "aerowarptics_rift_wards";
    private static final String KEY_WARDS = "Wards";

    /**
     * Insertion order fixes the order of `all`, `in` and the saved list. Re-registering an
     * existing id keeps its original place.
     */
    private final Map<UUID, RiftWard> byId = new LinkedHashMap<>();

    public static SavedData.Factory<WardRegistry> factory() {
        // No data-fix type is given, so stored records are read back as written.
        return new SavedData.Factory<>(WardRegistry::new, WardRegistry::load, null);
    }

    public static WardRegistry get(MinecraftServer server) {
        // Always uses the overworld's storage, so one registry covers wards in every dimension.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), FILE_ID);
    }

    public static WardRegistry get(ServerLevel level) {
        return get(level.getServer());
    }

    public void register(RiftWard ward) {
        RiftWard previous = byId.put(ward.id(), ward);
        // `same` ignores charge and owner name, so changes to only those are not logged. They are
        // still marked dirty below.
        if (previous == null || !same(previous, ward)) {
            Trace.log("ward", "{} ward {} at {} in {} owner={} mode={} networks={} selfTest={} enabled={} "
                            + "radius={} charge={} standing={} ({} registered)",
                    previous == null ? "registered" : "updated",
                    ward.id(), Trace.pos(ward.pos()), ward.dimension().location(),
                    ward.ownerName(), ward.mode(), ward.networks(), ward.selfTest(), ward.enabled(), ward.radius(),
                    Trace.num(ward.charge()), ward.standing(), byId.size());
        }
        setDirty();
    }

    private static boolean same(RiftWard a, RiftWard b) {
        return a.pos().equals(b.pos())
                && a.dimension().equals(b.dimension())
                && a.enabled() == b.enabled()
                && a.radius() == b.radius()
                && a.standing() == b.standing()
                && a.mode() == b.mode()
                && a.selfTest() == b.selfTest()
                && a.networks().equals(b.networks())
                && Objects.equals(a.owner(), b.owner());
    }

    public boolean remove(UUID id) {
        RiftWard removed = byId.remove(id);
        // An unknown id changes nothing and does not mark the data dirty.
        if (removed == null) return false;
        Trace.log("ward", "removed ward {} at {} ({} left)", id, Trace.pos(removed.pos()), byId.size());
        setDirty();
        return true;
    }

    /**
     * Returns the replaced records so callers can act on the wards that changed. Replacing values
     * through the entry is not a structural change, so iterating at the same time is allowed.
     */
    public List<RiftWard> forget(UUID network) {
        List<RiftWard> changed = new ArrayList<>();
        for (Map.Entry<UUID, RiftWard> entry : byId.entrySet()) {
            RiftWard ward = entry.getValue();
            if (ward.networks().contains(network)) {
                RiftWard off = ward.without(network);
                entry.setValue(off);
                changed.add(off);
            }
        }
        if (!changed.isEmpty()) {
            setDirty();
        }
        return changed;
    }

    @Nullable
    public RiftWard byId(@Nullable UUID id) {
        return id == null ? null : byId.get(id);
    }

    public Collection<RiftWard> all() {
        // An unmodifiable snapshot. Later registrations do not show up in it, and trying to modify
        // it throws.
        return List.copyOf(byId.values());
    }

    /**
     * A fresh mutable list on each call, in registration order.
     */
    public List<RiftWard> in(ResourceKey<Level> dimension) {
        List<RiftWard> out = new ArrayList<>();
        for (RiftWard ward : byId.values()) {
            if (ward.dimension().equals(dimension)) out.add(ward);
        }
        return out;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (RiftWard ward : byId.values()) {
            list.add(ward.save());
        }
        tag.put(KEY_WARDS, list);
        return tag;
    }

    private static WardRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        WardRegistry registry = new WardRegistry();
        // A missing tag, or one of the wrong type, reads as an empty list, giving an empty
        // registry.
        ListTag list = tag.getList(KEY_WARDS, Tag.TAG_COMPOUND);
        int skipped = 0;
        for (int i = 0; i < list.size(); i++) {
            RiftWard ward = RiftWard.load(list.getCompound(i));
            // When two records share an id, the first one read is kept.
            if (ward == null || registry.byId.containsKey(ward.id())) {
                skipped++;
                continue;
            }
            registry.byId.put(ward.id(), ward);
        }
        if (skipped > 0) {
            AeroWarptics.LOGGER.warn("Dropped {} unreadable or duplicate rift ward record(s)", skipped);
            registry.setDirty();
        }
        return registry;
    }
}
