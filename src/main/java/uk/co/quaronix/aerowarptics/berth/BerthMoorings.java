package uk.co.quaronix.aerowarptics.berth;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.airship.AttitudeHold;
import uk.co.quaronix.aerowarptics.hold.HoldPurpose;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.warpnet.Membership;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;

/**
 * Keeps moored ships moored, and catches approaching ones, server-side, once per server tick.
 *
 * <p>Two phases, told apart by the registry:
 * <ul>
 *   <li>{@link BerthState#DRAWING} - the ship is being drawn in towards its station mark, and
 *       the berth flips to {@link BerthState#MOORED} once the draw reports it moored.</li>
 *   <li>{@link BerthState#MOORED} - the ship is held on its station mark and attitude, and,
 *       if configured, a {@link HoldPurpose#BERTHED} hold keeps the vessel loaded.</li>
 * </ul>
 *
 * <p>A vacant berth with its tractor on checks its slip every {@link #LOOK_INTERVAL} ticks and
 * catches a permitted ship that fits and comes in slowly enough.
 *
 * <p>Stations and absence counts live in memory, not on the berth, and are cleared when the
 * server stops.
 *
 * <p>A berth that stops serving lets go at once - see {@link Berths#castOff}.
 */
@EventBusSubscriber(modid = "aerowarptics")
public final class BerthMoorings {

    /** Ticks between checks of an empty berth. */
    static final int LOOK_INTERVAL = 20;

    /** How long a mooring hold lasts when nothing renews it. */
    static final int HOLD_LEASE_TICKS = 20 * 60;

    /** How often the mooring hold is renewed. */
    static final int HOLD_RENEW_INTERVAL = 5 * 20;

    /**
     * How many ticks a loaded berth may find its ship missing before the ship is taken
     * for gone.
     */
    static final int ABSENT_TICKS = 10 * 20;

    /**
     * Holds only static members.
     */
    private BerthMoorings() {
    }

    /** The mooring pose a ship is held to. */
    private record Station(
        Quaterniond attitude,
        Vector3d mark
    ) {
    }

    /**
     * The mooring pose for each berth, worked out once and reused until the berth is forgotten or
     * the server stops. A ship whose size changes keeps the pose it was first given.
     */
    private static final Map<UUID, Station> STATIONS = new HashMap<>();

    /** Ticks no ship has been found in a loaded slip, per berth. */
    private static final Map<UUID, Integer> ABSENT = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        final MinecraftServer server = event.getServer();
        final BerthRegistry registry = BerthRegistry.get(server);
        // No berths means there is nothing to tend or watch this tick.
        if (registry.all().isEmpty()) {
            return;
        }
        final long now = Berths.now(server);
        final boolean enabled = AWConfig.BERTH_ENABLED.get();
        for (final Berth berth : registry.all()) {
            switch (berth.state()) {
                case DRAWING, MOORED -> {
                    // Switched off or disabled, the berth lets go of its ship.
                    if (!enabled || !berth.enabled()) {
                        // The reason says which switch let go: the global config or the berth's
                        // own.
                        Berths.castOff(server, berth, enabled ? "it was switched off" : "berths are switched off");
                        continue;
                    }
                    tend(server, berth, now);
                }
                // Someone is going to dock here; if the ship never comes, the slip opens up again.
                case RESERVED -> {
                    // Expiry is inclusive: a reservation until tick 500 opens the slip on tick
                    // 500.
                    if (berth.until() <= now) {
                        Trace.log("berth",
                            "berth {} '{}' at {}: the ship it was reserved for never came",
                            berth.id(), berth.displayName(), Trace.pos(berth.pos()));
                        Berths.write(server, berth.emptied());
                    }
                }
                case EMPTY -> {
                    // Staggers empty berths over the interval by id hash so they don't all scan on
                    // one tick. floorMod stays non-negative when the hash is negative. For
                    // example, hash -3 at tick 23 gives floorMod(20, 20) = 0, so the check runs.
                    if (Math.floorMod(now + berth.id().hashCode(), LOOK_INTERVAL) != 0) {
                        continue;
                    }
                    // A ship was cast off here: watch it leave before the slip is free.
                    if (berth.castOff()) {
                        watchLeave(server, berth);
                        continue;
                    }
                    if (enabled && berth.enabled() && berth.tractor()) {
                        lookForAShip(server, berth);
                    }
                }
                // Any other state is left alone.
                default -> {
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        // Stations and absence counts are never saved, so they are dropped with the server.
        STATIONS.clear();
        ABSENT.clear();
    }

    /** Forget everything tied to a berth. */
    static void forget(final UUID berth) {
        // Call this whenever a berth starts or stops holding a ship, so a stale pose or count is
        // not reused.
        STATIONS.remove(berth);
        ABSENT.remove(berth);
    }

    /**
     * Runs every tick for a drawing or moored berth. It steers the ship onto its station, or
     * counts the ticks it is missing.
     */
    private static void tend(final MinecraftServer server, final Berth berth, final long now) {
        final ServerLevel level = server.getLevel(berth.dimension());
        final ServerSubLevel sub = level == null || berth.ship() == null
            ? null : Holds.present(level, berth.ship());
        if (sub == null) {
            waitFor(server, level, berth);
            return;
        }
        // The ship is here, so any absence run so far is over.
        ABSENT.remove(berth.id());
        final Airship airship = Airship.of(sub);
        // An inactive ship is neither steered nor cast off. The berth keeps it.
        if (airship == null || !airship.isActive()) {
            return;
        }
        if (airship.warpData().isWarping()) {
            Berths.castOff(server, berth, "its ship is in a warp");
            return;
        }

        // Taken from the cache when present, so the line-up is only computed on the first tick.
        final Station station = station(berth, airship);
        // A ship that no longer lines up with its slip is let go
        if (station == null) {
            Berths.castOff(server, berth, "its ship no longer fits the slip");
            return;
        }

        final Vector3d centre = airship.vesselCentre(new Vector3d());
        if (berth.state() == BerthState.DRAWING) {
            draw(server, berth, airship, station, centre);
        } else {
            // When moored, only the linear pull is applied through steering, with zero angular
            // velocity. Attitude is kept by AttitudeHold instead.
            final BerthMooring.Pull pull = BerthMooring.hold(
                centre, station.mark(), airship.orientation(), station.attitude());
            airship.steerVelocity(pull.linear(), new Vector3d());
            AttitudeHold.hold(airship, station.attitude());
        }

        // Renew the hold that keeps every member of the moored vessel loaded.
        if (AWConfig.BERTH_KEEP_MOORED_LOADED.get()
            && Math.floorMod(now + berth.id().hashCode(), HOLD_RENEW_INTERVAL) == 0) {
            // Renewed every 100 ticks with a 1200-tick lease, so the hold outlives several missed
            // renewals. Renewal is staggered by id hash, like the empty-berth checks.
            for (final Airship member : airship.vessel()) {
                Holds.holdShip(member, HoldPurpose.BERTHED, berth.id(), HOLD_LEASE_TICKS, false);
            }
        }
    }

    /** Haul a docking ship towards the mark, and take it for moored once it has settled in. */
    private static void draw(
        final MinecraftServer server, final Berth berth, final Airship airship,
        final Station station, final Vector3d centre) {

        // A crew member sneaking breaks the ship free.
        if (airship.crew().stream().anyMatch(Entity::isShiftKeyDown)) {
            Berths.castOff(server, berth, "a crew member broke it free");
            return;
        }
        // Checked before steering, so a ship that has left the box is released rather than pulled
        // back.
        if (!BerthMooring.keeps(berth.box(), centre)) {
            Berths.castOff(server, berth, "it strayed from the slip while being drawn in");
            return;
        }

        final BerthMooring.Pull pull = BerthMooring.draw(
            centre, station.mark(), airship.orientation(), station.attitude());
        airship.steerVelocity(pull.linear(), pull.angular());

        // The berth is rewritten as moored. From the next tick it is held by the moored branch of
        // tend.
        if (pull.moored()) {
            Trace.log("berth",
                "berth {} '{}' at {} has drawn in {} '{}' and moors it",
                berth.id(), berth.displayName(), Trace.pos(berth.pos()),
                airship.uuid(), Berths.name(airship));
            Berths.write(server, berth.moored(airship.uuid(), Berths.name(airship)));
        }
    }

    /** Line a ship up for a slip, and work out where it will moor. */
    @Nullable
    private static Station station(final Berth berth, final Airship airship) {
        final Station known = STATIONS.get(berth.id());
        if (known != null) {
            return known;
        }
        final BoundingBox3d bounds = airship.vesselShipBounds();
        if (bounds == null) {
            return null;
        }
        // Vessel extents along each axis, in blocks, passed on to the line-up and fit.
        final double sizeX = bounds.maxX() - bounds.minX();
        final double sizeY = bounds.maxY() - bounds.minY();
        final double sizeZ = bounds.maxZ() - bounds.minZ();
        final double clearance = AWConfig.ARRIVAL_CLEARANCE.get();
        final BerthBox box = berth.box();
        final Quaterniond attitude = BerthMooring.lineUp(
            airship.orientation(), sizeX, sizeY, sizeZ, box, clearance);
        // No attitude fits the slip, so no station is cached. The next tick tries again.
        if (attitude == null) {
            return null;
        }
        final BerthFit.Sitting sitting = BerthFit.sitting(sizeX, sizeY, sizeZ, attitude, box);
        // The mark depends on which axis ends up pointing up once the ship sits in the slip.
        final Station station =  new Station(attitude, box.mark(sitting.up(), clearance));
        STATIONS.put(berth.id(), station);
        return station;
    }

    /**
     * Counts the ticks a held ship is missing from its loaded slip, and empties the berth once
     * it has been missing for {@link #ABSENT_TICKS}.
     */
    private static void waitFor(final MinecraftServer server, @Nullable final ServerLevel level, final Berth berth) {
        // Unloaded, an absent ship is unknowable rather than gone.
        if (level == null || !level.isLoaded(berth.pos())) {
            // The count resets when the ground unloads, so only 200 loaded ticks in a row count as
            // gone.
            ABSENT.remove(berth.id());
            return;
        }
        // One is added per tick, since tend runs every tick. 200 ticks is 10 seconds.
        final int absent = ABSENT.merge(berth.id(), 1, Integer::sum);
        if (absent < ABSENT_TICKS) {
            return;
        }
        Trace.log("berth",
            "berth {} '{}' at {}: {} '{}' has not been there for {} ticks with its ground loaded - "
                + "taken for gone",
            berth.id(), berth.displayName(), Trace.pos(berth.pos()),
            berth.ship(), berth.shipName(), absent);
        // The hold on the ship is released before the berth is rewritten as empty.
        Berths.letGoOf(server, berth);
        Berths.write(server, berth.emptied());
    }

    /** Free the slip once a cast-off ship has left it or has been gone long enough. */
    private static void watchLeave(final MinecraftServer server, final Berth berth) {
        final ServerLevel level = server.getLevel(berth.dimension());
        // Unlike waitFor, an unloaded slip keeps the count as it is.
        if (level == null || !level.isLoaded(berth.pos())) {
            return;
        }
        final ServerSubLevel sub = berth.ship() == null ? null : Holds.present(level, berth.ship());
        // The ship is still in the slip, so the count starts over.
        if (sub != null && Berths.overlaps(berth.box(), sub.boundingBox())) {
            ABSENT.remove(berth.id());
            return;
        }

        // A missing ship is only taken for gone after it has been missing a while.
        if (sub == null && ABSENT.merge(berth.id(), LOOK_INTERVAL, Integer::sum) < ABSENT_TICKS) {
            return;
        }
        ABSENT.remove(berth.id());
        Trace.log("berth",
            "berth {} '{}' at {}: {} '{}' has {} - the slip is free",
            berth.id(), berth.displayName(), Trace.pos(berth.pos()),
            berth.ship(), berth.shipName(), sub == null ? "gone" : "left the slip");
        Berths.write(server, berth.emptied());
    }

    /** Take hold of a ship that has come into a vacant berth's slip. */
    private static void lookForAShip(final MinecraftServer server, final Berth berth) {
        final ServerLevel level = server.getLevel(berth.dimension());
        if (level == null || !level.isLoaded(berth.pos())) {
            return;
        }
        final BerthBox box = berth.box();
        final double[] bb = box.bounds();
        final BerthRegistry registry = BerthRegistry.get(server);
        final Membership members = WarpNetworkRegistry.get(server);
        final double clearance = AWConfig.ARRIVAL_CLEARANCE.get();
        // The config speed is per second. Dividing by 20 gives blocks per tick.
        final double captureSpeed = AWConfig.BERTH_CAPTURE_SPEED.get() / 20.0;
        for (final SubLevel found : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(
            bb[0], bb[1], bb[2], bb[3], bb[4], bb[5]))) {
            if (!(found instanceof ServerSubLevel sub) || sub.isRemoved()) {
                continue;
            }
            final Airship airship = Airship.of(sub);
            // A ship already held by a berth is that berth's business.
            if (airship != null && registry.concerning(airship.uuid()) != null) {
                continue;
            }
            final BoundingBox3d shipBounds = airship == null || !airship.isActive()
                ? null : airship.vesselShipBounds();
            // A null shipBounds also covers a null airship, so airship is non-null past this
            // point.
            if (shipBounds == null || airship.warpData().isWarping()) {
                continue;
            }
            final List<ServerPlayer> crew = airship.crew();
            // An uncrewed ship is judged on its own; otherwise anyone aboard the berth serves will do.
            final boolean welcome = crew.isEmpty()
                ? berth.permits(null, members)
                : crew.stream().anyMatch(p -> berth.permits(p.getUUID(), members));
            if (!welcome) {
                continue;
            }
            // A crew member sneaking refuses the catch.
            if (crew.stream().anyMatch(Entity::isShiftKeyDown)) {
                continue;
            }

            final double sizeX = shipBounds.maxX() - shipBounds.minX();
            final double sizeY = shipBounds.maxY() - shipBounds.minY();
            final double sizeZ = shipBounds.maxZ() - shipBounds.minZ();
            final Quaterniond attitude = BerthMooring.lineUp(
                airship.orientation(), sizeX, sizeY, sizeZ, box, clearance);
            final Vector3d centre = airship.vesselCentre(new Vector3d());
            // The attitude may be null. Whether a ship that cannot line up is still caught is left
            // to catches.
            if (!BerthMooring.catches(box, centre, airship.velocity().length(), captureSpeed, attitude != null)) {
                continue;
            }

            Trace.log("berth",
                "berth {} '{}' at {} catches {} '{}': {} from its middle, {} b/t, {} aboard",
                berth.id(), berth.displayName(), Trace.pos(berth.pos()), airship.uuid(),
                Berths.name(airship), Trace.blocks(
                    centre.distance(box.mark(sizeY, clearance))), Trace.num(airship.velocity().length()),
                crew.size());
            // Start the draw from a clean station and absence count.
            forget(berth.id());
            Berths.write(server, berth.drawing(airship.uuid(), Berths.name(airship)));
            // At most one ship is caught per check. The berth is no longer empty.
            return;
        }
    }
}
