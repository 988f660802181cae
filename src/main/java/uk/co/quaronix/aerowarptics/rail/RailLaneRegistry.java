package uk.co.quaronix.aerowarptics.rail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Saved registry of every rail lane end, kept on the overworld.
 *
 * <p>Lookups by track position, owning gate, far gate and slot go through in-memory indexes that are
 * rebuilt when the data loads. Persisted alongside the lanes are the cleanups still owed.
 */
public class RailLaneRegistry extends SavedData {
    /**
     * The key this data is stored under in the overworld's data storage.
     */
    private static final String FILE_ID = "aerowarptics_rail_lanes";

    /** A grid point in a specific dimension; {@code pos} is immutable. */
    public record Place(ResourceKey<Level> dimension, BlockPos pos) {
        /**
         * An immutable position keeps equals and hashCode stable while Place is a map key.
         */
        public Place {
            pos = pos.immutable();
        }
    }

    /** A stub and cell in a dimension that still need clearing. */
    public record Cleanup(ResourceKey<Level> dimension, BlockPos stub, BlockPos cell) {
    }

    /**
     * Insertion order fixes the order of all(), of save(), and of which lane atCell finds first.
     */
    private final Map<UUID, RailLane> lanes = new LinkedHashMap<>();
    private final List<Cleanup> cleanups = new ArrayList<>();
    // Derived indexes — rebuilt on load, never persisted.
    private final Map<Place, UUID> byTrack = new HashMap<>();
    /**
     * Sets emptied by unindex are left in the map; lookups treat an empty set like a missing one.
     */
    private final Map<UUID, Set<UUID>> byGate = new HashMap<>();
    private final Map<UUID, Set<UUID>> byFar = new HashMap<>();
    /**
     * One id per slot: a second lane in the same slot replaces the first in this index.
     */
    private final Map<Integer, UUID> bySlot = new HashMap<>();

    public static SavedData.Factory<RailLaneRegistry> factory() {
        return new SavedData.Factory<>(RailLaneRegistry::new, RailLaneRegistry::load, null);
    }

    public static RailLaneRegistry get(MinecraftServer server) {
        // Always stored on the overworld, whatever dimension a lane is in.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), FILE_ID);
    }

    public void put(RailLane lane) {
        // The old entries are unindexed before the new ones are added. unindex removes by key and
        // id, so running it after index would drop the new entries at any unchanged key.
        RailLane previous = lanes.put(lane.id(), lane);
        if (previous != null) {
            unindex(previous);
        }
        index(lane);
        setDirty();
    }

    @Nullable
    public RailLane remove(UUID id) {
        RailLane removed = lanes.remove(id);
        if (removed != null) {
            unindex(removed);
            setDirty();
        }
        return removed;
    }

    /** Owe a cleanup — idempotent, an already owed cleanup is not added twice. */
    public void owe(Cleanup cleanup) {
        // Cleanup is a record, so duplicates are found by equal dimension, stub and cell.
        if (!cleanups.contains(cleanup)) {
            cleanups.add(cleanup);
            setDirty();
        }
    }

    /** Forgets a cleanup once it has been done. */
    public void settled(Cleanup cleanup) {
        if (cleanups.remove(cleanup)) {
            setDirty();
        }
    }

    @Nullable
    public RailLane get(@Nullable UUID id) {
        // A null id answers null, so a nullable borrowedBy can be passed straight in.
        return id == null ? null : lanes.get(id);
    }

    public Collection<RailLane> all() {
        // A copy, so callers can put or remove while iterating.
        return List.copyOf(lanes.values());
    }

    public List<Cleanup> cleanups() {
        return List.copyOf(cleanups);
    }

    /**
     * The end indexed at {@code pos}, by its own track or a legacy far stub. A borrowed end answers at its
     * own track with its borrower, when that is still known.
     */
    @Nullable
    public RailLane atTrack(ResourceKey<Level> dimension, BlockPos pos) {
        RailLane owner = get(byTrack.get(new Place(dimension, pos)));
        // Only the owner's own track defers to the borrower, not a legacy far stub indexed here.
        if (owner != null && owner.borrowedBy() != null && dimension.equals(owner.dimension())
                && pos.equals(owner.track())) {
            RailLane borrower = get(owner.borrowedBy());
            // A borrower that is no longer registered falls back to the owner.
            return borrower != null ? borrower : owner;
        }
        return owner;
    }

    /** The end whose <em>own</em> track is at {@code pos} here, ignoring borrowing and legacy far stubs. */
    @Nullable
    public RailLane railheadAt(ResourceKey<Level> dimension, BlockPos pos) {
        RailLane owner = get(byTrack.get(new Place(dimension, pos)));
        // Unlike atTrack, a legacy far stub indexed here does not count.
        return owner != null && dimension.equals(owner.dimension()) && pos.equals(owner.track()) ? owner : null;
    }

    @Nullable
    public RailLane inSlot(int slot) {
        return get(bySlot.get(slot));
    }

    /** The lanes owned by {@code gate}. */
    public List<RailLane> ownedBy(UUID gate) {
        return collect(byGate.get(gate));
    }

    /** The lanes whose far side is {@code gate}. */
    public List<RailLane> comingOutOf(UUID gate) {
        return collect(byFar.get(gate));
    }

    /** Every lane owned by {@code gate} or leading to it. */
    public List<RailLane> touching(UUID gate) {
        // The set keeps a lane that is both owned by and leading to this gate from being listed
        // twice.
        Set<UUID> ids = new java.util.HashSet<>();
        ids.addAll(byGate.getOrDefault(gate, Set.of()));
        ids.addAll(byFar.getOrDefault(gate, Set.of()));
        return collect(ids);
    }

    /**
     * The cells of the lanes {@code gate} owns, plus the far cells of legacy lanes leading to it.
     */
    public Set<BlockPos> laneCells(UUID gate) {
        Set<BlockPos> cells = new java.util.HashSet<>();
        for (RailLane lane : ownedBy(gate)) {
            cells.add(lane.cell());
        }
        for (RailLane lane : comingOutOf(gate)) {
            // Only legacy lanes count their far cell here.
            if (lane.farCell() != null && lane.state() == RailLaneState.LEGACY) {
                cells.add(lane.farCell());
            }
        }
        return cells;
    }

    /** Is {@code cell} the cell or far cell of any lane? */
    public boolean isLaneCell(ResourceKey<Level> dimension, BlockPos cell) {
        return atCell(dimension, cell) != null;
    }

    /**
     * The lane a cell answers for; {@code nearEnd} is true when the cell is that lane's own cell, false
     * when it is a far cell or the cell of a lane borrowed by it.
     */
    public record End(RailLane lane, boolean nearEnd) {
    }

    @Nullable
    public End atCell(ResourceKey<Level> dimension, BlockPos cell) {
        // Linear scans. Own cells are searched before far cells, so a lane's own cell wins when
        // the same place is also another lane's far cell.
        for (RailLane lane : lanes.values()) {
            if (lane.dimension().equals(dimension) && lane.cell().equals(cell)) {
                // The cell of a borrowed lane answers for its borrower, when that is still known.
                RailLane borrower = get(lane.borrowedBy());
                return borrower != null ? new End(borrower, false) : new End(lane, true);
            }
        }
        for (RailLane lane : lanes.values()) {
            if (dimension.equals(lane.farDimension()) && cell.equals(lane.farCell())) {
                return new End(lane, false);
            }
        }
        return null;
    }

    /** The slots that already hold a lane. */
    public Set<Integer> usedSlots() {
        return Set.copyOf(bySlot.keySet());
    }

    private List<RailLane> collect(@Nullable Collection<UUID> ids) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        List<RailLane> found = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            RailLane lane = lanes.get(id);
            if (lane != null) {
                found.add(lane);
            }
        }
        return found;
    }

    private void index(RailLane lane) {
        // One id per place; a later lane at the same track takes over the entry.
        byTrack.put(new Place(lane.dimension(), lane.track()), lane.id());
        // Legacy lanes are also found by their far stub.
        if (lane.state() == RailLaneState.LEGACY && lane.farDimension() != null && lane.farStub() != null) {
            byTrack.put(new Place(lane.farDimension(), lane.farStub()), lane.id());
        }
        byGate.computeIfAbsent(lane.gate(), key -> new java.util.HashSet<>()).add(lane.id());
        if (lane.far() != null) {
            byFar.computeIfAbsent(lane.far(), key -> new java.util.HashSet<>()).add(lane.id());
        }
        bySlot.put(lane.slot(), lane.id());
    }

    private void unindex(RailLane lane) {
        // Removes only while the entry still points at this lane, so an entry since taken over by
        // another lane survives.
        byTrack.remove(new Place(lane.dimension(), lane.track()), lane.id());
        if (lane.state() == RailLaneState.LEGACY && lane.farDimension() != null && lane.farStub() != null) {
            byTrack.remove(new Place(lane.farDimension(), lane.farStub()), lane.id());
        }
        Set<UUID> owned = byGate.get(lane.gate());
        if (owned != null) {
            owned.remove(lane.id());
        }
        if (lane.far() != null) {
            Set<UUID> into = byFar.get(lane.far());
            if (into != null) {
                into.remove(lane.id());
            }
        }
        // Same rule as byTrack: a slot taken over by a later lane keeps that lane.
        bySlot.remove(lane.slot(), lane.id());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (RailLane lane : lanes.values()) {
            list.add(lane.save());
        }
        tag.put("Lanes", list);

        ListTag owed = new ListTag();
        for (Cleanup cleanup : cleanups) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Dimension", cleanup.dimension().location().toString());
            entry.putLong("Stub", cleanup.stub().asLong());
            entry.putLong("Cell", cleanup.cell().asLong());
            owed.add(entry);
        }
        tag.put("Cleanups", owed);
        return tag;
    }

    private static RailLaneRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        RailLaneRegistry registry = new RailLaneRegistry();
        // 10 is the compound tag type. Lanes that fail to load are skipped and are gone from the
        // next save.
        ListTag list = tag.getList("Lanes", 10);
        for (int i = 0; i < list.size(); i++) {
            RailLane lane = RailLane.load(list.getCompound(i));
            if (lane != null) {
                // Filled directly rather than through put(), so loading does not mark the data
                // dirty.
                registry.lanes.put(lane.id(), lane);
                registry.index(lane);
            }
        }
        ListTag owed = tag.getList("Cleanups", 10);
        for (int i = 0; i < owed.size(); i++) {
            CompoundTag entry = owed.getCompound(i);
            ResourceLocation dimension = ResourceLocation.tryParse(entry.getString("Dimension"));
            // Cleanups with an unparseable dimension are dropped. Duplicates are not checked here,
            // unlike in owe().
            if (dimension != null) {
                registry.cleanups.add(new Cleanup(ResourceKey.create(Registries.DIMENSION, dimension),
                        BlockPos.of(entry.getLong("Stub")), BlockPos.of(entry.getLong("Cell"))));
            }
        }
        return registry;
    }
}
