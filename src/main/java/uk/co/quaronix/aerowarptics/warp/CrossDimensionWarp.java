package uk.co.quaronix.aerowarptics.warp;

import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.AeroWarptics;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.compat.dimensionalsable.DimensionalSableBridge;
import uk.co.quaronix.aerowarptics.compat.simulated.CarriedRopes;
import uk.co.quaronix.aerowarptics.rail.RailCorridor;
import uk.co.quaronix.aerowarptics.trace.Trace;

/**
 * Moving a vessel into another dimension, by handing it to Dimensional Sable.
 *
 * <p>A vessel with a rope fastened to it is refused, because Dimensional Sable does not move
 * ropes. Running bearings are assembled again after the crossing, and riders are seated again
 * on their vehicles.
 *
 * <p>Dimensional Sable is optional: nothing here names it outside {@link DimensionalSableBridge},
 * so when it is missing the warp stays inside its own dimension.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class CrossDimensionWarp {
    /**
     * Holds only static helpers and the server-tick queues. It is never instantiated.
     */
    private CrossDimensionWarp() {}

    /** A bearing that was running, due to be assembled again after a short delay. */
    private record Reassembly(ResourceKey<Level> dimension, BlockPos pos, int[] ticksLeft) {}

    /**
     * Filled by warp calls and drained on the server tick. It is cleared when the server stops so
     * entries do not outlive the server.
     */
    private static final List<Reassembly> REASSEMBLE = new ArrayList<>();

    /** A ship whose machines get their rotation back after a few ticks. */
    private record Relink(ResourceKey<Level> dimension, BlockPos aboard, int[] ticksLeft) {}

    private static final List<Relink> RELINK = new ArrayList<>();

    private static final int RELINK_AFTER_TICKS = 5;

    /**
     * Never reset, so the missing-mod warning appears at most once per run, even across server
     * restarts.
     */
    private static boolean warnedMissing;

    /** Whether the config allows crossing and Dimensional Sable is installed; warns once if not. */
    public static boolean isSupported() {
        if (!AWConfig.ALLOW_CROSS_DIMENSION_WARP.get()) return false;
        if (DimensionalSableBridge.available()) return true;
        if (!warnedMissing) {
            warnedMissing = true;
            AeroWarptics.LOGGER.warn(
                "permissions.allowCrossDimensionWarp is on, but Dimensional Sable ({}) is not "
                    + "installed - warps will stay in their own dimension.",
                "dimensional_sable");
        }
        return false;
    }

    /** Whether {@code destination} is a different world our plot grid can walk to. */
    public static boolean joined(ServerLevel source, ServerLevel destination) {
        if (!isSupported() || source == destination) return false;
        // A rail corridor is never a crossing destination.
        if (RailCorridor.isCorridor(destination)) return false;
        ServerSubLevelContainer from = SubLevelContainer.getContainer(source);
        ServerSubLevelContainer to = SubLevelContainer.getContainer(destination);
        // Both levels need a plot grid, and their log plot sizes must match. A level without a
        // container is never joined.
        return from != null && to != null && from.getLogPlotSize() == to.getLogPlotSize();
    }

    /** The physical reasons a cross-dimension warp cannot start; {@code NONE} means it can. */
    public static WarpFailure preflight(Airship airship, ServerLevel destination) {
        if (!isSupported()) {
            Trace.log("crossing",
                "crossing into {} unsupported: permissions.allowCrossDimensionWarp is off or "
                    + "Dimensional Sable is not installed",
                destination.dimension().location());
            return WarpFailure.DIMENSION_UNSUPPORTED;
        }
        ServerLevel sourceLevel = airship.level();
        ServerSubLevelContainer source = SubLevelContainer.getContainer(sourceLevel);
        ServerSubLevelContainer target = SubLevelContainer.getContainer(destination);
        // This repeats the checks in joined(), but it also logs which of them failed.
        if (source == null || target == null || sourceLevel == destination
            || source.getLogPlotSize() != target.getLogPlotSize()) {
            Trace.log("crossing", "crossing {} -> {} unsupported: {}",
                sourceLevel.dimension().location(), destination.dimension().location(),
                source == null || target == null ? "no Sable plot grid there"
                : sourceLevel == destination ? "same level"
                : "plot sizes differ (" + source.getLogPlotSize() + " vs "
                    + target.getLogPlotSize() + ")");
            return WarpFailure.DIMENSION_UNSUPPORTED;
        }
        List<ServerSubLevel> members = members(airship);
        // Refuse before anything moves when a rope is fastened to any part of the vessel.
        Set<UUID> vessel = new HashSet<>();
        for (ServerSubLevel member : members) vessel.add(member.getUniqueId());
        if (CarriedRopes.anyTouching(sourceLevel, vessel)) {
            Trace.log("crossing",
                "crossing into {} refused: a rope is fastened to the vessel, and Dimensional "
                    + "Sable does not move ropes",
                destination.dimension().location());
            return WarpFailure.DIMENSION_ROPED;
        }
        // Each part takes its own plot, so count the parts against the free plot slots.
        int side = 1 << target.getLogSideLength();
        int free = side * side - target.getOccupancy().cardinality();
        if (free < members.size()) {
            Trace.log("crossing", "crossing into {} has no room: {} part(s) to move, {} free plot "
                + "slot(s) of {}", destination.dimension().location(), members.size(), free,
                side * side);
            return WarpFailure.DIMENSION_NO_ROOM;
        }
        // Every part's height must fit within the destination's sections.
        for (ServerSubLevel member : members) {
            BoundingBox3ic hull = member.getPlot().getBoundingBox();
            // A part with no bounding box is not checked for height.
            if (hull == null) continue;
            // Heights are measured from the source's floor and compared against the destination's
            // section count.
            if (!fits(hull.minY(), hull.maxY(), sourceLevel.getMinBuildHeight(),
                destination.getSectionsCount())) {
                Trace.log("crossing", "crossing into {}: part {} spans y {}..{}, which does not "
                    + "fit {} sections there", destination.dimension().location(),
                    member.getUniqueId(), hull.minY(), hull.maxY(),
                    destination.getSectionsCount());
                return WarpFailure.DIMENSION_TOO_TALL;
            }
        }
        return WarpFailure.NONE;
    }

    /**
     * Whether a y range, measured in sections from the source's floor, fits within the
     * destination's number of sections.
     */
    public static boolean fits(int minY, int maxY, int sourceFloor, int destinationSections) {
        // floorDiv keeps a y below the floor negative. With a floor of -64, y -65 gives section -1
        // and fails. Truncating division would give 0 and pass. For y -64..255 the sections are
        // 0..19, so the destination needs at least 20.
        int lowest = Math.floorDiv(minY - sourceFloor, 16);
        int highest = Math.floorDiv(maxY - sourceFloor, 16);
        return lowest >= 0 && highest < destinationSections;
    }

    /** The positions of the vessel's bearings that are running, to be assembled again later. */
    public static List<BlockPos> runningBearings(Airship airship) {
        List<BlockPos> running = new ArrayList<>();
        for (MechanicalBearingBlockEntity bearing :
            airship.machines(MechanicalBearingBlockEntity.class)) {
            if (bearing.isRunning()) running.add(bearing.getBlockPos().immutable());
        }
        return running;
    }

    /**
     * Hands the vessel to Dimensional Sable, then sees its riders mounted again.
     *
     * <p>Returns {@link WarpFailure#NONE} on success, and the reason otherwise. On failure any
     * copies left in the destination are removed and the bearings are assembled again in the
     * source dimension.
     */
    public static WarpFailure cross(
        Airship airship,
        ServerLevel destination,
        Vector3dc origin,
        List<BlockPos> bearings) {
        // Preflight runs again here, so a refusal returns before anything has moved and always
        // leaves a logged reason.
        WarpFailure ready = preflight(airship, destination);
        if (ready.isFailure()) {
            refused(airship, destination, ready);
            return ready;
        }
        ServerLevel sourceLevel = airship.level();
        ServerSubLevelContainer target = SubLevelContainer.getContainer(destination);

        // Sub-levels already in the destination, so a failed warp removes only its own copies.
        Set<UUID> alreadyThere = new HashSet<>();
        for (ServerSubLevel existing : target.getAllSubLevels()) {
            alreadyThere.add(existing.getUniqueId());
        }
        // Remember the seating, because the warp removes the riders along with the vessel.
        Map<UUID, UUID> seated = seated(airship);
        UUID ship = airship.uuid();
        long started = System.nanoTime();
        int parts;
        try {
            parts = DimensionalSableBridge.warp(airship.subLevel(), destination,
                new Vector3d(origin));
        } catch (VirtualMachineError e) {
            throw e;
        } catch (Throwable failed) {
            AeroWarptics.LOGGER.error("Dimensional Sable could not move {} into {}", airship,
                    destination.dimension().location(), failed);
            // This iterates a copy because removeSubLevel changes the live collection.
            for (ServerSubLevel copy : List.copyOf(target.getAllSubLevels())) {
                if (!alreadyThere.contains(copy.getUniqueId())) {
                    target.removeSubLevel(copy, SubLevelRemovalReason.REMOVED);
                }
            }
            // The vessel is still in the source, so its bearings are queued there.
            reassembleLater(sourceLevel.dimension(), bearings);
            refused(airship, destination, WarpFailure.RELOCATION_FAILED);
            return WarpFailure.RELOCATION_FAILED;
        }
        // A warp that returns without throwing but moved no parts is also a failure.
        if (parts <= 0) {
            AeroWarptics.LOGGER.error("Dimensional Sable moved nothing when asked to move {} into "
                    + "{}", airship, destination.dimension().location());
            reassembleLater(sourceLevel.dimension(), bearings);
            refused(airship, destination, WarpFailure.RELOCATION_FAILED);
            return WarpFailure.RELOCATION_FAILED;
        }
        // Runs only after a successful warp, once the riders have arrived in the destination.
        seatAgain(seated, destination);
        WarpTrace.crossDimension(ship, sourceLevel.dimension().location().toString(),
                destination.dimension().location().toString(), parts, bearings.size(),
                (System.nanoTime() - started) / 1000L);
        return WarpFailure.NONE;
    }

    /** Queues the bearings at {@code positions} to be assembled again after a couple of ticks. */
    public static void reassembleLater(
        ResourceKey<Level> dimension, List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            // Counted down each post-tick. A value of 2 makes assembly happen on the second tick
            // after queueing.
            REASSEMBLE.add(new Reassembly(dimension, pos, new int[]{2}));
        }
    }

    /** Whether a machine has neither speed nor a rotation source. */
    public static boolean lostItsRotation(float theoreticalSpeed, boolean hasSource) {
        // The speed must be exactly zero. Any nonzero speed, even a tiny one, counts as still
        // turning.
        return theoreticalSpeed == 0.0F && !hasSource;
    }

    /** Queues the ship at {@code aboard} to have its machines' rotation given back. */
    public static void relinkLater(ResourceKey<Level> dimension, BlockPos aboard) {
        // Stored immutable so a caller's mutable position cannot change the queued entry.
        RELINK.add(new Relink(dimension, aboard.immutable(), new int[]{RELINK_AFTER_TICKS}));
    }

    /** Reconnects the machines of the ship at {@code aboard} to its power. */
    private static void relink(ServerLevel level, BlockPos aboard) {
        // The ship is looked up by position when the relink runs. Nothing is done if no active
        // ship is there by then.
        Airship hull = Airship.containing(level, aboard);
        if (hull == null || !hull.isActive()) {
            Trace.log("crossing", "no ship at {} in {} to give its rotation back to",
                Trace.pos(aboard), level.dimension().location());
            return;
        }
        int found = 0;
        int stopped = 0;
        int started = 0;
        for (Airship part : hull.vessel()) {
            List<KineticBlockEntity> machines = part.machines(KineticBlockEntity.class);
            // Collect the stopped machines first, then reattach them, then count which turn again.
            List<KineticBlockEntity> dead = new ArrayList<>();
            found += machines.size();
            for (KineticBlockEntity machine : machines) {
                if (!machine.isRemoved()
                    && lostItsRotation(machine.getTheoreticalSpeed(), machine.hasSource())) {
                    dead.add(machine);
                }
            }
            stopped += dead.size();
            for (KineticBlockEntity machine : dead) {
                // Checked again because an earlier reattach may already have given this machine
                // rotation.
                if (lostItsRotation(machine.getTheoreticalSpeed(), machine.hasSource())) {
                    machine.attachKinetics();
                }
            }
            for (KineticBlockEntity machine : dead) {
                // Counted after every reattach in this part, so a machine revived by a neighbour
                // is included.
                if (machine.hasSource()) started++;
            }
        }
        Trace.log("crossing", "{} in {}: {} kinetic machine(s) aboard, {} left with no rotation by "
            + "the crossing, {} of them turning again",
            hull, level.dimension().location(), found, stopped, started);
    }

    /** Records a refusal, so a ship that was not moved leaves a reason. */
    private static void refused(Airship airship, ServerLevel destination, WarpFailure failure) {
        AeroWarptics.LOGGER.warn("[warp] crossing of {} into {} refused: {}", airship,
                destination.dimension().location(), failure.getSerializedName());
    }

    /** Every plot of the vessel, the anchor first. */
    private static List<ServerSubLevel> members(Airship airship) {
        List<ServerSubLevel> members = new ArrayList<>();
        // The anchor comes first, then the remaining parts.
        members.add(airship.subLevel());
        members.addAll(airship.parts());
        return members;
    }

    /** Which vehicle each seated crew member rides, so they are seated again afterwards. */
    private static Map<UUID, UUID> seated(Airship airship) {
        Map<UUID, UUID> seated = new HashMap<>();
        for (ServerSubLevel member : members(airship)) {
            for (ServerPlayer player : Airship.of(member).crew()) {
                Entity vehicle = player.getVehicle();
                // Only riders are recorded. Keyed by player, so a player listed under two members
                // keeps one entry, the last one seen.
                if (vehicle != null) seated.put(player.getUUID(), vehicle.getUUID());
            }
        }
        return seated;
    }

    private static void seatAgain(Map<UUID, UUID> seated, ServerLevel destination) {
        MinecraftServer server = destination.getServer();
        for (Map.Entry<UUID, UUID> entry : seated.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Entity vehicle = destination.getEntity(entry.getValue());
            // A rider is skipped if offline, if the vehicle is not in the destination, or if the
            // rider ended up in another level.
            if (player == null || vehicle == null || player.level() != destination) continue;
            // Forced mounting is used, and only for a player who is not already riding something.
            if (!player.isPassenger()) player.startRiding(vehicle, true);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Relinks are handled before the early return below, so an empty reassembly queue never
        // delays them.
        Iterator<Relink> relinks = RELINK.iterator();
        while (relinks.hasNext()) {
            Relink next = relinks.next();
            // A relink queued with RELINK_AFTER_TICKS = 5 runs on the fifth post-tick.
            if (--next.ticksLeft()[0] > 0) continue;
            relinks.remove();
            ServerLevel level = server.getLevel(next.dimension());
            if (level != null) relink(level, next.aboard());
        }
        if (REASSEMBLE.isEmpty()) return;
        Iterator<Reassembly> pending = REASSEMBLE.iterator();
        while (pending.hasNext()) {
            Reassembly next = pending.next();
            if (--next.ticksLeft()[0] > 0) continue;
            pending.remove();
            ServerLevel level = server.getLevel(next.dimension());
            // If the level is gone, the entry is dropped without retrying.
            if (level == null) continue;
            // Assembles only if the block is still a bearing and has not already been restarted.
            if (level.getBlockEntity(next.pos()) instanceof MechanicalBearingBlockEntity bearing
                    && !bearing.isRunning()) {
                bearing.assemble();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Pending work is discarded so it cannot touch levels of a server that is shutting down.
        REASSEMBLE.clear();
        RELINK.clear();
    }
}
