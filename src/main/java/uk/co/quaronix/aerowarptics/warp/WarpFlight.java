package uk.co.quaronix.aerowarptics.warp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.airship.AttitudeHold;
import uk.co.quaronix.aerowarptics.airship.BorrowedMotion;
import uk.co.quaronix.aerowarptics.airship.HullJump;
import uk.co.quaronix.aerowarptics.compat.simulated.CarriedRopes;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundSettlePacket;

/**
 * One ship's flight through a rift: it runs at the rift opened ahead of its bow (APPROACH), passes
 * through it (TRANSIT), waits in the corridor (CORRIDOR), is carried to the far rift behind the
 * arrival point (BREACH) and glides out to a stop over the arrival point (EMERGE).
 */
public final class WarpFlight {
    /** How much wider than the hull the rift opens. */
    public static final double RIFT_RADIUS_FACTOR = 1.25;
    /** Ticks the far rift takes to let the hull through before it glides out. */
    public static final int BREACH_TICKS = 5;

    public enum Stage { APPROACH, TRANSIT, CORRIDOR, BREACH, EMERGE }

    /** A rift's mouth: where it is, which way it faces, how wide and how squat. */
    public record Rift(Vector3d centre, Vector3d normal, double radius, double aspect) {
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            putVec(tag, "Centre", centre);
            putVec(tag, "Normal", normal);
            tag.putDouble("Radius", radius);
            tag.putDouble("Aspect", aspect);
            return tag;
        }

        public static Rift load(CompoundTag tag) {
            return new Rift(getVec(tag, "Centre"), getVec(tag, "Normal"), tag.getDouble("Radius"), tag.getDouble("Aspect"));
        }
    }

    private Stage stage = Stage.APPROACH;
    private int ticks;
    private final Vector3d heading;
    private final Vector3d origin;
    private final Quaterniond attitude;
    private final Vector3d arrival;
    private final Quaterniond arrivalAttitude;
    private final Vector3d arrivalHeading;
    private final FlightGeometry geometry;
    private final int corridorTicks;
    private final int emergeTicks;
    private final Rift entry;
    private double run;

    private WarpFlight(Vector3d heading, Vector3d origin, Quaterniond attitude, Vector3d arrival,
                       Quaterniond arrivalAttitude, Vector3d arrivalHeading,
                       FlightGeometry geometry, int corridorTicks, int emergeTicks, @Nullable Rift shared) {
        this.heading = heading;
        this.origin = origin;
        this.attitude = attitude;
        this.arrival = arrival;
        this.arrivalAttitude = arrivalAttitude;
        this.arrivalHeading = arrivalHeading;
        this.geometry = geometry;
        this.corridorTicks = Math.max(1, corridorTicks);
        this.emergeTicks = Math.max(1, emergeTicks);
        Vector3d mouth = new Vector3d(heading).mul(AWConfig.RIFT_LEAD_DISTANCE.get() + geometry.hullSpan() / 2).add(origin);
        this.entry = shared != null ? shared : new Rift(mouth, new Vector3d(heading), geometry.riftRadius(),
                geometry.height() / Math.max(1, geometry.crossSpan()));
    }

    /** The flight of the ship from where it is to {@code arrival} (its centre once arrived), or null for a ship with no blocks. */
    @Nullable
    public static WarpFlight plan(Airship ship, Vector3d heading, Vector3dc arrival, int corridorTicks, int emergeTicks) {
        return plan(ship, heading, arrival, ship.orientation(), heading, corridorTicks, emergeTicks);
    }

    /** The flight to {@code arrival} coming in along {@code arrivalHeading} and settling at {@code arrivalAttitude}, as into a berth. */
    @Nullable
    public static WarpFlight plan(Airship ship, Vector3d heading, Vector3dc arrival, Quaterniondc arrivalAttitude,
                                  Vector3dc arrivalHeading, int corridorTicks, int emergeTicks) {
        FlightGeometry geometry = geometry(ship, heading, emergeTicks);
        if (geometry == null) return null;
        return new WarpFlight(new Vector3d(heading), ship.centre(new Vector3d()), new Quaterniond(ship.orientation()),
                new Vector3d(arrival), new Quaterniond(arrivalAttitude), new Vector3d(arrivalHeading).normalize(),
                geometry, corridorTicks, emergeTicks, null);
    }

    /**
     * The flight of one hull of a fleet crossing in company to its own {@code arrival}: the passage's heading, pace,
     * corridor time and rift mouth, so every hull in step goes through together; null for a ship with no blocks.
     */
    @Nullable
    public static WarpFlight plan(Airship ship, FleetPassage passage, Vector3dc arrival, int emergeTicks) {
        Vector3d heading = new Vector3d(passage.heading());
        FlightGeometry own = geometry(ship, heading, emergeTicks);
        if (own == null) return null;
        return new WarpFlight(heading, ship.centre(new Vector3d()), new Quaterniond(ship.orientation()), new Vector3d(arrival),
                new Quaterniond(ship.orientation()), new Vector3d(heading), passage.flownBy(own), passage.corridorTicks(),
                passage.emergeTicks(), passage.entry());
    }

    /** The drive's bow, a direction in the ship's frame, as a world direction. */
    public static Vector3d worldBow(Airship ship, Direction bow) {
        return ship.toWorldDirection(new Vector3d(bow.getStepX(), bow.getStepY(), bow.getStepZ()));
    }

    /** The ship's warp geometry with the configured rift timing; null for a ship with no blocks. */
    @Nullable
    public static FlightGeometry geometry(Airship ship, Vector3d heading, int emergeTicks) {
        BoundingBox3ic box = ship.shipBounds();
        if (box == null) return null;
        return FlightGeometry.of(box.maxX() - box.minX() + 1, box.maxY() - box.minY() + 1, box.maxZ() - box.minZ() + 1,
                ship.orientation(), heading, RIFT_RADIUS_FACTOR, AWConfig.RIFT_TRANSIT_TICKS.get(), emergeTicks,
                AWConfig.EMERGE_DISTANCE_FACTOR.get());
    }

    public Stage stage() {
        return stage;
    }

    public Vector3d arrivalCentre() {
        return arrival;
    }

    public Rift entry() {
        return entry;
    }

    /** The far rift, behind the arrival point. */
    public Rift exit() {
        return new Rift(new Vector3d(arrivalHeading).mul(-geometry.emergeDistance()).add(arrival), new Vector3d(arrivalHeading),
                entry.radius(), entry.aspect());
    }

    public FlightGeometry geometry() {
        return geometry;
    }

    /** Where the ship set out from. */
    public Vector3d origin() {
        return origin;
    }

    /**
     * Flies one tick.
     *
     * @return false once the ship has arrived, or when it could no longer be moved
     */
    public boolean tick(Airship ship) {
        ticks++;
        boolean out = stage == Stage.BREACH || stage == Stage.EMERGE;
        AttitudeHold.hold(ship, out ? arrivalAttitude : attitude);
        double speed = geometry.passageSpeed();
        switch (stage) {
            case APPROACH -> {
                ship.driveVelocity(new Vector3d(heading).mul(speed));
                run += speed;
                if (run >= AWConfig.RIFT_LEAD_DISTANCE.get() || ticks >= AWConfig.APPROACH_LIMIT_TICKS.get()) next(Stage.TRANSIT);
            }
            case TRANSIT -> {
                ship.driveVelocity(new Vector3d(heading).mul(speed));
                if (ticks >= geometry.transitTicks()) {
                    ship.driveVelocity(new Vector3d());
                    next(Stage.CORRIDOR);
                }
            }
            case CORRIDOR -> {
                ship.driveVelocity(new Vector3d());
                if (ticks >= corridorTicks) {
                    if (!jump(ship, exit().centre(), arrivalAttitude)) return false;
                    next(Stage.BREACH);
                }
            }
            case BREACH -> {
                ship.driveVelocity(new Vector3d(arrivalHeading).mul(speed));
                if (ticks >= BREACH_TICKS) next(Stage.EMERGE);
            }
            case EMERGE -> {
                Vector3d left = new Vector3d(arrival).sub(ship.centre(new Vector3d()));
                int remaining = emergeTicks - ticks + 1;
                if (remaining <= 1) {
                    ship.driveVelocity(new Vector3d());
                    jump(ship, arrival, arrivalAttitude);
                    AttitudeHold.release(ship.uuid());
                    return false;
                }
                ship.driveVelocity(left.div(remaining));
            }
        }
        return true;
    }

    /** Carries the ship, its vessel and its crew so its centre is at {@code centre}, turned to {@code attitude}. */
    private boolean jump(Airship ship, Vector3dc centre, Quaterniondc attitude) {
        // The turn is about the ship's centre, which then moves to the new centre.
        Vector3d from = ship.centre(new Vector3d());
        Quaterniond turn = new Quaterniond(attitude).mul(new Quaterniond(ship.orientation()).conjugate());
        Vector3d origin = turn.transform(new Vector3d(ship.position()).sub(from)).add(centre);
        HullJump jump = HullJump.between(ship.position(), ship.orientation(), origin, attitude);
        HullJump stay = HullJump.between(ship.position(), ship.orientation(), ship.position(), ship.orientation());
        Map<ServerPlayer, Vector3d> seats = new LinkedHashMap<>();
        for (ServerPlayer rider : ship.vesselCrew()) {
            seats.put(rider, new Vector3d(rider.getX(), rider.getY(), rider.getZ()));
            Vector3d at = jump.apply(new Vector3d(rider.getX(), rider.getY(), rider.getZ()), new Vector3d());
            rider.teleportTo(at.x, at.y, at.z);
            BorrowedMotion.settle(rider, new Vector3d());
            // The rider's client settles onto the hull where it now sits.
            AWNetwork.sendTo(rider, ClientboundSettlePacket.of(new Vector3d()));
        }
        // Ropes strung only between the vessel's hulls go with it.
        CarriedRopes ropes = CarriedRopes.lift(ship.level(), ship.vessel().stream().map(Airship::uuid).collect(Collectors.toSet()));
        List<Airship> moved = new ArrayList<>();
        List<Vector3d> places = new ArrayList<>();
        List<Quaterniond> poses = new ArrayList<>();
        for (Airship member : ship.vessel()) {
            Vector3d place = new Vector3d(member.position());
            Quaterniond pose = new Quaterniond(member.orientation());
            Vector3d to = jump.apply(member.position(), new Vector3d());
            Quaterniond turned = new Quaterniond(turn).mul(member.orientation()).normalize();
            if (!member.relocate(to, turned, 0)) {
                // Put the hulls already moved, the ropes and the crew back where they were.
                for (int i = moved.size() - 1; i >= 0; i--) moved.get(i).relocate(places.get(i), poses.get(i), 0);
                ropes.land(stay);
                seats.forEach((rider, seat) -> {
                    rider.teleportTo(seat.x, seat.y, seat.z);
                    BorrowedMotion.settle(rider, new Vector3d());
                    AWNetwork.sendTo(rider, ClientboundSettlePacket.of(new Vector3d()));
                });
                return false;
            }
            moved.add(member);
            places.add(place);
            poses.add(pose);
        }
        ropes.land(jump);
        return true;
    }

    private void next(Stage stage) {
        this.stage = stage;
        this.ticks = 0;
    }

    /** Ends the flight where the ship is: it stops and lets go of its attitude. */
    public void stop(Airship ship) {
        ship.driveVelocity(new Vector3d());
        AttitudeHold.release(ship.uuid());
    }

    /** Throws the ship back out where it set off, as a stop in the corridor does. */
    public boolean throwBack(Airship ship) {
        boolean moved = jump(ship, origin, attitude);
        stop(ship);
        return moved;
    }

    private static void putVec(CompoundTag tag, String key, Vector3dc v) {
        CompoundTag t = new CompoundTag();
        t.putDouble("X", v.x());
        t.putDouble("Y", v.y());
        t.putDouble("Z", v.z());
        tag.put(key, t);
    }

    private static Vector3d getVec(CompoundTag tag, String key) {
        CompoundTag t = tag.getCompound(key);
        return new Vector3d(t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"));
    }
}
