package uk.co.quaronix.aerowarptics.warp;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.airship.BorrowedMotion;
import uk.co.quaronix.aerowarptics.network.AWNetwork;
import uk.co.quaronix.aerowarptics.network.ClientboundSupercruisePacket;

/**
 * One ship's free cruise: it flies level along its bow at a speed stepped toward the throttle's,
 * slowed for what lies ahead, and pays for the way it makes, by the rules of {@link FreeCruise}.
 * Once it drops out it brakes to rest.
 */
public final class CruiseFlight {
    /** Blocks one look ahead may read. */
    public static final long SENSOR_BUDGET = 32_768;

    private final Vector3d heading;
    private final WarpCost.Formula formula;
    private final double mass;
    private final float startCharge;
    private final double limit;
    private final double top;
    private final double accelerate;
    private final double brake;
    private final int colour;
    private final Vector3d last;
    private double speed;
    private double travelled;
    private double clear;
    private boolean blocked;
    private boolean dropping;
    private int ticks;

    private CruiseFlight(Airship ship, Vector3d heading, WarpCost.Formula formula, double mass, float charge, int colour) {
        this.heading = heading;
        this.formula = formula;
        this.mass = mass;
        this.startCharge = charge;
        this.limit = FreeCruise.limit(formula, mass, charge);
        this.top = FreeCruise.perTick(AWConfig.CRUISE_TOP_SPEED.get());
        this.accelerate = FreeCruise.rate(top, AWConfig.CRUISE_ACCELERATION_TICKS.get());
        this.brake = FreeCruise.rate(top, AWConfig.CRUISE_BRAKE_TICKS.get());
        this.colour = colour;
        this.last = ship.centre(new Vector3d());
    }

    /** The cruise of the ship along the drive's bow (a world direction), or null for a bow with no level part. */
    @Nullable
    public static CruiseFlight engage(Airship ship, Vector3d bow, WarpCost.Formula formula, double mass, float charge, int colour) {
        Vector3d level = new Vector3d(bow.x, 0, bow.z);
        if (level.lengthSquared() < 1e-6) return null;
        return new CruiseFlight(ship, level.normalize(), formula, mass, charge, colour);
    }

    public double speed() {
        return speed;
    }

    public double travelled() {
        return travelled;
    }

    public boolean dropping() {
        return dropping;
    }

    /** Leaves supercruise: from now on the ship brakes to rest. */
    public void dropOut() {
        dropping = true;
    }

    /** The drive's charge for the way made so far. */
    public float charge() {
        return FreeCruise.chargeAfter(formula, mass, startCharge, travelled);
    }

    /**
     * Flies one tick at the throttle (0..1). It drops out when the throttle is off, when braking
     * from here would pass what the charge pays for, or when the way ahead is blocked.
     *
     * @return false once the ship, dropped out, has come to rest
     */
    public boolean tick(Airship ship, ServerLevel level, double throttle) {
        Vector3d centre = ship.centre(new Vector3d());
        travelled += FreeCruise.countedTravel(centre.distance(last), speed);
        last.set(centre);
        if (ticks % FreeCruise.SENSOR_INTERVAL == 0) {
            CruiseSensor.Reading ahead = CruiseSensor.ahead(ship, level, heading,
                    FreeCruise.sensorReach(speed, brake, FreeCruise.SENSOR_INTERVAL), SENSOR_BUDGET);
            blocked = ahead.limit() != CruiseSensor.Limit.CLEAR;
            clear = blocked ? ahead.distance() - FreeCruise.STANDOFF : ahead.distance();
        } else {
            clear -= speed;
        }
        if (ticks % FreeCruise.TICKET_INTERVAL == 0) loadAhead(ship, level);
        double safe = FreeCruise.safeSpeed(clear, brake, FreeCruise.SENSOR_INTERVAL);
        if (throttle <= 0 || FreeCruise.mustDropOut(travelled, speed, brake, limit) || blocked && safe < FreeCruise.STOPPED) {
            dropping = true;
        }
        speed = FreeCruise.nextSpeed(speed, dropping ? 0 : Math.min(throttle * top, safe), accelerate, brake);
        ticks++;
        if (dropping && speed <= FreeCruise.STOPPED) {
            ship.driveVelocity(new Vector3d());
            return false;
        }
        ship.driveVelocity(new Vector3d(heading).mul(speed));
        if (ticks % FreeCruise.CREW_INTERVAL == 0) {
            for (ServerPlayer rider : ship.vesselCrew()) {
                // The crew keeps the hull's way, and their view keeps the cruise.
                BorrowedMotion.lend(rider, new Vector3d(heading).mul(speed));
                if (!dropping) AWNetwork.sendTo(rider, packet(ClientboundSupercruisePacket.Phase.CRUISE));
            }
        }
        return true;
    }

    /** The ground the ship may reach in the next while, kept loaded. */
    private void loadAhead(Airship ship, ServerLevel level) {
        double reach = Math.max(speed * FreeCruise.LOAD_AHEAD_TICKS, FreeCruise.sensorReach(speed, brake, FreeCruise.SENSOR_INTERVAL));
        BoundingBox3d way = SafeArrival.sweep(ship.worldBounds(), new Vector3d(heading).negate(), reach);
        ArrivalTicket.preload(level, ArrivalTicket.withinBudget(ArrivalTicket.tile((int) Math.floor(way.minX()) >> 4,
                (int) Math.floor(way.minZ()) >> 4, (int) Math.floor(way.maxX()) >> 4, (int) Math.floor(way.maxZ()) >> 4),
                ArrivalTicket.maxChunks()));
    }

    /** Tells the ship's crew this phase of the cruise. */
    public void tell(Airship ship, ClientboundSupercruisePacket.Phase phase) {
        for (ServerPlayer rider : ship.vesselCrew()) AWNetwork.sendTo(rider, packet(phase));
    }

    private ClientboundSupercruisePacket packet(ClientboundSupercruisePacket.Phase phase) {
        if (phase == ClientboundSupercruisePacket.Phase.LEAVE) return ClientboundSupercruisePacket.leave();
        return new ClientboundSupercruisePacket(phase, (float) (top > 0 ? speed / top : 0), (float) heading.x,
                (float) heading.z, colour, 1f);
    }
}
