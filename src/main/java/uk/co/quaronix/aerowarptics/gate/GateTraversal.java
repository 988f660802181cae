package uk.co.quaronix.aerowarptics.gate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.advancement.AWCriteria;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.airship.HullJump;
import uk.co.quaronix.aerowarptics.detector.SpatialWaveDetectorBlockEntity;
import uk.co.quaronix.aerowarptics.hold.HoldPurpose;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.registry.AWSounds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.util.AWLang;

/**
 * Carries what goes into an open rift gate out of the far gate: entities stepping into a pane, and
 * airships whose middle reaches the opening. Going in through the controller's face comes out of
 * the far controller's face, going in behind comes out behind, turned to match, at the same height
 * over the bottom row and the same place across. Nothing on foot or aboard a ship crosses into
 * another dimension: it is turned back. A far gate aboard a ship lets out where the ship has it
 * now, and a passage holds that ship while it lasts.
 */
public final class GateTraversal {

    /** Ticks before the same entity or ship may cross again. */
    private static final int COOLDOWN = 20;

    /** How close to the plane an airship's middle comes before it is carried. */
    private static final double SHIP_REACH = 1.0;

    private static final Map<UUID, Long> LAST = new HashMap<>();

    private GateTraversal() {
    }

    /** The yaw, in degrees, of a player looking along a horizontal direction. */
    public static float yawOfDirection(Vec3 direction) {
        if (direction.x * direction.x + direction.z * direction.z < 1e-12) return 0f;
        return (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
    }

    /**
     * Where something crossing comes out: its position, its motion, the way out, and the turn, in
     * degrees of yaw, from the way in to the way out.
     */
    record Crossing(Vec3 position, Vec3 motion, Direction out, float turn) {
    }

    /**
     * Maps a point and a motion from one opening to the other. {@code width} and {@code height}
     * are the size of what crosses, so it comes out clear of the far plane and within the far
     * opening.
     */
    static Crossing map(RiftGateShape from, Direction fromFront, RiftGateShape to, Direction toFront,
                        Vec3 position, Vec3 motion, double width, double height) {
        Direction.Axis normal = from.normal();
        double along = normal == Direction.Axis.X ? motion.x : motion.z;
        // Moving through the plane tells the way in; standing still, the side it stands on does.
        boolean positive = Math.abs(along) > 1e-4 ? along > 0 : from.distanceToPlane(position) < 0;
        Direction in = Direction.get(positive ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE, normal);
        Direction out = in == fromFront.getOpposite() ? toFront : toFront.getOpposite();
        float turn = out.toYRot() - in.toYRot();

        Vec3 offset = turned(position.subtract(from.centre()), turn);
        Vec3 far = to.centre();
        double reach = Math.max(0.0, to.halfWidth() - width / 2.0);
        double across = to.span() == Direction.Axis.X ? offset.x : offset.z;
        across = Math.max(-reach, Math.min(reach, across));
        double clear = 0.6 + width / 2.0;
        double rise = Math.max(0.0, Math.min(Math.max(0.0, to.height() - height), position.y - from.minY()));
        Vec3 at = new Vec3(
                to.span() == Direction.Axis.X ? far.x + across : far.x + out.getStepX() * clear,
                to.minY() + rise,
                to.span() == Direction.Axis.Z ? far.z + across : far.z + out.getStepZ() * clear);
        return new Crossing(at, turned(motion, turn), out, turn);
    }

    /** A horizontal vector turned by {@code degrees} of yaw, as a player turns. */
    static Vec3 turned(Vec3 vector, float degrees) {
        int quarter = Math.floorMod(Math.round(degrees / 90f), 4);
        int cos = quarter == 0 ? 1 : quarter == 2 ? -1 : 0;
        int sin = quarter == 1 ? 1 : quarter == 3 ? -1 : 0;
        return new Vec3(vector.x * cos - vector.z * sin, vector.y, vector.x * sin + vector.z * cos);
    }

    // ---- entities ----

    /** An entity stepped into an open pane of a gate. */
    static void enter(ServerLevel level, BlockPos pane, Entity entity) {
        if (entity.isPassenger() || GatePassages.inPassage(entity) || cooling(level, entity.getUUID())) return;
        RiftGateBlockEntity gate = owning(level, pane);
        if (gate == null || gate.state() != RiftGateState.OPEN || gate.shape() == null) return;
        RiftGateBlockEntity far = gate.partner(level);
        if (far == null || far.state() != RiftGateState.OPEN || far.shape() == null) return;
        ServerLevel farLevel = (ServerLevel) far.getLevel();
        Crossing crossing = map(gate.shape(), gate.front(), far.shape(), far.front(), entity.position(),
                entity.getDeltaMovement(), entity.getBbWidth(), entity.getBbHeight());
        LAST.put(entity.getUUID(), level.getGameTime());
        if (farLevel != level) {
            turnBack(level, gate, entity);
            return;
        }
        Vec3 from = entity.position();
        // The far opening is mapped in its own frame: a ship's plot when the far gate stands aboard one.
        Airship farShip = Airship.containing(far);
        Vec3 exit = world(farShip, crossing.position());
        Vec3 motion = worldDirection(farShip, crossing.motion());
        float yaw = yawOfDirection(worldDirection(farShip, Vec3.atLowerCornerOf(crossing.out().getNormal())));
        if (entity instanceof ServerPlayer player) {
            player.teleportTo(farLevel, exit.x, exit.y, exit.z, yaw, player.getXRot());
        } else {
            entity.teleportTo(farLevel, exit.x, exit.y, exit.z, Set.of(), yaw, entity.getXRot());
        }
        entity.setDeltaMovement(motion);
        entity.hurtMarked = true;
        entity.fallDistance = 0f;
        gate.crossed();
        far.crossed();
        Trace.log(Trace.GATE, "{} crossed from {} at {} to {} at {}", entity.getName().getString(),
                gate.displayName(), Trace.vec(from), far.displayName(), Trace.vec(exit));
        if (GatePassages.enabled()) {
            holdFarShip(far, farShip);
            GatePassages.begin(farLevel, entity, GatePassages.travellers(entity), from, exit, farShip,
                    crossing.position(), crossing.motion());
            return;
        }
        List<ServerPlayer> players = new ArrayList<>();
        if (entity instanceof ServerPlayer player) players.add(player);
        for (Entity rider : entity.getIndirectPassengers()) {
            if (rider instanceof ServerPlayer player) players.add(player);
        }
        arrived(farLevel, exit, entity.getBoundingBox());
        AWCriteria.gateTravelled(players, false);
    }

    /** Something on foot met a gate open into another dimension: it is pushed back out. */
    private static void turnBack(ServerLevel level, RiftGateBlockEntity gate, Entity entity) {
        RiftGateShape shape = gate.shape();
        double side = Math.signum(shape.distanceToPlane(entity.position()));
        if (side == 0) side = 1;
        Vec3 push = Vec3.atLowerCornerOf(Direction.get(side > 0 ? Direction.AxisDirection.POSITIVE
                : Direction.AxisDirection.NEGATIVE, shape.normal()).getNormal()).scale(0.4);
        entity.setDeltaMovement(push);
        entity.hurtMarked = true;
        if (entity instanceof ServerPlayer player) {
            AWLang.translate("gate.turned_back").sendStatus(player);
        }
        Trace.log(Trace.GATE, "{} turned back at {}: the far gate is in another dimension",
                entity.getName().getString(), gate.displayName());
    }

    // ---- airships ----

    /** Carries every airship whose middle has reached an open gate's opening. */
    static void carryShips(ServerLevel level, RiftGateBlockEntity gate) {
        RiftGateShape shape = gate.shape();
        if (shape == null) return;
        AABB box = new AABB(shape.minX(), shape.minY(), shape.minZ(), shape.maxX() + 1, shape.maxY() + 1,
                shape.maxZ() + 1).inflate(SHIP_REACH);
        for (SubLevel sub : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(box))) {
            if (!(sub instanceof ServerSubLevel hull)) continue;
            Airship ship = Airship.of(hull);
            if (!ship.isActive() || GatePassages.holding(ship.uuid()) || cooling(level, ship.uuid())) continue;
            Vec3 centre = vec(ship.centre(new Vector3d()));
            if (shape.contains(centre) && Math.abs(shape.distanceToPlane(centre)) <= SHIP_REACH) {
                carry(level, gate, ship, centre);
            }
        }
    }

    private static void carry(ServerLevel level, RiftGateBlockEntity gate, Airship ship, Vec3 centre) {
        RiftGateBlockEntity far = gate.partner(level);
        if (far == null || far.state() != RiftGateState.OPEN || far.shape() == null) return;
        List<Airship> vessel = ship.vessel();
        long now = level.getGameTime();
        for (Airship member : vessel) LAST.put(member.uuid(), now);
        Vec3 velocity = vec(new Vector3d(ship.velocity()));
        if (far.getLevel() != level) {
            // Turned back: sent out the way it came.
            ship.driveVelocity(new Vector3d(-velocity.x, velocity.y, -velocity.z));
            Trace.log(Trace.GATE, "{} turned back at {}: the far gate is in another dimension", ship, gate.displayName());
            return;
        }
        var bounds = ship.worldBounds();
        double wide = Math.max(bounds.maxX() - bounds.minX(), bounds.maxZ() - bounds.minZ());
        // The keel is mapped, so the ship keeps its height over the bottom row.
        Crossing crossing = map(gate.shape(), gate.front(), far.shape(), far.front(),
                new Vec3(centre.x, bounds.minY(), centre.z), velocity, wide, bounds.maxY() - bounds.minY());
        Airship farShip = Airship.containing(far);
        Vec3 exit = world(farShip, crossing.position().add(0.0, centre.y - bounds.minY(), 0.0));
        Quaterniond turn = new Quaterniond().rotateY(Math.toRadians(-crossing.turn()));
        if (farShip != null) turn.premul(farShip.orientation());
        Vector3d middle = ship.centre(new Vector3d());
        Vector3d origin = turn.transform(new Vector3d(ship.position()).sub(middle)).add(exit.x, exit.y, exit.z);
        HullJump jump = HullJump.between(ship.position(), ship.orientation(), origin,
                new Quaterniond(turn).mul(ship.orientation()).normalize());
        List<ServerPlayer> crew = ship.vesselCrew();
        for (ServerPlayer rider : crew) {
            Vector3d at = jump.apply(new Vector3d(rider.getX(), rider.getY(), rider.getZ()), new Vector3d());
            rider.teleportTo(at.x, at.y, at.z);
        }
        for (Airship member : vessel) {
            Vector3d to = jump.apply(member.position(), new Vector3d());
            member.relocate(to, new Quaterniond(turn).mul(member.orientation()).normalize(), 0);
        }
        Vec3 motion = worldDirection(farShip, crossing.motion());
        gate.crossed();
        far.crossed();
        Trace.log(Trace.GATE, "{} carried from {} to {} at {}", ship, gate.displayName(), far.displayName(),
                Trace.vec(exit));
        if (GatePassages.enabled()) {
            holdFarShip(far, farShip);
            GatePassages.beginAboard(level, ship, vessel, crew, farShip, crossing.motion());
            return;
        }
        ship.driveVelocity(new Vector3d(motion.x, motion.y, motion.z));
        arrived(level, exit, ship.assemblyBounds().toMojang());
        AWCriteria.gateTravelled(crew, true);
    }

    // ---- shared ----

    /**
     * A far gate aboard a ship keeps that ship held for the passage: the hold's lease runs out as
     * the passage arrives, and the holds' upkeep takes it off.
     */
    private static void holdFarShip(RiftGateBlockEntity far, @Nullable Airship farShip) {
        if (farShip != null) {
            Holds.holdShip(farShip, HoldPurpose.GATE_FAR_END, far.gateId(), AWConfig.GATE_PASSAGE_TICKS.get() + 1, false);
        }
    }

    /** A point in the far gate's frame, in the world. */
    private static Vec3 world(@Nullable Airship farShip, Vec3 point) {
        return farShip == null ? point : farShip.toWorld(point);
    }

    /** A direction in the far gate's frame, in the world. */
    private static Vec3 worldDirection(@Nullable Airship farShip, Vec3 direction) {
        return farShip == null ? direction : vec(farShip.toWorldDirection(new Vector3d(direction.x, direction.y, direction.z)));
    }

    /** Without a passage, arrival is at once: detectors hear it, and so does anyone near. */
    private static void arrived(ServerLevel level, Vec3 exit, AABB arrival) {
        SpatialWaveDetectorBlockEntity.announce(level, arrival);
        level.playSound(null, exit.x, exit.y, exit.z, AWSounds.GATE_ARRIVE.get(), SoundSource.BLOCKS, 0.9f, 1.0f);
    }

    private static boolean cooling(ServerLevel level, UUID id) {
        Long last = LAST.get(id);
        long now = level.getGameTime();
        if (last != null && now - last >= 0 && now - last < COOLDOWN) return true;
        if (LAST.size() > 256) LAST.values().removeIf(at -> now - at >= COOLDOWN || now < at);
        return false;
    }

    /** The loaded controller of the gate whose opening holds this cell. */
    private static RiftGateBlockEntity owning(ServerLevel level, BlockPos cell) {
        for (RiftGate gate : RiftGateRegistry.get(level).all()) {
            if (gate.isInSameDimension(level) && gate.shape().cells().contains(cell)
                    && level.getBlockEntity(gate.controller()) instanceof RiftGateBlockEntity controller) {
                return controller;
            }
        }
        return null;
    }

    private static Vec3 vec(Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }
}
