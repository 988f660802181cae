package uk.co.quaronix.aerowarptics.berth;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import uk.co.quaronix.aerowarptics.AWConfig;
import uk.co.quaronix.aerowarptics.airship.Airship;
import uk.co.quaronix.aerowarptics.airship.AttitudeHold;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchor;
import uk.co.quaronix.aerowarptics.anchor.WarpAnchorRegistry;
import uk.co.quaronix.aerowarptics.hold.HoldPurpose;
import uk.co.quaronix.aerowarptics.hold.Holds;
import uk.co.quaronix.aerowarptics.trace.Trace;
import uk.co.quaronix.aerowarptics.warp.SafeArrival;
import uk.co.quaronix.aerowarptics.warp.WarpFailure;
import uk.co.quaronix.aerowarptics.warpnet.WarpNetworkRegistry;

/**
 * The berth manager: offering berths to arriving vessels, reserving, mooring and casting off.
 *
 * <p>Every change to a berth's state goes through {@link #write}, which stores it through the berth's block entity
 * when that is loaded, otherwise straight into the {@link BerthRegistry}.
 */
public final class Berths {

    private Berths() {}

    /**
     * A berth chosen for a vessel: the point the hull's centre takes, its attitude, the approach direction, and the
     * hull's sitting height and extents along and across the berth.
     */
    public record Assignment(Berth berth, Vector3d centre, Quaterniond attitude, Vector3d approach, double height,
                             double along, double across) {}

    /** The berths offered to a vessel, best first; or, when none is, the refusal and why. */
    public record Offer(List<Assignment> ranked, WarpFailure refusal, String why) {}

    /** Whether berths are switched on and the registry counts the anchor as a berth station. */
    public static boolean isStation(MinecraftServer server, WarpAnchor anchor) {
        // When berths are switched off, the registry is never consulted.
        return AWConfig.BERTH_ENABLED.get() && BerthRegistry.get(server).isStation(anchor.id());
    }

    /**
     * The berths a vessel may be moored to at {@code anchor}, ranked best first by {@link BerthAssign}, or the
     * refusal when none will take it.
     *
     * @param pilot  who is asking, or {@code null}
     * @param bow    the vessel's forward direction
     */
    public static Offer offers(
        ServerLevel destination,
        WarpAnchor anchor,
        Airship airship,
        Vector3dc bow,
        @Nullable UUID pilot
    ) {
        BoundingBox3d vessel = airship.vesselShipBounds();
        if (vessel == null) return new Offer(
            List.of(),
            WarpFailure.AIRSHIP_LOST,
            "the hull has no measurable shape"
        );

        MinecraftServer server = destination.getServer();
        // The sizes are the extents of the hull's bounds. The orientation and bow are copied, so
        // later changes to the airship's or the caller's vectors do not reach the Vessel.
        BerthAssign.Vessel asking = new BerthAssign.Vessel(
            airship.uuid(),
            vessel.maxX() - vessel.minX(),
            vessel.maxY() - vessel.minY(),
            vessel.maxZ() - vessel.minZ(),
            new Quaterniond(airship.orientation()),
            new Vector3d(bow),
            pilot
        );

        // Every berth of this station in this dimension.
        List<Berth> berths = new ArrayList<>();
        for (Berth berth : BerthRegistry.get(server).of(anchor.id())) {
            if (berth.dimension().equals(destination.dimension())) berths.add(berth);
        }
        // Clearance is read once and used for both ranking and each assignment's mark, so the two
        // agree.
        double clearance = AWConfig.ARRIVAL_CLEARANCE.get();
        // The +0.5 puts the station point at the centre of the anchor block in x and z.
        BerthAssign.Station station = new BerthAssign.Station(
            berths,
            anchor.pos().getX() + 0.5,
            anchor.pos().getZ() + 0.5,
            clearance,
            now(server),
            WarpNetworkRegistry.get(server)
        );

        // Enabled berths with another hull already lying in them.
        Set<UUID> taken = new HashSet<>();
        // The vessel's own sub-levels are passed along so its own hull lying in a berth does not
        // count against it.
        Set<SubLevel> own = airship.assemblySubLevels();
        for (Berth berth : berths) {
            // A disabled berth is never marked taken, and no sub-level query is made for it.
            if (berth.enabled() && occupiedByAnother(destination, berth, own)) taken.add(berth.id());
        }

        List<BerthAssign.Choice> ranked = BerthAssign.ranked(station, asking, taken);
        if (ranked.isEmpty()) {
            // With nothing ranked, an unspecific reason counts as no free berth.
            BerthAssign.Refusal reason = BerthAssign.why(station, asking, taken);
            // failure(NONE) would give WarpFailure.NONE, which reads as success beside an empty
            // list, so NONE is turned into NO_FREE_BERTH first.
            WarpFailure refusal = failure(reason == BerthAssign.Refusal.NONE
                ? BerthAssign.Refusal.NO_FREE_BERTH : reason);
            String why = String.format(
                Locale.ROOT,
                "station '%s' has %d berth(s), %d with a hull lying in them; the vessel is %.1f x %.1f x %.1f, clearance %.1f, pilot %s",
                anchor.displayName(),
                berths.size(),
                taken.size(),
                asking.sizeX(),
                asking.sizeY(),
                asking.sizeZ(),
                clearance,
                Trace.who(pilot)
            );
            Trace.log("berth", "{} is offered no berth: {} - {}", airship.uuid(), refusal, why);
            return new Offer(List.of(), refusal, why);
        }

        List<Assignment> out = new ArrayList<>(ranked.size());
        for (BerthAssign.Choice choice : ranked) {
            out.add(assignment(choice, clearance));
        }
        // ranked is non-empty here, so out has a first entry to name.
        Trace.log(
            "berth",
            "{} is offered {} berth(s) at station '{}', first '{}' at {}",
            airship.uuid(),
            out.size(),
            anchor.displayName(),
            out.get(0).berth().displayName(),
            Trace.pos(out.get(0).berth().pos())
        );
        return new Offer(out, WarpFailure.NONE, "");
    }

    /** One vessel of a fleet asking for a berth, with its forward direction. */
    public record Asking(Airship airship, Vector3dc bow) {}

    /** A fleet's berths, berth {@code i} for asking {@code i}; or the refusal, named for the hull it could not place. */
    public record FleetOffer(List<Assignment> berths, WarpFailure refusal, String why) {}

    /**
     * Berths for a fleet, one each, or the refusal. Berths in {@code struck} and berths another hull lies in are left
     * out.
     */
    public static FleetOffer fleetOffers(
        ServerLevel destination,
        WarpAnchor anchor,
        List<Asking> fleet,
        @Nullable UUID pilot,
        Set<UUID> struck
    ) {
        MinecraftServer server = destination.getServer();

        List<BerthAssign.Vessel> vessels = new ArrayList<>();
        // The union of every member's sub-levels, so hulls of the same fleet never count as
        // occupying one another's berths.
        Set<SubLevel> own = new HashSet<>();
        for (Asking asking : fleet) {
            BoundingBox3d vessel = asking.airship().vesselShipBounds();
            // One hull without bounds refuses the whole fleet, before any berth is looked at.
            if (vessel == null) return new FleetOffer(
                List.of(),
                WarpFailure.AIRSHIP_LOST,
                "a hull has no measurable shape"
            );
            vessels.add(new BerthAssign.Vessel(
                asking.airship().uuid(),
                vessel.maxX() - vessel.minX(),
                vessel.maxY() - vessel.minY(),
                vessel.maxZ() - vessel.minZ(),
                new Quaterniond(asking.airship().orientation()),
                new Vector3d(asking.bow()),
                pilot
            ));
            own.addAll(asking.airship().assemblySubLevels());
        }

        List<Berth> berths = new ArrayList<>();
        for (Berth berth : BerthRegistry.get(server).of(anchor.id())) {
            if (!berth.dimension().equals(destination.dimension())) continue;
            if (struck.contains(berth.id())) continue;
            // An enabled berth with a hull not of this fleet lying in it is left out.
            if (berth.enabled() && occupiedByAnother(destination, berth, own)) continue;
            berths.add(berth);
        }

        double clearance = AWConfig.ARRIVAL_CLEARANCE.get();
        BerthAssign.Fleet made = BerthAssign.fleet(
            new BerthAssign.Station(
                berths,
                anchor.pos().getX() + 0.5,
                anchor.pos().getZ() + 0.5,
                clearance,
                now(server),
                WarpNetworkRegistry.get(server)
            ),
            vessels
        );
        if (!made.berthed()) {
            WarpFailure refusal = failure(made.refusal());
            String why = String.format(
                Locale.ROOT,
                "station '%s' has %d berth(s) to give a fleet of %d, %d struck off as fouled; the ship it could not place is %.1f x %.1f x %.1f",
                anchor.displayName(),
                berths.size(),
                fleet.size(),
                struck.size(),
                made.refused() == null ? 0.0 : made.refused().sizeX(),
                made.refused() == null ? 0.0 : made.refused().sizeY(),
                made.refused() == null ? 0.0 : made.refused().sizeZ()
            );
            Trace.log("berth", "a fleet of {} is offered no berths: {} - {}", fleet.size(), refusal, why);
            return new FleetOffer(List.of(), refusal, why);
        }

        List<Assignment> out = new ArrayList<>(made.choices().size());
        // The output keeps the order of the assigner's choices.
        for (BerthAssign.Choice choice : made.choices()) out.add(assignment(choice, clearance));
        return new FleetOffer(out, WarpFailure.NONE, "");
    }

    /**
     * The slot a berth's box reduces to once one hull sits in it: the world point that hull's centre takes, its
     * attitude, the approach direction and the hull's sitting extents from {@link BerthFit#sitting}.
     */
    private static Assignment assignment(BerthAssign.Choice choice, double clearance) {
        BerthBox box = choice.berth().box();
        BerthFit.Sitting sitting = BerthFit.sitting(
            choice.vessel().sizeX(),
            choice.vessel().sizeY(),
            choice.vessel().sizeZ(),
            choice.attitude(),
            box
        );
        return new Assignment(
            choice.berth(),
            box.mark(sitting.up(), clearance),
            choice.attitude(), box.approach(choice.berth().sternFirst()),
            sitting.up(),
            sitting.along(),
            sitting.across()
        );
    }

    /** The refusal the assigner gave, as the failure it is surfaced as. */
    private static WarpFailure failure(BerthAssign.Refusal refusal) {
        // A switch expression over the enum with no default, so a new Refusal constant fails to
        // compile until it is mapped here. A null refusal throws.
        return switch (refusal) {
            case NONE -> WarpFailure.NONE;
            case NO_FREE_BERTH -> WarpFailure.NO_FREE_BERTH;
            case BERTH_TOO_SMALL -> WarpFailure.BERTH_TOO_SMALL;
            case BERTH_FORBIDDEN -> WarpFailure.BERTH_FORBIDDEN;
            case BERTH_OBSTRUCTED -> WarpFailure.BERTH_OBSTRUCTED;
        };
    }

    /** Whether a sub-level that is not the ship's own lies across the berth's box. */
    private static boolean occupiedByAnother(ServerLevel level, Berth berth, Set<SubLevel> own) {
        // A berth in an unloaded chunk is not counted as occupied.
        if (!level.isLoaded(berth.pos())) return false;
        BerthBox box = berth.box();
        // bounds() is read as min x, y, z then max x, y, z, the order BoundingBox3d and overlaps
        // are given them in.
        double[] b = box.bounds();
        for (SubLevel other : Sable.HELPER.getAllIntersecting(level, new BoundingBox3d(b[0], b[1], b[2], b[3], b[4], b[5]))) {
            // The vessel's own sub-levels don't count.
            if (own.contains(other)) continue;
            // The bounds found only say it may touch; this asks whether the berth's box does.
            if (overlaps(box, other.boundingBox())) return true;
        }
        return false;
    }

    /** Whether a berth's box takes up any of these bounds' space. */
    static boolean overlaps(BerthBox box, BoundingBox3dc other) {
        return box.overlaps(other.minX(), other.minY(), other.minZ(), other.maxX(), other.maxY(), other.maxZ());
    }

    /**
     * Whether arriving in {@code berth} is clear, checked by {@link SafeArrival} within the box the arrival sweeps,
     * padded by the configured arrival clearance.
     */
    public static SafeArrival.Clearance proof(
        Airship airship,
        ServerLevel destination,
        Assignment berth,
        double runOut
    ) {
        BerthBox swept = swept(berth, runOut, AWConfig.ARRIVAL_CLEARANCE.get());
        double[] b = swept.bounds();
        return SafeArrival.clearanceWithin(
            airship,
            destination,
            new BoundingBox3d(b[0], b[1], b[2], b[3], b[4], b[5]),
            new SafeArrival.Within() {
                @Override
                public boolean cell(int x, int y, int z) {
                    // Each block cell is tested as the unit cube from (x, y, z) to (x + 1, y + 1,
                    // z + 1).
                    return swept.overlaps(x, y, z, x + 1.0, y + 1.0, z + 1.0);
                }

                @Override
                public boolean box(BoundingBox3dc other) {
                    return Berths.overlaps(swept, other);
                }
            }
        );
    }

    /**
     * The box an arrival in a berth sweeps: the hull's sitting extents, lengthened by {@code runOut} back along the
     * approach, padded by {@code clearance} and turned to the slip's yaw.
     */
    public static BerthBox swept(Assignment berth, double runOut, double clearance) {
        // A negative run-out is clamped to zero so it can never shrink the box below the hull's
        // sitting extents. The centre is moved back half the run-out along the approach, so the
        // added length lies behind the mark. For example, with run-out 10, approach (1, 0, 0) and
        // centre x 100, the x given is 95 and the length is along + 10 + 2 × clearance.
        double back = Math.max(0.0, runOut);
        Vector3d approach = berth.approach();
        BerthBox slip = berth.berth().box();
        // The y given is the hull's bottom less the clearance. For example, with centre y 70,
        // height 6 and clearance 1, y is 70 − 3 − 1 = 66 and the height passed is 8.
        return new BerthBox(
            berth.centre().x - approach.x * back * 0.5,
            berth.centre().y - berth.height() * 0.5 - clearance,
            berth.centre().z - approach.z * back * 0.5,
            berth.along() + back + clearance * 2.0,
            berth.across() + clearance * 2.0,
            berth.height() + clearance * 2.0,
            slip.yaw()
        );
    }

    /**
     * Reserve a berth for an inbound flight, until its flight time plus the configured margin has passed. Returns the
     * berth's id.
     */
    public static UUID reserve(MinecraftServer server, Assignment assignment, Airship airship, int flightTicks) {
        // Reserved from the registry's current record, if it has one.
        Berth berth = current(server, assignment.berth());
        // For example, with now at 5000, a 200-tick flight and a margin of 100, the berth is held
        // until tick 5300.
        long until = now(server) + flightTicks + AWConfig.BERTH_RESERVE_MARGIN.get();
        Trace.log(
            "berth",
            "berth {} '{}' at {} reserved for {} '{}' for {} ticks",
            berth.id(),
            berth.displayName(),
            Trace.pos(berth.pos()),
            airship.uuid(),
            airship.name(),
            until - now(server)
        );
        // The reservation is built on the registry's current record, so fields changed since the
        // offer was made are kept in what write() stores.
        write(server, berth.reserved(airship.uuid(), name(airship), until));
        return berth.id();
    }

    /** Empty a berth that is still reserved, for a flight that is off. */
    public static void unreserve(MinecraftServer server, UUID berthId) {
        Berth berth = BerthRegistry.get(server).byId(berthId);
        // Only a berth still in RESERVED is emptied. A berth that has since moored its ship, or is
        // empty, is left as it is.
        if (berth == null || berth.state() != BerthState.RESERVED) return;

        Trace.log(
            "berth",
            "berth {} '{}' at {} is given back: the flight it was reserved for is off",
            berth.id(),
            berth.displayName(),
            Trace.pos(berth.pos())
        );
        write(server, berth.emptied());
    }

    /**
     * The hull has arrived, so the berth now holds it. A berth that is gone or switched off, or berths switched off
     * altogether, moors nothing.
     */
    public static void moored(MinecraftServer server, UUID berthId, Airship airship) {
        Berth berth = BerthRegistry.get(server).byId(berthId);
        // Any one of these conditions stops the mooring. berth == null is tested first, so the
        // other two are never read on a missing berth.
        if (berth == null || !berth.enabled() || !AWConfig.BERTH_ENABLED.get()) {
            Trace.log(
                "berth",
                "{} '{}' arrived for berth {}, which is {}: not moored",
                airship.uuid(),
                airship.name(),
                berthId,
                berth == null ? "gone" : "switched off"
            );
            // A reservation on a berth that moors nothing is given back.
            if (berth != null && berth.state() == BerthState.RESERVED) write(server, berth.emptied());
            return;
        }

        Trace.log(
            "berth",
            "berth {} '{}' at {} moors {} '{}'",
            berth.id(),
            berth.displayName(),
            Trace.pos(berth.pos()),
            airship.uuid(),
            airship.name()
        );
        write(server, berth.moored(airship.uuid(), name(airship)));
    }

    /** The ship's name as a berth records it: blank for an unnamed craft. */
    static String name(Airship airship) {
        String name = airship.name();
        // A null name is stored as an empty string, never as null.
        return name == null ? "" : name;
    }

    /**
     * Cast a ship off from a berth: the hold comes off and the berth is let go.
     *
     * <p>It is judged on the registry's current record of the berth, not the one handed in.
     */
    public static void castOff(MinecraftServer server, Berth berth, String why) {
        Berth current = BerthRegistry.get(server).byId(berth.id());
        // Only a berth whose state holds a ship is cast off.
        if (current == null || !current.state().holds()) return;

        // release is given the record that still names the ship, so its attitude hold can be
        // found. What gets stored is the let-go record.
        release(server, current, why);
        write(server, current.letGo());
    }

    /** A vessel is leaving: cast off every berth holding any of its members. */
    public static void leaving(MinecraftServer server, Airship airship, String why) {
        for (Airship member : airship.vessel()) {
            Berth berth = BerthRegistry.get(server).concerning(member.uuid());
            if (berth != null && berth.state().holds()) castOff(server, berth, why);
        }
    }

    /** The berth a vessel is moored in, or {@code null}. */
    @Nullable
    public static Berth mooredAt(MinecraftServer server, UUID ship) {
        Berth berth = BerthRegistry.get(server).concerning(ship);
        return berth != null && berth.state().holds() ? berth : null;
    }

    private static void release(MinecraftServer server, Berth berth, String why) {
        Trace.log(
            "berth",
            "berth {} '{}' at {} casts off {} '{}': {}",
            berth.id(),
            berth.displayName(),
            Trace.pos(berth.pos()),
            berth.ship(),
            berth.shipName(),
            why
        );
        letGoOf(server, berth);
    }

    /**
     * Drop everything that kept a berth's ship held: the berth's recorded moorings, the attitude hold on the ship and
     * the berth's hold claim.
     */
    static void letGoOf(MinecraftServer server, Berth berth) {
        BerthMoorings.forget(berth.id());
        // A berth recording no ship has no attitude hold to release; its hold claim and moorings
        // are still dropped.
        if (berth.ship() != null) AttitudeHold.release(berth.ship());
        Holds.releaseShip(server, berth.id(), HoldPurpose.BERTHED, null);
    }

    /** The registry's current record of a berth, or the one given if the registry has none. */
    private static Berth current(MinecraftServer server, Berth berth) {
        Berth current = BerthRegistry.get(server).byId(berth.id());
        return current == null ? berth : current;
    }

    /**
     * Store a berth's new state: through its block entity when that is loaded, otherwise straight into the registry.
     */
    public static void write(MinecraftServer server, Berth updated) {
        BerthBlockEntity block = loaded(server, updated);
        if (block != null) {
            block.take(updated);
        } else {
            BerthRegistry.get(server).register(updated);
        }
    }

    /** Store a changed berth. A berth whose box changed forgets its recorded moorings. */
    public static void changed(MinecraftServer server, Berth before, Berth after) {
        // The boxes are compared with equals; only a change of box drops the recorded moorings.
        if (!before.box().equals(after.box())) BerthMoorings.forget(after.id());
        write(server, after);
    }

    /** The berth's block entity, if that chunk is loaded. */
    @Nullable
    public static BerthBlockEntity loaded(MinecraftServer server, Berth berth) {
        ServerLevel level = server.getLevel(berth.dimension());
        // The loaded check comes first, so getBlockEntity is never asked about a position in an
        // unloaded chunk. An unknown dimension or an unloaded chunk sends write() to the registry.
        if (level == null || !level.isLoaded(berth.pos())) return null;

        // Only a block entity carrying this berth's id counts.
        return level.getBlockEntity(berth.pos()) instanceof BerthBlockEntity block
            && berth.id().equals(block.berthId())
                ? block
                : null;
    }

    /** The berth's block is gone: let any held ship go and forget the berth. */
    public static void removed(MinecraftServer server, Berth berth) {
        // Judged on the registry's current record of the berth.
        Berth current = BerthRegistry.get(server).byId(berth.id());
        // The held ship is let go before the berth is forgotten, since release needs the berth's
        // id and ship. The berth is removed whether or not it held one.
        if (current != null && current.state().holds()) release(server, current, "its block was broken");

        BerthRegistry.get(server).remove(berth.id());
    }

    /** Overworld game time in ticks, the clock a berth's reservation is measured on. */
    public static long now(MinecraftServer server) {
        // The overworld clock is the same whichever dimension the berth is in, so reservations in
        // every dimension are measured against one time.
        return server.overworld().getGameTime();
    }

    /** The boxes of the enabled berths in {@code level}, or none while berths are switched off. */
    public static List<BerthBox> slips(ServerLevel level) {
        // With berths off, the list is empty, so inASlip is always false.
        if (!AWConfig.BERTH_ENABLED.get()) return List.of();
        List<BerthBox> out = new ArrayList<>();
        for (Berth berth : BerthRegistry.get(level).in(level.dimension())) {
            if (berth.enabled()) out.add(berth.box());
        }
        return out;
    }

    /** Whether a vessel's bounds overlap any of the given slips. */
    public static boolean inASlip(List<BerthBox> slips, BoundingBox3dc hull) {
        for (BerthBox slip : slips) {
            if (overlaps(slip, hull)) return true;
        }
        return false;
    }

    /**
     * The anchor a new berth at {@code pos} links to: the nearest one {@code owner} owns in this dimension, within the
     * link reach and below its berth cap; or none, also when there is no owner.
     */
    @Nullable
    public static WarpAnchor nearestAnchor(ServerLevel level, BlockPos pos, @Nullable UUID owner) {
        // Without an owner, no anchor is searched.
        if (owner == null) return null;
        double reach = AWConfig.BERTH_LINK_REACH.get();
        BerthRegistry berths = BerthRegistry.get(level);
        WarpAnchor best = null;
        // Starting from the squared reach means an anchor farther than the reach is never chosen,
        // since distSqr is squared too. For example, a reach of 16 admits anchors up to 256
        // squared blocks away. With <=, an anchor exactly at the reach counts, and on a tie the
        // later anchor in the registry's order wins.
        double bestDistance = reach * reach;
        for (WarpAnchor anchor : WarpAnchorRegistry.get(level).all()) {
            if (!anchor.isInSameDimension(level)) continue;
            if (!anchor.isOwnedBy(owner)) continue;
            // An anchor already at its berth cap takes no more.
            if (berths.of(anchor.id()).size() >= AWConfig.BERTH_MAX_PER_ANCHOR.get()) continue;

            double distance = anchor.pos().distSqr(pos);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = anchor;
            }
        }
        return best;
    }
}
