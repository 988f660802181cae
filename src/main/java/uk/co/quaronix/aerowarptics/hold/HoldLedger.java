package uk.co.quaronix.aerowarptics.hold;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Every hold the mod keeps, every ship it has noted and every wake chunk, stored once in the
 * overworld's saved data.
 */
public class HoldLedger extends SavedData {
    /**
     * The saved-data name; changing it leaves every existing ledger unread.
     */
    private static final String FILE_ID = "aerowarptics_holds";

    /**
     * Holds are keyed by key and ship together. One key can hold many ships and one ship can carry
     * many keys, but the same pair is logged once, so putHold replaces it.
     */
    private record Slot(HoldKey key, UUID ship) {
    }

    public static Factory<HoldLedger> factory() {
        // No data-fixer type is given, so stored data is read as it is.
        return new Factory<>(HoldLedger::new, HoldLedger::load, null);
    }

    public static HoldLedger get(MinecraftServer server) {
        // Always the overworld's storage, so a single ledger serves every dimension.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), FILE_ID);
    }

    /**
     * Insertion order is kept, so listing, saving and shipAt follow it. Replacing an entry keeps
     * its original place.
     */
    private final Map<Slot, ShipHold> holds = new LinkedHashMap<>();
    private final Map<UUID, ShipRecord> ships = new LinkedHashMap<>();

    /** The chunk kept awake in each dimension that has one. */
    private final Map<ResourceKey<Level>, Long> wake = new HashMap<>();

    @Nullable
    public ShipHold hold(HoldKey key, UUID ship) {
        return holds.get(new Slot(key, ship));
    }

    public void putHold(ShipHold hold) {
        holds.put(new Slot(hold.key(), hold.ship()), hold);
        setDirty();
    }

    @Nullable
    public ShipHold removeHold(HoldKey key, UUID ship) {
        ShipHold removed = holds.remove(new Slot(key, ship));
        if (removed != null) {
            setDirty();
        }
        return removed;
    }

    /** Every hold logged under the key. */
    public List<ShipHold> holdsBy(HoldKey key) {
        List<ShipHold> found = new ArrayList<>();
        for (ShipHold hold : holds.values()) {
            if (hold.key().equals(key)) {
                found.add(hold);
            }
        }
        return found;
    }

    /** Every hold currently on the ship. */
    public List<ShipHold> holdsOn(UUID ship) {
        List<ShipHold> found = new ArrayList<>();
        for (ShipHold hold : holds.values()) {
            if (hold.ship().equals(ship)) {
                found.add(hold);
            }
        }
        return found;
    }

    public List<ShipHold> holds() {
        // An unmodifiable snapshot: callers may change the ledger while walking it.
        return List.copyOf(holds.values());
    }

    /** Whether any hold in the dimension has a lease that has not lapsed. */
    public boolean anyLiveHoldIn(ResourceKey<Level> dimension, long now) {
        for (ShipHold hold : holds.values()) {
            if (hold.dimension().equals(dimension) && !HoldRules.lapsed(hold.leaseUntil(), now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remember where a ship has been. The ledger is only changed and marked dirty when the record
     * differs from the one already known.
     */
    public void noteShip(ShipRecord record) {
        // known is null for a ship not yet noted. sameAs(null) is false, so a first record is
        // always stored.
        ShipRecord known = ships.get(record.ship());
        if (record.sameAs(known)) {
            return;
        }
        ships.put(record.ship(), record);
        setDirty();
    }

    @Nullable
    public ShipRecord ship(UUID ship) {
        return ships.get(ship);
    }

    /** The first noted ship whose plot contains this plot point. */
    @Nullable
    public ShipRecord shipAt(ResourceKey<Level> dimension, BlockPos plotPos) {
        // A linear scan. Where plots overlap, the ship noted earliest wins.
        for (ShipRecord ship : ships.values()) {
            if (ship.contains(dimension, plotPos)) {
                return ship;
            }
        }
        return null;
    }

    /** Drop a ship and every hold on it. */
    public void forgetShip(UUID ship) {
        boolean changed = ships.remove(ship) != null;
        // |= rather than || so the holds are removed even when the record already was.
        changed |= holds.values().removeIf(hold -> hold.ship().equals(ship));
        if (changed) {
            setDirty();
        }
    }

    /**
     * Drop a ship and the holds on it, but only those in the given dimension: the ship's record is
     * dropped only when it was noted in that dimension.
     */
    public void forgetShipIn(UUID ship, ResourceKey<Level> dimension) {
        ShipRecord record = ships.get(ship);
        // The short-circuit leaves a record noted in another dimension in place, while holds in
        // this dimension are still removed below.
        boolean changed = record != null && record.dimension().equals(dimension) && ships.remove(ship) != null;
        changed |= holds.values().removeIf(hold -> hold.ship().equals(ship) && hold.dimension().equals(dimension));
        if (changed) {
            setDirty();
        }
    }

    public List<ShipRecord> ships() {
        return List.copyOf(ships.values());
    }

    @Nullable
    public Long wakeChunk(ResourceKey<Level> dimension) {
        return wake.get(dimension);
    }

    /** Record the chunk that keeps a dimension awake, or null to clear it. */
    public void setWakeChunk(ResourceKey<Level> dimension, @Nullable Long chunk) {
        // previous is the value displaced. The ledger is marked dirty only on a real change:
        // clearing an absent entry or setting the same chunk again leaves it clean.
        Long previous = chunk == null ? wake.remove(dimension) : wake.put(dimension, chunk);
        if (previous == null ? chunk != null : !previous.equals(chunk)) {
            setDirty();
        }
    }

    /**
     * The tag names written here must match those load reads; renaming one side loses that data on
     * the next load.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag heldList = new ListTag();
        for (ShipHold hold : holds.values()) {
            heldList.add(hold.save());
        }
        tag.put("Holds", heldList);

        ListTag shipList = new ListTag();
        for (ShipRecord ship : ships.values()) {
            shipList.add(ship.save());
        }
        tag.put("Ships", shipList);

        CompoundTag wakeTag = new CompoundTag();
        wake.forEach((dimension, chunk) -> wakeTag.putLong(dimension.location().toString(), chunk));
        tag.put("Wake", wakeTag);
        return tag;
    }

    private static HoldLedger load(CompoundTag tag, HolderLookup.Provider registries) {
        HoldLedger ledger = new HoldLedger();

        ListTag heldList = tag.getList("Holds", Tag.TAG_COMPOUND);
        for (int i = 0; i < heldList.size(); i++) {
            // An entry that fails to load is skipped, so one bad entry does not discard the rest.
            ShipHold hold = ShipHold.load(heldList.getCompound(i));
            if (hold != null) {
                // Writing straight into the map rather than through putHold keeps a fresh load
                // from marking the ledger dirty.
                ledger.holds.put(new Slot(hold.key(), hold.ship()), hold);
            }
        }

        ListTag shipList = tag.getList("Ships", Tag.TAG_COMPOUND);
        for (int i = 0; i < shipList.size(); i++) {
            ShipRecord ship = ShipRecord.load(shipList.getCompound(i));
            if (ship != null) {
                ledger.ships.put(ship.ship(), ship);
            }
        }

        CompoundTag wakeTag = tag.getCompound("Wake");
        for (String id : wakeTag.getAllKeys()) {
            // Wake entries whose id does not parse as a resource location are dropped.
            ResourceKey<Level> dimension = parseDimension(id);
            if (dimension != null) {
                ledger.wake.put(dimension, wakeTag.getLong(id));
            }
        }
        return ledger;
    }

    private static @Nullable ResourceKey<Level> parseDimension(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location == null ? null : ResourceKey.create(Registries.DIMENSION, location);
    }

    /**
     * One held ship, the dimension the hold is logged in, the game time its lease runs until, and where
     * the ship was when the hold was taken.
     */
    public record ShipHold(HoldKey key, UUID ship, ResourceKey<Level> dimension, long leaseUntil,
                           double originX, double originZ) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Owner", key.owner());
            tag.putString("Purpose", key.purpose().id());
            tag.putUUID("Ship", ship);
            tag.putString("Dimension", dimension.location().toString());
            tag.putLong("Lease", leaseUntil);
            tag.putDouble("OriginX", originX);
            tag.putDouble("OriginZ", originZ);
            return tag;
        }

        static @Nullable ShipHold load(CompoundTag tag) {
            HoldPurpose purpose = HoldPurpose.byId(tag.getString("Purpose"));
            ResourceKey<Level> dimension = parseDimension(tag.getString("Dimension"));
            // An unknown purpose, an unparseable dimension or a missing UUID drops the entry.
            // Lease and origin have no check and read as 0 when absent.
            if (purpose == null || dimension == null || !tag.hasUUID("Owner") || !tag.hasUUID("Ship")) {
                return null;
            }
            return new ShipHold(
                    new HoldKey(tag.getUUID("Owner"), purpose),
                    tag.getUUID("Ship"),
                    dimension,
                    tag.getLong("Lease"),
                    tag.getDouble("OriginX"),
                    tag.getDouble("OriginZ"));
        }
    }

    /**
     * Where a ship was last noted: its dimension, the chunk range of its plot, its bounds in blocks, its
     * name and when it was seen.
     */
    public record ShipRecord(UUID ship, ResourceKey<Level> dimension, long plotMin, long plotMax,
                             double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                             String name, long seen) {
        /** Whether a plot point lies within this ship's plot chunks in the given dimension. */
        public boolean contains(ResourceKey<Level> level, BlockPos plotPos) {
            if (!dimension.equals(level)) {
                return false;
            }
            // Shifting by 4 gives the chunk. The plot bounds are packed chunk positions, inclusive
            // at both ends: plot x from 32 to 47 is chunk 2.
            int chunkX = plotPos.getX() >> 4;
            int chunkZ = plotPos.getZ() >> 4;
            return chunkX >= ChunkPos.getX(plotMin) && chunkX <= ChunkPos.getX(plotMax)
                    && chunkZ >= ChunkPos.getZ(plotMin) && chunkZ <= ChunkPos.getZ(plotMax);
        }

        /**
         * Whether {@code other} records the same dimension, plot and name, with every bound within a
         * block of this one.
         */
        boolean sameAs(@Nullable ShipRecord other) {
            // Bounds only need to agree to within a block, so a drift from 10.2 to 10.9 is the
            // same and 10.0 to 11.0 is not. seen is not compared, so a newer sighting alone does
            // not rewrite the record.
            return other != null
                    && dimension.equals(other.dimension)
                    && plotMin == other.plotMin
                    && plotMax == other.plotMax
                    && name.equals(other.name)
                    && Math.abs(minX - other.minX) < 1.0
                    && Math.abs(minZ - other.minZ) < 1.0
                    && Math.abs(maxX - other.maxX) < 1.0
                    && Math.abs(maxZ - other.maxZ) < 1.0
                    && Math.abs(minY - other.minY) < 1.0
                    && Math.abs(maxY - other.maxY) < 1.0;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Ship", ship);
            tag.putString("Dimension", dimension.location().toString());
            tag.putLong("PlotMin", plotMin);
            tag.putLong("PlotMax", plotMax);
            tag.putDouble("MinX", minX);
            tag.putDouble("MinY", minY);
            tag.putDouble("MinZ", minZ);
            tag.putDouble("MaxX", maxX);
            tag.putDouble("MaxY", maxY);
            tag.putDouble("MaxZ", maxZ);
            tag.putString("Name", name);
            tag.putLong("Seen", seen);
            return tag;
        }

        static @Nullable ShipRecord load(CompoundTag tag) {
            ResourceKey<Level> dimension = parseDimension(tag.getString("Dimension"));
            // Only ship and dimension are required. Missing bounds read as 0 and a missing name as
            // empty.
            if (dimension == null || !tag.hasUUID("Ship")) {
                return null;
            }
            return new ShipRecord(
                    tag.getUUID("Ship"),
                    dimension,
                    tag.getLong("PlotMin"),
                    tag.getLong("PlotMax"),
                    tag.getDouble("MinX"),
                    tag.getDouble("MinY"),
                    tag.getDouble("MinZ"),
                    tag.getDouble("MaxX"),
                    tag.getDouble("MaxY"),
                    tag.getDouble("MaxZ"),
                    tag.getString("Name"),
                    tag.getLong("Seen"));
        }
    }
}
