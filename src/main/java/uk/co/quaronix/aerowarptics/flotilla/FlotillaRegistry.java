package uk.co.quaronix.aerowarptics.flotilla;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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

import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Server-wide store of couplers, the flotillas keyed by flagship id, the reverse index of which
 * flagship each escort follows, and grace marks for gone couplers. Rule kept throughout: an escort
 * sits in at most one flotilla, a coupler leading a flotilla follows no one, and `following`
 * mirrors every flotilla's escort list.
 */
public class FlotillaRegistry extends SavedData {

    private static final String FILE_ID = "aerowarptics_flotillas";

    /**
     * Cap on pending join requests held per flagship.
     */
    public static final int MAX_REQUESTS = 16;

    /**
     * Linked maps keep insertion order, so saves are written in a stable order and ties in
     * flagshipsNear and pendingWith resolve the same way each time.
     */
    private final Map<UUID, CouplerRecord> couplers = new LinkedHashMap<>();
    private final Map<UUID, Flotilla> flotillas = new LinkedHashMap<>();
    /**
     * Derived index, never saved: load() rebuilds it from the flotillas' escort lists. Every add
     * or remove of an escort must update it too.
     */
    private final Map<UUID, UUID> following = new HashMap<>();
    /**
     * Couplers that are gone, and since when. Entries are cleared by sweep() once the grace has passed, so transient unloads and moves do not shed a
     * flotilla.
     */
    private final Map<UUID, Long> gone = new LinkedHashMap<>();
    /**
     * Starts empty on every load, since save() leaves it out.
     */
    private final FoldLog folds = new FoldLog();

    public static SavedData.Factory<FlotillaRegistry> factory() {
        return new SavedData.Factory<>(FlotillaRegistry::new, FlotillaRegistry::load, null);
    }

    /**
     * Server-wide, on the overworld: every dimension's couplers coexist in one registry.
     */
    public static FlotillaRegistry get(MinecraftServer server) {
        // Stored on the overworld, so all dimensions share one file. computeIfAbsent loads the
        // file or creates an empty registry.
        return server.overworld().getDataStorage().computeIfAbsent(factory(), FILE_ID);
    }

    public static FlotillaRegistry get(ServerLevel level) {
        return get(level.getServer());
    }

    public FoldLog folds() {
        return folds;
    }

    @Nullable
    public CouplerRecord coupler(UUID id) {
        return id == null ? null : couplers.get(id);
    }

    public Collection<CouplerRecord> couplers() {
        return Collections.unmodifiableCollection(couplers.values());
    }

    /**
     * Track a coupler, filed as what it currently is. Returns any escorts released when a flagship demoted.
     */
    public List<UUID> track(CouplerRecord record) {
        CouplerRecord prior = couplers.put(record.id(), record);
        // Tracking a coupler again within its grace cancels the gone mark, so a coupler that was
        // only moved or reloaded keeps its flotilla.
        if (gone.remove(record.id()) != null) {
            setDirty();
        }
        List<UUID> released = List.of();
        // A flagship demoted to another role loses its flotilla. The released escorts are returned
        // so the caller can announce them.
        if (record.role() != CouplerRole.FLAGSHIP && flotillas.containsKey(record.id())) {
            released = disband(record.id());
        }
        // A flagship can neither wait on nor follow another flagship, so any request and
        // membership are dropped before its own flotilla is ensured.
        if (record.role() == CouplerRole.FLAGSHIP) {
            withdraw(record.id());
            UUID lead = following.get(record.id());
            if (lead != null) {
                breakOff(record.id());
            }
            flotillas.computeIfAbsent(record.id(), Flotilla::new);
        }
        // A re-track with an identical record does not dirty the file, unless the gone mark was
        // cleared above.
        if (prior == null || !prior.sameAs(record)) {
            setDirty();
        }
        return released;
    }

    /**
     * Deliberate discard of a coupler's record. Disbands anything it led and any pending requests it holds, and returns escorts it was leading (so the caller
     * can announce them).
     */
    public List<UUID> forget(UUID id) {
        // couplers.remove runs first in every case. An id unknown to all three maps returns early
        // without dirtying the file.
        if (couplers.remove(id) == null && !flotillas.containsKey(id) && !following.containsKey(id)) {
            return List.of();
        }
        List<UUID> released = disband(id);
        breakOff(id);
        withdraw(id);
        gone.remove(id);
        setDirty();
        return released;
    }

    /**
     * The coupler has gone (unloaded or broken) at {@code pos}. Starts its grace period instead of forgetting it: see sweep(). No-op if the record is gone or
     * belongs somewhere else, so a dying entity cannot undo who a migrated coupler became.
     */
    public void markGone(UUID id, ResourceKey<Level> dimension, BlockPos pos, long now) {
        CouplerRecord record = couplers.get(id);
        // A mark only counts if the coupler is still filed at this dimension and position. Once
        // re-tracked elsewhere, the old entity's death is ignored.
        if (record == null || !record.dimension().equals(dimension) || !record.pos().equals(pos)) {
            return;
        }
        Trace.log("fleet", "coupler {} at {} gone - kept for its grace in case a crossing or an assembly is moving it", id, Trace.pos(pos));
        // Marking again overwrites the time, which restarts the grace.
        gone.put(id, now);
        setDirty();
    }

    public boolean isGone(UUID id) {
        return gone.containsKey(id);
    }

    /**
     * A coupler that lapsed, with what it led and who it followed. The record itself is returned so the caller can name it after the registry entry is
     * cleared.
     */
    public record Forgotten(CouplerRecord record, @Nullable UUID followed, List<UUID> released) {
        @Nullable
        public UUID followed() {
            return followed;
        }
    }

    /**
     * Forget every coupler that has been gone at least {@code grace} ticks. Called periodically by FlotillaUpkeep; without it a dead coupler would leak
     * forever.
     */
    public List<Forgotten> sweep(long now, long grace) {
        if (gone.isEmpty()) {
            return List.of();
        }
        List<Forgotten> out = new ArrayList<>();
        // Iterates a copy because forget() removes entries from `gone` during the loop.
        for (Map.Entry<UUID, Long> entry : List.copyOf(gone.entrySet())) {
            // Kept while younger than the grace: marked at 1000 with grace 200, the coupler lapses
            // at the first sweep with now ≥ 1200.
            if (now - entry.getValue() < grace) {
                continue;
            }
            UUID id = entry.getKey();
            gone.remove(id);
            // Read before forget(), which clears both the record and the following entry.
            CouplerRecord record = couplers.get(id);
            UUID followed = following.get(id);
            List<UUID> released = forget(id);
            Trace.log("fleet", "coupler {} forgotten after {}t gone: it followed {}, released {} escort(s)",
                id, now - entry.getValue(), followed, released.size());
            // A lapsed id with no record is forgotten without a notice.
            if (record != null) {
                out.add(new Forgotten(record, followed, released));
            }
        }
        setDirty();
        return out;
    }

    // ---- joining ------------------------------------------------------------------------------

    /**
     * Flagships within {@code range} of a point, nearest first, excluding the ship at that point (the coupler might be a flagship itself).
     */
    public List<CouplerRecord> flagshipsNear(ResourceKey<Level> dimension,
        double x, double y, double z, double range, @Nullable UUID ownShip) {
        // Squared distances avoid a square root: range 16 gives 256.
        double reachSqr = range * range;
        List<CouplerRecord> out = new ArrayList<>();
        for (CouplerRecord record : couplers.values()) {
            if (record.role() != CouplerRole.FLAGSHIP || !record.dimension().equals(dimension)) {
                continue;
            }
            // Flagships with no ship are never offered. A null ownShip excludes nothing.
            if (record.ship() == null || record.ship().equals(ownShip) || record.distanceSqr(x, y, z) > reachSqr) {
                continue;
            }
            out.add(record);
        }
        // List.sort is stable, so flagships at equal distance keep registry order.
        out.sort(Comparator.comparingDouble(r -> r.distanceSqr(x, y, z)));
        return out;
    }

    @Nullable
    public Flotilla led(UUID flagship) {
        return flagship == null ? null : flotillas.get(flagship);
    }

    /**
     * The flagship a coupler follows, or null if it follows no one.
     */
    @Nullable
    public UUID flagshipOf(UUID escort) {
        return escort == null ? null : following.get(escort);
    }

    /**
     * The flotilla involved with this coupler: the one it leads, or else the one it follows.
     */
    @Nullable
    public Flotilla flotillaOf(UUID coupler) {
        // The flotilla it leads comes first; under the invariant a leader follows no one anyway.
        Flotilla led = flotillas.get(coupler);
        if (led != null) {
            return led;
        }
        UUID flagship = following.get(coupler);
        return flagship == null ? null : flotillas.get(flagship);
    }

    /**
     * The flagship this escort has asked (and is waiting on), or null if it has no request out.
     */
    @Nullable
    public UUID pendingWith(UUID escort) {
        // Linear scan over all flotillas. At most one request per escort stands, so the first
        // match is the only one.
        for (Flotilla flotilla : flotillas.values()) {
            if (flotilla.requests().contains(escort)) {
                return flotilla.flagship();
            }
        }
        return null;
    }

    /**
     * Escort asks to join. Admitted at once when {@code admit} is set and room remains; otherwise recorded as asked and left to the flagship. Any older
     * request of this escort is withdrawn.
     */
    public JoinResult request(UUID escort, UUID flagship, boolean admit, FormationSlot slot, int cap) {
        JoinResult result = tryRequest(escort, flagship, admit, slot, cap);
        Trace.log("fleet", "escort {} asked to join flagship {}{} -> {} (cap {})",
            escort, flagship, admit ? " (auto-accept)" : "", result, cap < 0 ? "unlimited" : cap);
        return result;
    }

    private JoinResult tryRequest(UUID escort, UUID flagship, boolean admit, FormationSlot slot, int cap) {
        CouplerRecord follower = couplers.get(escort);
        CouplerRecord lead = couplers.get(flagship);
        if (follower == null || lead == null) {
            return JoinResult.UNKNOWN;
        }
        if (follower.role() != CouplerRole.ESCORT) {
            return JoinResult.NOT_AN_ESCORT;
        }
        if (lead.role() != CouplerRole.FLAGSHIP) {
            return JoinResult.NOT_A_FLAGSHIP;
        }
        // Two couplers on the same ship cannot form a flotilla. An escort with no ship fails only
        // on an equal id.
        if (escort.equals(flagship) || (follower.ship() != null && follower.ship().equals(lead.ship()))) {
            return JoinResult.SAME_SHIP;
        }
        UUID current = following.get(escort);
        if (current != null) {
            // An escort already in a flotilla keeps it and any request unchanged.
            return current.equals(flagship) ? JoinResult.ALREADY_MEMBER : JoinResult.IN_ANOTHER;
        }
        // Saying it again withdraws any older request; at most one stands
        Flotilla target = flotillas.computeIfAbsent(flagship, Flotilla::new);
        // The older request is dropped before any cap check, so a FULL or TOO_MANY_REQUESTS result
        // still leaves no request standing. Re-asking the same flagship therefore never counts
        // against its own slot.
        withdraw(escort);
        if (admit) {
            if (!FlotillaRules.hasRoom(target.escorts().size(), cap)) {
                return JoinResult.FULL;
            }
            join(target, escort, slot);
            return JoinResult.JOINED;
        }
        // With MAX_REQUESTS 16, the 17th distinct waiting escort is turned away.
        if (target.requests().size() >= MAX_REQUESTS) {
            return JoinResult.TOO_MANY_REQUESTS;
        }
        target.addRequest(escort);
        setDirty();
        return JoinResult.REQUESTED;
    }

    /**
     * The flagship takes a requesting escort in, with the given slot.
     */
    public JoinResult accept(UUID flagship, UUID escort, FormationSlot slot, int cap) {
        JoinResult result = tryAccept(flagship, escort, slot, cap);
        Trace.log("fleet", "flagship {} accepted escort {} -> {}", flagship, escort, result);
        return result;
    }

    private JoinResult tryAccept(UUID flagship, UUID escort, FormationSlot slot, int cap) {
        Flotilla flotilla = flotillas.get(flagship);
        // Only an outstanding request can be accepted. The flagship having no flotilla also gives
        // UNKNOWN.
        if (flotilla == null || !flotilla.requests().contains(escort)) {
            return JoinResult.UNKNOWN;
        }
        CouplerRecord follower = couplers.get(escort);
        if (follower == null || follower.role() != CouplerRole.ESCORT) {
            // Unknown or no longer an escort: drop the request
            flotilla.removeRequest(escort);
            setDirty();
            return JoinResult.UNKNOWN;
        }
        if (following.containsKey(escort)) {
            // Joined elsewhere meanwhile - stale request
            flotilla.removeRequest(escort);
            setDirty();
            return JoinResult.IN_ANOTHER;
        }
        // FULL leaves the request standing, so it can be accepted once room frees.
        if (!FlotillaRules.hasRoom(flotilla.escorts().size(), cap)) {
            return JoinResult.FULL;
        }
        flotilla.removeRequest(escort);
        join(flotilla, escort, slot);
        return JoinResult.JOINED;
    }

    /**
     * The flagship turns a requesting escort away.
     */
    public boolean refuse(UUID flagship, UUID escort) {
        Flotilla flotilla = flotillas.get(flagship);
        if (flotilla == null || !flotilla.removeRequest(escort)) {
            return false;
        }
        setDirty();
        return true;
    }

    /**
     * Flagship ejects an escort.
     */
    public boolean castOff(UUID flagship, UUID escort) {
        Flotilla flotilla = flotillas.get(flagship);
        if (flotilla == null || !flotilla.remove(escort)) {
            return false;
        }
        Trace.log("fleet", "flagship {} cast off escort {}", flagship, escort);
        // Keeps the reverse index in step with the flotilla.
        following.remove(escort);
        setDirty();
        return true;
    }

    /**
     * Escort leaves the flotilla it was in.
     */
    public boolean breakOff(UUID escort) {
        // Logged before removal so the former flagship is still readable.
        Trace.log("fleet", "escort {} broke off from {}", escort, following.get(escort));
        boolean changed = false;
        UUID flagship = following.remove(escort);
        if (flagship != null) {
            Flotilla flotilla = flotillas.get(flagship);
            if (flotilla != null) {
                flotilla.remove(escort);
            }
            changed = true;
        }
        // Leaving also drops any pending request. Returns true if either the membership or a
        // request changed.
        changed |= withdraw(escort);
        if (changed) {
            setDirty();
        }
        return changed;
    }

    /**
     * Reassign an escort's slot in its flotilla.
     */
    public boolean setSlot(UUID flagship, UUID escort, FormationSlot slot) {
        Flotilla flotilla = flotillas.get(flagship);
        if (flotilla == null || !flotilla.setSlot(escort, slot)) {
            return false;
        }
        setDirty();
        return true;
    }

    public void setAutoAccept(UUID flagship, boolean value) {
        Flotilla flotilla = flotillas.get(flagship);
        if (flotilla != null && flotilla.autoAccept() != value) {
            flotilla.setAutoAccept(value);
            setDirty();
        }
    }

    public void setBeaconCallsAll(UUID flagship, boolean value) {
        Flotilla flotilla = flotillas.get(flagship);
        if (flotilla != null && flotilla.beaconCallsAll() != value) {
            flotilla.setBeaconCallsAll(value);
            setDirty();
        }
    }

    public void setSharedRift(UUID flagship, boolean value) {
        Flotilla flotilla = flotillas.get(flagship);
        if (flotilla != null && flotilla.sharedRift() != value) {
            flotilla.setSharedRift(value);
            setDirty();
        }
    }

    /**
     * Flagship disbands its flotilla. Returns the escorts released (their coupler ids).
     */
    public List<UUID> disband(UUID flagship) {
        // Pending requests live in the Flotilla, so they are discarded along with it.
        Flotilla flotilla = flotillas.remove(flagship);
        if (flotilla == null) {
            return List.of();
        }
        List<UUID> released = new ArrayList<>();
        for (Flotilla.Member member : flotilla.escorts()) {
            following.remove(member.coupler());
            released.add(member.coupler());
        }
        Trace.log("fleet", "flotilla of {} disbanded, {} escort(s) released", flagship, released.size());
        setDirty();
        return released;
    }

    /**
     * Callers have already checked the role and the room. Both sides of the membership are written
     * together.
     */
    private void join(Flotilla flotilla, UUID escort, FormationSlot slot) {
        flotilla.add(new Flotilla.Member(escort, slot));
        following.put(escort, flotilla.flagship());
        setDirty();
    }

    /**
     * Remove an id from every flotilla's pending list.
     */
    private boolean withdraw(UUID coupler) {
        boolean any = false;
        for (Flotilla flotilla : flotillas.values()) {
            any |= flotilla.removeRequest(coupler);
        }
        return any;
    }

    // ---- persistence --------------------------------------------------------------------------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag records = new ListTag();
        for (CouplerRecord record : couplers.values()) {
            records.add(record.save());
        }
        tag.put("Couplers", records);
        ListTag fleets = new ListTag();
        for (Flotilla flotilla : flotillas.values()) {
            fleets.add(flotilla.save());
        }
        tag.put("Flotillas", fleets);
        ListTag missing = new ListTag();
        for (Map.Entry<UUID, Long> entry : gone.entrySet()) {
            CompoundTag mark = new CompoundTag();
            mark.putUUID("Id", entry.getKey());
            mark.putLong("Since", entry.getValue());
            missing.add(mark);
        }
        // `following` is not written; load() rebuilds it.
        tag.put("Gone", missing);
        // The fold log is not saved
        return tag;
    }

    private static FlotillaRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        FlotillaRegistry registry = new FlotillaRegistry();
        // A missing key yields an empty list, so a tag lacking any section loads with that section
        // empty.
        ListTag records = tag.getList("Couplers", Tag.TAG_COMPOUND);
        for (int i = 0; i < records.size(); i++) {
            CouplerRecord record = CouplerRecord.load(records.getCompound(i));
            if (record != null) {
                registry.couplers.put(record.id(), record);
            }
        }
        ListTag fleets = tag.getList("Flotillas", Tag.TAG_COMPOUND);
        for (int i = 0; i < fleets.size(); i++) {
            Flotilla flotilla = Flotilla.load(fleets.getCompound(i));
            if (flotilla == null) {
                continue;
            }
            // One flotilla per flagship: a later duplicate entry is skipped
            if (registry.flotillas.containsKey(flotilla.flagship())) {
                continue;
            }
            registry.flotillas.put(flotilla.flagship(), flotilla);
        }
        ListTag missing = tag.getList("Gone", Tag.TAG_COMPOUND);
        for (int i = 0; i < missing.size(); i++) {
            CompoundTag mark = missing.getCompound(i);
            // Marks for couplers with no loaded record are dropped.
            if (mark.hasUUID("Id") && registry.couplers.containsKey(mark.getUUID("Id"))) {
                // The time is kept as recorded: after a long downtime the grace may already be spent and the first sweep forgets the coupler at once.
                registry.gone.put(mark.getUUID("Id"), mark.getLong("Since"));
            }
        }
        // Rebuild the reverse index, dropping anything structurally impossible:
        // an escort listed by two flagships keeps the first; an escort leading a flotilla of its own is removed as an escort.
        for (Flotilla flotilla : registry.flotillas.values()) {
            // Iterates a copy because invalid members are removed inside the loop. Which duplicate
            // survives depends on flotilla load order.
            for (Flotilla.Member member : List.copyOf(flotilla.escorts())) {
                UUID coupler = member.coupler();
                if (registry.following.containsKey(coupler) || registry.flotillas.containsKey(coupler)) {
                    flotilla.remove(coupler);
                    continue;
                }
                registry.following.put(coupler, flotilla.flagship());
            }
        }
        return registry;
    }
}
