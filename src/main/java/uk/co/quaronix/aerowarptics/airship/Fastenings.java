package uk.co.quaronix.aerowarptics.airship;

import com.simibubi.create.content.contraptions.chassis.StickerBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.compat.simulated.SimulatedTies;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Finds the fastenings on an airship's vessel, and for each one where its other end sits.
 */
public final class Fastenings {

    /** how far around the vessel to look for outside stickers */
    private static final double STICKER_REACH = 2.0;

    /** probes switched off for the session after a linkage error */
    private static final Set<String> BROKEN = ConcurrentHashMap.newKeySet();

    private Fastenings() {}

    /**
     * Every fastening on {@code airship}'s vessel.
     */
    public static List<Fastening> of(Airship airship) {
        // Membership is snapshotted once, so every check below sees the same vessel.
        Vessel vessel = Vessel.of(airship);
        List<Fastening> found = new ArrayList<>();

        SubLevelPhysicsSystem physics = airship.physics();
        // Listed first with a GROUND end and no position. It holds regardless of end.
        if (physics != null && physics.getPaused()) {
            found.add(new Fastening(Fastening.Kind.PHYSICS_PAUSED, Fastening.End.GROUND, null));
        }

        // Run through probe, so a linkage error from the sticker mod switches off only this check.
        probe("sticker", () -> stickers(vessel, found));

        // Ties are appended after stickers. Since worst keeps the first of equal ranks, this order
        // decides ties.
        SimulatedTies.collect(vessel, found);

        return found;
    }

    /**
     * The {@linkplain Fastening#worst worst} fastening holding {@code airship}, if any.
     */
    public static Optional<Fastening> holding(Airship airship) {
        return Fastening.worst(of(airship));
    }

    /**
     * Runs one check, switching it off for the session if it throws a {@link LinkageError}; other errors are not
     * caught.
     */
    public static void probe(String name, Runnable probe) {
        // Checks are switched off by name, so two checks sharing a name share one switch. A
        // switched-off check stays off until the process ends.
        if (BROKEN.contains(name)) return;

        try {
            probe.run();
        } catch (LinkageError error) {
            // Recorded before the warning, so later calls skip the check at once.
            BROKEN.add(name);
            Trace.warn("launch", "the {} check is off for this session - its mod no longer matches: {}", name,
                    error.toString());
        }
    }

    // ==== Sticker ====

    /**
     * Stickers on the vessel's members, then stickers around the vessel - in world chunks and on other sublevels -
     * that are stuck to it.
     */
    private static void stickers(Vessel vessel, List<Fastening> into) {
        // Stickers on the vessel itself. The end comes from where the stuck-to block lies, and the
        // position is turned into world space.
        for (Airship member : vessel.members()) {
            for (StickerBlockEntity sticker : member.machines(StickerBlockEntity.class)) {
                BlockPos attached = stuckTo(vessel.level(), sticker);
                // A sticker that saves no constraint is not stuck to anything.
                if (attached == null) continue;

                into.add(new Fastening(Fastening.Kind.STICKER, vessel.endAt(attached),
                        vessel.world(member, sticker.getBlockPos())));
            }
        }

        // The vessel's combined world bounds, widened by two blocks on every side.
        BoundingBox3d reach = new BoundingBox3d(vessel.worldBounds()).expand(STICKER_REACH);
        ServerLevel level = vessel.level();

        // only chunks already loaded are searched
        int minX = (int) Math.floor(reach.minX()) >> 4, maxX = (int) Math.floor(reach.maxX()) >> 4;
        // Floor before the cast so negative coordinates round down. x = -0.5 gives block -1 and
        // chunk -1, where a plain cast would give chunk 0.
        int minZ = (int) Math.floor(reach.minZ()) >> 4, maxZ = (int) Math.floor(reach.maxZ()) >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk != null) stuckFromOutside(vessel, chunk.getBlockEntities().values(), null, into);
            }
        }

        // Sublevels whose bounds meet the reach. Members of this vessel are skipped, because their
        // stickers were already counted above.
        for (SubLevel sub : Sable.HELPER.getAllIntersecting(level, reach)) {
            if (!(sub instanceof ServerSubLevel server) || server.isRemoved() || vessel.contains(server)) continue;

            Airship other = Airship.of(server);
            stuckFromOutside(vessel, other.machines(StickerBlockEntity.class), other, into);
        }
    }

    /**
     * The stickers among {@code candidates} stuck to one of {@code vessel}'s members.
     *
     * @param on the airship {@code candidates} belong to, or {@code null} for plain chunk block entities
     */
    private static void stuckFromOutside(
            Vessel vessel, Iterable<? extends BlockEntity> candidates, @Nullable Airship on, List<Fastening> into) {

        for (BlockEntity blockEntity : candidates) {
            // Only live stickers count. Other block entities are ignored.
            if (!(blockEntity instanceof StickerBlockEntity sticker) || sticker.isRemoved()) continue;

            BlockPos attached = stuckTo(vessel.level(), sticker);
            // Only stickers stuck to a member of this vessel count. The end then records where the
            // sticker itself sits.
            if (attached == null || vessel.endAt(attached) != Fastening.End.CARRIED) continue;

            // A chunk sticker's position is already a world position. One on another sublevel is
            // turned from that sublevel's plot into world space.
            into.add(new Fastening(Fastening.Kind.STICKER,
                    on == null ? Fastening.End.GROUND : Fastening.End.OTHER_SHIP,
                    on == null ? sticker.getBlockPos() : vessel.world(on, sticker.getBlockPos())));
        }
    }

    /**
     * The block a sticker is stuck to, read from the constraint it saves, or {@code null} if it has none.
     */
    @Nullable
    private static BlockPos stuckTo(ServerLevel level, StickerBlockEntity sticker) {
        // The constraint is read by saving the whole block entity, so every call builds a full
        // tag.
        CompoundTag nbt = sticker.saveWithoutMetadata(level.registryAccess());
        if (!nbt.contains("SableConstraint")) return null;

        CompoundTag joint = nbt.getCompound("SableConstraint");
        // CompoundTag yields 0 for a missing X, Y or Z key.
        return new BlockPos(joint.getInt("X"), joint.getInt("Y"), joint.getInt("Z"));
    }

    /**
     * An airship's vessel: the airships linked with it.
     */
    public static final class Vessel {

        private final ServerLevel level;

        private final List<Airship> members;

        /** members by their sublevel id */
        private final Map<UUID, Airship> byId;

        /** members' sublevels, by identity */
        private final Set<SubLevel> subLevels;

        private Vessel(ServerLevel level, List<Airship> members) {
            this.level = level;
            this.members = members;
            this.byId = new HashMap<>();
            // Sublevels are compared by identity, not equals.
            this.subLevels = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Airship member : members) {
                // With duplicate ids, the later member replaces the earlier one in byId.
                byId.put(member.uuid(), member);
                subLevels.add(member.subLevel());
            }
        }

        public static Vessel of(Airship airship) {
            // List.copyOf takes an unmodifiable copy, so later changes to the airship's own vessel
            // list do not reach this snapshot. It also rejects null members.
            return new Vessel(airship.level(), List.copyOf(airship.vessel()));
        }

        public ServerLevel level() {
            return level;
        }

        public List<Airship> members() {
            return members;
        }

        public boolean contains(SubLevel subLevel) {
            return subLevels.contains(subLevel);
        }

        public boolean contains(@Nullable UUID subLevel) {
            return subLevel != null && byId.containsKey(subLevel);
        }

        @Nullable
        public Airship member(@Nullable UUID subLevel) {
            return subLevel == null ? null : byId.get(subLevel);
        }

        /**
         * The end a sublevel id stands for: ground for none, carried for a member, another ship otherwise.
         */
        public Fastening.End endOf(@Nullable UUID subLevel) {
            if (subLevel == null) return Fastening.End.GROUND;

            return byId.containsKey(subLevel) ? Fastening.End.CARRIED : Fastening.End.OTHER_SHIP;
        }

        /**
         * The end the sublevel containing {@code pos} stands for, or ground if none contains it.
         */
        public Fastening.End endAt(BlockPos pos) {
            SubLevel containing = Sable.HELPER.getContaining(level, pos);
            // A position inside no sublevel is treated as ground.
            return containing == null ? Fastening.End.GROUND : endOf(containing.getUniqueId());
        }

        /**
         * A plot position on {@code on}, as the world block its center lies in.
         */
        public BlockPos world(Airship on, BlockPos plot) {
            // The block center is carried rather than its corner, so a rotation does not tip the
            // result into a neighboring block.
            return BlockPos.containing(on.toWorld(Vec3.atCenterOf(plot)));
        }

        public BoundingBox3dc worldBounds() {
            // Seeded from the first member, so the vessel must have at least one member, or
            // getFirst throws.
            BoundingBox3d box = new BoundingBox3d(members.getFirst().worldBounds());
            for (Airship member : members) {
                box.expandTo(member.worldBounds());
            }
            return box;
        }
    }
}
