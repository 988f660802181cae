package uk.co.quaronix.aerowarptics.berth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

/**
 * All berths on the server, saved with the world.
 */
public class BerthRegistry extends SavedData {

    /** The berths, by id, in registration order. */
    private final Map<UUID, Berth> byId = new LinkedHashMap<>();

    /**
     * No data fixer type is given.
     */
    public static SavedData.Factory<BerthRegistry> factory() {
        return new SavedData.Factory<>(
            BerthRegistry::new,
            BerthRegistry::load,
            null
        );
    }

    /**
     * The world's berth registry, held on the overworld's data storage.
     */
    public static BerthRegistry get(final MinecraftServer server) {
        // Kept on the overworld, so one registry serves every dimension. The first call creates an
        // empty one.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), FILE_ID);
    }

    public static BerthRegistry get(final ServerLevel level) {
        return get(level.getServer());
    }

    /** Adds a berth, or replaces the one with the same id. */
    public void register(final Berth berth) {
        final Berth previous = byId.put(berth.id(), berth);
        // An unchanged berth is not logged or marked dirty.
        if (berth.equals(previous)) {
            return;
        }
        Trace.log("berth",
            "{} berth {} '{}' at {} in {} anchor={} owner={} slip={}x{}x{} yaw={} reserve={} enabled={} state={} ship={} ({} registered)",
            previous == null ? "registered" : "updated",
            berth.id(), berth.displayName(), Trace.pos(berth.pos()),
            berth.dimension().location(), berth.anchor(), berth.ownerName(),
            berth.length(), berth.width(), berth.height(), berth.yaw(), berth.reserve(),
            berth.enabled(), berth.state(), berth.ship(), byId.size());
        setDirty();
    }

    /** Removes a berth; whether there was one. */
    public boolean remove(final UUID id) {
        final Berth removed = byId.remove(id);
        if (removed == null) {
            return false;
        }
        Trace.log("berth", "removed berth {} at {} ({} left)", id, Trace.pos(removed.pos()), byId.size());
        setDirty();
        return true;
    }

    /** Drops a network from every berth that had it, returning what changed. */
    public List<Berth> forgetNetwork(final UUID network) {
        final List<Berth> changed = new ArrayList<>();
        // setValue replaces in place, so registration order is kept and the map is not
        // structurally changed while it is iterated.
        for (final Map.Entry<UUID, Berth> entry : byId.entrySet()) {
            if (network.equals(entry.getValue().network())) {
                final Berth off = entry.getValue().withoutNetwork();
                entry.setValue(off);
                changed.add(off);
            }
        }
        if (!changed.isEmpty()) {
            setDirty();
        }
        return changed;
    }

    /**
     * Clears an anchor from every berth that had it, keeping the berths, and returns the
     * berths that changed.
     */
    public List<Berth> forgetAnchor(final UUID anchor) {
        final List<Berth> changed = new ArrayList<>();
        for (final Map.Entry<UUID, Berth> entry : byId.entrySet()) {
            if (anchor.equals(entry.getValue().anchor())) {
                // The berth stays registered, only without an anchor.
                final Berth off = entry.getValue().withAnchor(null);
                entry.setValue(off);
                changed.add(off);
            }
        }
        if (!changed.isEmpty()) {
            setDirty();
        }
        return changed;
    }

    /* Lookups. */

    @Nullable
    public Berth byId(@Nullable final UUID id) {
        return id == null ? null : byId.get(id);
    }

    public Collection<Berth> all() {
        // Returns a snapshot, so the registry may change while a caller walks it.
        return List.copyOf(byId.values());
    }

    /**
     * Returns a fresh list in registration order. Empty if no berth is in that dimension.
     */
    public List<Berth> in(final ResourceKey<Level> dimension) {
        final List<Berth> out = new ArrayList<>();
        for (final Berth berth : byId.values()) {
            if (berth.dimension().equals(dimension)) {
                out.add(berth);
            }
        }
        return out;
    }

    /** The berths registered against an anchor, enabled or not. */
    public List<Berth> of(@Nullable final UUID anchor) {
        final List<Berth> out = new ArrayList<>();
        if (anchor == null) {
            return out;
        }
        for (final Berth berth : byId.values()) {
            if (anchor.equals(berth.anchor())) {
                out.add(berth);
            }
        }
        return out;
    }

    /**
     * Whether an anchor has at least one enabled berth.
     */
    public boolean isStation(@Nullable final UUID anchor) {
        if (anchor == null) {
            return false;
        }
        for (final Berth berth : byId.values()) {
            if (anchor.equals(berth.anchor()) && berth.enabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first berth that concerns a ship, if any.
     */
    @Nullable
    public Berth concerning(@Nullable final UUID ship) {
        // With several matches, registration order decides. Null never matches.
        if (ship == null) {
            return null;
        }
        for (final Berth berth : byId.values()) {
            if (berth.concerns(ship)) {
                return berth;
            }
        }
        return null;
    }

    /* Persistence. */

    @Override
    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
        // Berths are written in registration order, and load keeps that order.
        final ListTag list = new ListTag();
        for (final Berth berth : byId.values()) {
            list.add(berth.save());
        }
        tag.put(KEY_BERTHS, list);
        return tag;
    }

    private static BerthRegistry load(final CompoundTag tag, final HolderLookup.Provider registries) {
        final BerthRegistry registry = new BerthRegistry();
        // A missing key or a list of another type reads as empty, giving an empty registry.
        final ListTag list = tag.getList(KEY_BERTHS, Tag.TAG_COMPOUND);
        int skipped = 0;
        for (int i = 0; i < list.size(); i++) {
            final Berth berth = Berth.load(list.getCompound(i));
            // Unreadable records and repeated ids are skipped; the first record with an id wins.
            if (berth == null || registry.byId.containsKey(berth.id())) {
                skipped++;
                continue;
            }
            registry.byId.put(berth.id(), berth);
        }
        if (skipped > 0) {
            // Mark dirty so the next save drops the skipped records
            AeroWarptics.LOGGER.warn("Dropped {} unreadable or duplicate berth record(s)", skipped);
            registry.setDirty();
        }
        return registry;
    }

    private static final String KEY_BERTHS = "Berths";

    private static final String FILE_ID = "aerowarptics_berths";
}
