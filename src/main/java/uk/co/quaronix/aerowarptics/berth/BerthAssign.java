package uk.co.quaronix.aerowarptics.berth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

import uk.co.quaronix.aerowarptics.warpnet.Membership;

/**
 * The assignment planner: which berth a vessel - or a whole fleet - is
 * given. Pure decision; nothing here touches the world.
 *
 * <p>Single ships take the smallest box that holds them. Fleets are
 * placed largest first, each taking its best remaining berth; see
 * {@link #fleet}.
 */
public final class BerthAssign {

    private BerthAssign() {
    }

    /** Why a ship must wait. */
    public enum Refusal {
        /** It has a berth it may use - not a refusal at all. */
        NONE,
        /** Suitable berths exist and every one is taken. */
        NO_FREE_BERTH,
        /** Nothing at this station it may use holds its box. */
        BERTH_TOO_SMALL,
        /** It may not dock anywhere at the station. */
        BERTH_FORBIDDEN,
        /** The berth is obstructed. */
        BERTH_OBSTRUCTED
    }

    /**
     * One vessel's planning facts.
     *
     * @param ship        the vessel
     * @param sizeX       hull extent along x
     * @param sizeY       hull extent along y
     * @param sizeZ       hull extent along z
     * @param orientation the vessel's world rotation
     * @param bow         bow direction in the vessel's local space
     * @param who         the player asking, for reserved-berth decisions
     */
    public record Vessel(UUID ship, double sizeX, double sizeY, double sizeZ,
                         Quaterniondc orientation, Vector3dc bow, @Nullable UUID who) {
        public double volume() {
            return sizeX * sizeY * sizeZ;
        }
    }

    /** A vessel handed to a berth in a posture. */
    public record Choice(Vessel vessel, Berth berth, Quaterniond attitude) {
    }

    /**
     * The planner's answer for a fleet.
     *
     * @param choices  one per vessel when placed, in input order
     * @param refusal  {@link Refusal#NONE} when the fleet berthed whole
     * @param refused  the first vessel, largest first, that found no berth
     */
    public record Fleet(List<Choice> choices, Refusal refusal, @Nullable Vessel refused) {
        public boolean berthed() {
            return refusal == Refusal.NONE;
        }
    }

    /** Everything the planner sees apart from the vessels. */
    public record Station(Collection<Berth> berths, double anchorX, double anchorZ, double clearance,
                          long now, Membership memberships) {
    }

    /**
     * Free admissible berths for one vessel, best first: smallest volume
     * that holds it (posture recorded), then priority, then nearness,
     * then id.
     */
    public static List<Choice> ranked(Station station, Vessel vessel, Set<UUID> taken) {
        List<Choice> out = new ArrayList<>();
        for (Berth berth : station.berths()) {
            // Berths already given to another vessel of the same fleet are skipped, so no berth is
            // handed out twice.
            if (taken.contains(berth.id()) || !berth.enabled())
                continue;
            if (!available(berth, vessel, station.now()) || !berth.permits(vessel.who(), station.memberships()))
                continue;
            // The posture depends on the berth's yaw, so it is worked out per berth and the fit is
            // tested in that posture.
            Quaterniond att = BerthMooring.attitude(vessel.orientation(), vessel.bow(), berth.box());
            if (BerthFit.fits(vessel.sizeX(), vessel.sizeY(), vessel.sizeZ(), att, berth.box(), station.clearance()))
                out.add(new Choice(vessel, berth, att));
        }
        // Smallest fitting box first leaves larger berths for larger ships; then priority, then
        // horizontal distance to the anchor, then id for a stable order.
        out.sort(Comparator.<Choice>comparingDouble(choice -> choice.berth().box().volume())
                .thenComparingInt(choice -> choice.berth().priority())
                .thenComparingDouble(choice -> distance(choice.berth(), station))
                .thenComparing(choice -> choice.berth().id()));
        return out;
    }

    /**
     * Why one vessel should wait: forbidden everywhere, too big for every
     * berth it may use, or every fitting berth taken.
     */
    public static Refusal why(Station station, Vessel vessel, Set<UUID> taken) {
        boolean sawBerth = false;
        boolean sawFit = false;
        for (Berth berth : station.berths()) {
            if (!berth.enabled() || !berth.permits(vessel.who(), station.memberships()))
                continue;
            sawBerth = true;
            Quaterniond att = BerthMooring.attitude(vessel.orientation(), vessel.bow(), berth.box());
            if (!BerthFit.fits(vessel.sizeX(), vessel.sizeY(), vessel.sizeZ(), att, berth.box(), station.clearance()))
                continue;
            sawFit = true;
            if (!taken.contains(berth.id()) && available(berth, vessel, station.now()))
                return Refusal.NONE;
        }
        // Precedence: forbidden beats too small, and too small beats no free berth.
        if (!sawBerth)
            return Refusal.BERTH_FORBIDDEN;
        return sawFit ? Refusal.NO_FREE_BERTH : Refusal.BERTH_TOO_SMALL;
    }

    /**
     * Places the fleet largest first, each vessel taking its best
     * remaining berth. The first vessel left without one refuses the
     * whole fleet; otherwise the choices come back in input order.
     */
    public static Fleet fleet(Station station, List<Vessel> vessels) {
        List<Vessel> bySize = new ArrayList<>(vessels);
        // Largest volume first, so small ships cannot take the only berths big ones fit; the sort
        // is stable, so equal volumes keep input order.
        bySize.sort(Comparator.comparingDouble(Vessel::volume).reversed());
        Set<UUID> taken = new HashSet<>();
        List<Choice> best = new ArrayList<>();
        for (Vessel vessel : bySize) {
            List<Choice> ranked = ranked(station, vessel, taken);
            if (ranked.isEmpty()) {
                Refusal refusal = why(station, vessel, taken);
                // One vessel without a berth refuses the whole fleet, with no partial placement,
                // and the result is never reported as berthed.
                return new Fleet(List.of(), refusal == Refusal.NONE ? Refusal.NO_FREE_BERTH : refusal, vessel);
            }
            Choice pick = ranked.get(0);
            taken.add(pick.berth().id());
            best.add(pick);
        }
        List<Choice> inOrder = new ArrayList<>();
        // Matched by reference, not record equality, so two equal vessels each get their own
        // choice.
        for (Vessel vessel : vessels)
            for (Choice choice : best)
                if (choice.vessel() == vessel)
                    inOrder.add(choice);
        return new Fleet(List.copyOf(inOrder), Refusal.NONE, null);
    }

    private static boolean available(Berth berth, Vessel vessel, long now) {
        if (berth.free(now))
            return true;
        // A berth reserved for or cast off from this ship stays available to it, even before the
        // reservation lapses.
        return berth.concerns(vessel.ship())
                && (berth.state() == BerthState.RESERVED || berth.castOff());
    }

    private static double distance(Berth berth, Station station) {
        BerthBox box = berth.box();
        // Horizontal distance only; height is ignored.
        return Math.hypot(box.centreX() - station.anchorX(), box.centreZ() - station.anchorZ());
    }
}
