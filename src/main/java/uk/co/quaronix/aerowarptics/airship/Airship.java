package uk.co.quaronix.aerowarptics.airship;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import uk.co.quaronix.aerowarptics.hold.HoldLedger;
import uk.co.quaronix.aerowarptics.hold.HoldPurpose;
import uk.co.quaronix.aerowarptics.hold.HoldRules;

/**
 * One Sable sub-level seen as an airship: where it is, what it carries, who is aboard, the
 * ships tied to it, and the few ways the mod moves it.
 */
public final class Airship {
    private final ServerSubLevel subLevel;

    private Airship(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public static Airship of(ServerSubLevel subLevel) {
        return new Airship(subLevel);
    }

    /** The airship whose plot holds this position, if any; never one on the client. */
    @Nullable
    public static Airship containing(Level level, BlockPos plotPos) {
        return level instanceof ServerLevel && Sable.HELPER.getContaining(level, plotPos) instanceof ServerSubLevel sub
                ? of(sub) : null;
    }

    /** The airship a server block entity stands on, if any. */
    @Nullable
    public static Airship containing(BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        return level == null ? null : containing(level, blockEntity.getBlockPos());
    }

    /**
     * Whether the block entity was left in plot space with no live ship round it. Only a server
     * level can tell; elsewhere the answer is no.
     */
    public static boolean orphaned(BlockEntity blockEntity) {
        return blockEntity.getLevel() instanceof ServerLevel
                && Sable.HELPER.isInPlotGrid(blockEntity)
                && containing(blockEntity) == null;
    }

    /** The airship the player rides or stands on, if any. */
    @Nullable
    public static Airship aboard(ServerPlayer player) {
        return Sable.HELPER.getTrackingOrVehicleSubLevel(player) instanceof ServerSubLevel sub && !sub.isRemoved()
                ? of(sub) : null;
    }

    // ---- identity and state ----

    public UUID uuid() {
        return subLevel.getUniqueId();
    }

    @Nullable
    public String name() {
        return subLevel.getName();
    }

    public ServerLevel level() {
        return subLevel.getLevel();
    }

    public ServerSubLevel subLevel() {
        return subLevel;
    }

    /** Whether the sub-level is still live in its level's container. */
    public boolean isActive() {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level());
        return !subLevel.isRemoved() && container != null && container.getSubLevel(uuid()) == subLevel;
    }

    @Nullable
    public SubLevelPhysicsSystem physics() {
        return isActive() ? SubLevelPhysicsSystem.get(level()) : null;
    }

    /** Whether the ship is in a warp. */
    public record WarpData(boolean isWarping) {}

    /** A ship is warping while a flight hold on it is standing. */
    public WarpData warpData() {
        HoldLedger ledger = HoldLedger.get(level().getServer());
        long now = level().getServer().overworld().getGameTime();
        for (HoldLedger.ShipHold hold : ledger.holdsOn(uuid())) {
            if (hold.key().purpose() == HoldPurpose.FLIGHT && !HoldRules.lapsed(hold.leaseUntil(), now)) {
                return new WarpData(true);
            }
        }
        return new WarpData(false);
    }

    public ChunkPos plotChunkMin() {
        return subLevel.getPlot().getChunkMin();
    }

    public ChunkPos plotChunkMax() {
        return subLevel.getPlot().getChunkMax();
    }

    /** The block entities of this type standing in the ship's plot. */
    public <T> List<T> machines(Class<T> type) {
        List<T> found = new ArrayList<>();
        ServerLevel level = level();
        for (BlockPos pos : level.blockEntityPositions()) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (subLevel.getPlot().contains(pos) && type.isInstance(blockEntity)) {
                found.add(type.cast(blockEntity));
            }
        }
        return found;
    }

    // ---- pose and bounds ----

    public Vector3dc position() {
        return subLevel.logicalPose().position();
    }

    public Quaterniondc orientation() {
        return subLevel.logicalPose().orientation();
    }

    /** Blocks per tick. */
    public Vector3dc velocity() {
        return pipeline().getLinearVelocity(subLevel, new Vector3d());
    }

    /** Radians per tick, about world axes. */
    public Vector3dc angularVelocity() {
        return pipeline().getAngularVelocity(subLevel, new Vector3d());
    }

    /** The middle of the ship's world bounds. */
    public Vector3d centre(Vector3d dest) {
        return worldBounds().center(dest);
    }

    /** The middle of the whole vessel's world bounds. */
    public Vector3d vesselCentre(Vector3d dest) {
        return assemblyBounds().center(dest);
    }

    public BoundingBox3dc worldBounds() {
        return subLevel.boundingBox();
    }

    /** The world bounds of every ship of the vessel together. */
    public BoundingBox3dc assemblyBounds() {
        BoundingBox3d box = new BoundingBox3d(worldBounds());
        for (Airship member : vessel()) {
            box.expandTo(member.worldBounds());
        }
        return box;
    }

    /** The ship's blocks in its plot, inclusive; null while it has none. */
    @Nullable
    public BoundingBox3ic shipBounds() {
        return subLevel.getPlot().getBoundingBox();
    }

    /** The whole vessel's extent in this ship's own frame; null while this ship has no blocks. */
    @Nullable
    public BoundingBox3d vesselShipBounds() {
        BoundingBox3ic own = shipBounds();
        if (own == null) {
            return null;
        }
        double[] box = {own.minX(), own.minY(), own.minZ(), own.maxX() + 1, own.maxY() + 1, own.maxZ() + 1};
        for (Airship member : vessel()) {
            BoundingBox3ic theirs = member.shipBounds();
            if (member.subLevel == subLevel || theirs == null) {
                continue;
            }
            VesselBox.include(box, theirs.minX(), theirs.minY(), theirs.minZ(),
                    theirs.maxX() + 1, theirs.maxY() + 1, theirs.maxZ() + 1,
                    corner -> subLevel.logicalPose().transformPositionInverse(
                            member.subLevel.logicalPose().transformPosition(corner)));
        }
        return new BoundingBox3d(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    /** A point in the plot carried into the world. */
    public Vec3 toWorld(Vec3 plot) {
        return subLevel.logicalPose().transformPosition(plot);
    }

    /** A world point carried into the plot. */
    public Vec3 toShip(Vec3 world) {
        Vector3d at = subLevel.logicalPose().transformPositionInverse(new Vector3d(world.x, world.y, world.z));
        return new Vec3(at.x, at.y, at.z);
    }

    /** A direction in the ship's frame turned into the world's. */
    public Vector3d toWorldDirection(Vector3d direction) {
        return subLevel.logicalPose().transformNormal(new Vector3d(direction));
    }

    // ---- crew and vessel ----

    /** The players aboard this ship. */
    public List<ServerPlayer> crew() {
        List<ServerPlayer> crew = new ArrayList<>();
        for (ServerPlayer player : level().players()) {
            Airship aboard = aboard(player);
            if (aboard != null && aboard.subLevel == subLevel) {
                crew.add(player);
            }
        }
        return crew;
    }

    /** The players aboard any ship of the vessel, each once. */
    public List<ServerPlayer> vesselCrew() {
        List<List<ServerPlayer>> each = new ArrayList<>();
        for (Airship member : vessel()) {
            each.add(member.crew());
        }
        return Aboard.once(each);
    }

    /** This ship first, then every live ship tied to it by ropes or swivel bearings, through one another. */
    public List<Airship> vessel() {
        List<ServerSubLevel> chain = VesselChain.from(subLevel, Airship::tiedTo);
        List<Airship> ships = new ArrayList<>();
        for (ServerSubLevel sub : chain) {
            ships.add(sub == subLevel ? this : of(sub));
        }
        return ships;
    }

    /** The vessel's other ships' sub-levels. */
    public Collection<ServerSubLevel> parts() {
        List<ServerSubLevel> parts = new ArrayList<>();
        for (Airship member : vessel()) {
            if (member.subLevel != subLevel) {
                parts.add(member.subLevel);
            }
        }
        return parts;
    }

    /** The vessel's sub-levels, by identity. */
    public Set<SubLevel> assemblySubLevels() {
        Set<SubLevel> own = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Airship member : vessel()) {
            own.add(member.subLevel);
        }
        return own;
    }

    private static List<ServerSubLevel> tiedTo(ServerSubLevel ship) {
        List<ServerSubLevel> tied = new ArrayList<>();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(ship.getLevel());
        if (container == null) {
            return tied;
        }
        List<UUID> ids = new ArrayList<>();
        try {
            for (SwivelBearingBlockEntity bearing : of(ship).machines(SwivelBearingBlockEntity.class)) {
                ids.add(bearing.getSubLevelID());
            }
            for (ServerRopeStrand strand : ServerLevelRopeManager.getOrCreate(ship.getLevel()).getAllStrands()) {
                List<UUID> ends = new ArrayList<>();
                for (RopeAttachment attachment : strand.getAttachments()) {
                    ends.add(attachment.subLevelID());
                }
                if (ends.contains(ship.getUniqueId())) {
                    ids.addAll(ends);
                }
            }
        } catch (LinkageError simulatedChanged) {
            // Without Simulated's ties the ship is a vessel of its own.
        }
        for (UUID id : ids) {
            if (id != null && container.getSubLevel(id) instanceof ServerSubLevel other && !other.isRemoved() && other != ship) {
                tied.add(other);
            }
        }
        return tied;
    }

    // ---- motion ----

    private PhysicsPipeline pipeline() {
        return SubLevelPhysicsSystem.get(level()).getPipeline();
    }

    /** Set both velocities to these, as a pull toward a mooring does. */
    public void steerVelocity(Vector3d linear, Vector3d angular) {
        Vector3d nowLinear = pipeline().getLinearVelocity(subLevel, new Vector3d());
        Vector3d nowAngular = pipeline().getAngularVelocity(subLevel, new Vector3d());
        pipeline().addLinearAndAngularVelocity(subLevel, new Vector3d(linear).sub(nowLinear),
                new Vector3d(angular).sub(nowAngular));
    }

    /** Set the linear velocity; zero holds it still. The spin is left as it is. */
    public void driveVelocity(Vector3d linear) {
        Vector3d nowLinear = pipeline().getLinearVelocity(subLevel, new Vector3d());
        pipeline().addLinearAndAngularVelocity(subLevel, new Vector3d(linear).sub(nowLinear), new Vector3d());
    }

    /** Add a correction to both velocities. */
    public void nudgeVelocity(Vector3dc linear, Vector3dc angular) {
        pipeline().addLinearAndAngularVelocity(subLevel, linear, angular);
    }

    /**
     * Put the ship at a new place and orientation, raised by {@code rise} blocks.
     *
     * @return false when the ship is no longer live, so Sable cannot move it
     */
    public boolean relocate(Vector3d origin, Quaterniond orientation, double rise) {
        if (!isActive()) {
            return false;
        }
        pipeline().teleport(subLevel, new Vector3d(origin).add(0, rise, 0), orientation);
        SubLevelPhysicsSystem.get(level()).updatePose(subLevel);
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Airship airship && airship.subLevel == subLevel;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(subLevel);
    }

    @Override
    public String toString() {
        String name = name();
        return "airship " + uuid() + (name == null || name.isBlank() ? "" : " '" + name + "'");
    }
}
