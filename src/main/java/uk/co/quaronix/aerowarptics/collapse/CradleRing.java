/*
 * Picks the block offsets a cradle links to and lays out the animated threads drawn from each of
 * them toward the cradle core. The scans ask a caller-supplied Sight about each candidate offset
 * and sort what they find nearest-first, while linked keeps remembered depots ahead of new ones.
 * Each thread runs from an end point (stabiliserEnd or depotEnd) to hold(end), a point on a sphere
 * of radius HOLD centred CENTRE/16 blocks above the origin. thread bows that line, mote places
 * travelling specks that swirl around it, and drawn and shown give fade factors.
 */
package uk.co.quaronix.aerowarptics.collapse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class CradleRing {
    /**
     * HOLD is in blocks: OUTER_RING[1] is 38.7 / 2 = 19.35 px, so 19.35 / 16 + 0.02 ≈ 1.229, just
     * beyond that radius.
     */
    public static final double HOLD = CradleWorks.OUTER_RING[1] / 16.0 + 0.02;
    public static final double STABILISER_TOP = 1.0;
    public static final double DEPOT_BOW = 0.45;
    public static final double DRIFT = 0.045;
    public static final double SPACING = 1.6;

    public static final double SWIRL = 0.09;
    public static final double SWIRL_TURNS = 1.25;

    public static final double EASE = 0.2;
    public static final double FADE = 0.1;

    /**
     * Cap on how many depot offsets linked returns.
     */
    public static final int MOST_DEPOTS = 8;

    @FunctionalInterface
    public interface Sight {
        boolean sees(int dx, int dy, int dz);
    }

    /**
     * Fractional part of the golden ratio; adding it once per line spreads the phases of
     * successive lines evenly round [0, 1).
     */
    private static final double GOLDEN = 0.6180339887;

    /**
     * Orders by squared distance from the origin, then by x, z and y, so equal-distance offsets
     * always come out as (-1,0,0), (0,0,-1), (0,0,1), (1,0,0) whatever the input order.
     */
    private static final Comparator<int[]> NEAREST = Comparator
            .comparingInt((int[] offset) -> offset[0] * offset[0] + offset[1] * offset[1] + offset[2] * offset[2])
            .thenComparingInt(offset -> offset[0])
            .thenComparingInt(offset -> offset[2])
            .thenComparingInt(offset -> offset[1]);

    private CradleRing() {}

    public static boolean steadies(int dx, int dy, int dz, int maxDistance) {
        return Math.abs(dx) <= maxDistance && Math.abs(dy) <= maxDistance && Math.abs(dz) <= maxDistance;
    }

    /**
     * A depot spot must sit on the origin's own layer, inside the square of half-width
     * maxDistance, and not be the origin itself.
     */
    public static boolean offers(int dx, int dy, int dz, int maxDistance) {
        return dy == 0
                && Math.abs(dx) <= maxDistance
                && Math.abs(dz) <= maxDistance
                && (dx != 0 || dz != 0);
    }

    /**
     * Keeps still-valid remembered offsets first, in their stored order, then tops up to
     * MOST_DEPOTS from a fresh nearest-first scan, so depots already linked are not displaced by
     * nearer new ones. The returned list holds the same array objects passed in remembered.
     */
    public static List<int[]> linked(List<int[]> remembered, int maxDistance, Sight sight) {
        List<int[]> found = new ArrayList<>();
        for (int[] offset : remembered) {
            if (found.size() >= MOST_DEPOTS) break;
            // Malformed entries are skipped so the index reads below cannot fail.
            if (offset.length != 3) continue;
            // The holds check drops duplicates within remembered; sight is asked last, only for
            // offsets that already qualify.
            if (offers(offset[0], offset[1], offset[2], maxDistance)
                    && !holds(found, offset)
                    && sight.sees(offset[0], offset[1], offset[2])) {
                found.add(offset);
            }
        }
        if (found.size() >= MOST_DEPOTS) {
            return found;
        }
        List<int[]> discovered = new ArrayList<>();
        // For maxDistance 2 this scans 25 cells; offers rejects the origin, leaving at most 24
        // candidates before the cap.
        for (int dx = -maxDistance; dx <= maxDistance; dx++) {
            for (int dz = -maxDistance; dz <= maxDistance; dz++) {
                int[] candidate = new int[]{dx, 0, dz};
                if (offers(dx, 0, dz, maxDistance)
                        && !holds(found, candidate)
                        && sight.sees(dx, 0, dz)) {
                    discovered.add(candidate);
                }
            }
        }
        // Sorting before truncating keeps the nearest newcomers when more are visible than there
        // are free slots.
        discovered.sort(NEAREST);
        for (int[] offset : discovered) {
            if (found.size() >= MOST_DEPOTS) break;
            found.add(offset);
        }
        return found;
    }

    /**
     * Fresh selection with nothing remembered: the MOST_DEPOTS nearest visible spots on the
     * origin's layer.
     */
    public static List<int[]> depots(int maxDistance, Sight sight) {
        return linked(List.of(), maxDistance, sight);
    }

    /**
     * Unlike depots, covers the full cube including other layers and the origin itself, with no
     * cap: (2·maxDistance+1)³ sight calls, 125 for maxDistance 2.
     */
    public static List<int[]> stabilisers(int maxDistance, Sight sight) {
        List<int[]> found = new ArrayList<>();
        for (int dx = -maxDistance; dx <= maxDistance; dx++) {
            for (int dy = -maxDistance; dy <= maxDistance; dy++) {
                for (int dz = -maxDistance; dz <= maxDistance; dz++) {
                    if (steadies(dx, dy, dz, maxDistance) && sight.sees(dx, dy, dz)) {
                        found.add(new int[]{dx, dy, dz});
                    }
                }
            }
        }
        found.sort(NEAREST);
        return found;
    }

    public static boolean holds(List<int[]> offsets, int[] offset) {
        for (int[] held : offsets) {
            if (held[0] == offset[0] && held[1] == offset[1] && held[2] == offset[2]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order-sensitive: the same offsets in another order count as different.
     */
    public static boolean same(List<int[]> a, List<int[]> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            int[] x = a.get(i);
            int[] y = b.get(i);
            if (x[0] != y[0] || x[1] != y[1] || x[2] != y[2]) return false;
        }
        return true;
    }

    public static double[] stabiliserEnd(int[] offset) {
        return new double[]{offset[0], offset[1] + STABILISER_TOP, offset[2]};
    }

    /**
     * Depot ends sit 0.85 above the block's base, stabiliser ends STABILISER_TOP above it.
     */
    public static double[] depotEnd(int[] offset) {
        return new double[]{offset[0], offset[1] + 0.85, offset[2]};
    }

    /**
     * Projects end onto the sphere of radius HOLD around (0, CENTRE/16, 0) along the line from
     * that centre: end (3, 1.9375, 0) points along +x and gives (1.229, 1.9375, 0). An end exactly
     * at the centre has no direction, so a fixed point on +x is used instead of dividing by zero.
     */
    public static double[] hold(double[] end) {
        double x = end[0];
        double y = end[1] - CradleWorks.CENTRE / 16.0;
        double z = end[2];
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length < 1.0e-6) {
            return new double[]{HOLD, CradleWorks.CENTRE / 16.0, 0.0};
        }
        double scale = HOLD / length;
        return new double[]{x * scale, CradleWorks.CENTRE / 16.0 + y * scale, z * scale};
    }

    /**
     * For an end outside the sphere this is its distance from the centre minus HOLD: (3, 1.9375,
     * 0) gives 3 − 1.229 ≈ 1.771.
     */
    public static double length(double[] end) {
        double[] held = hold(end);
        double dx = held[0] - end[0];
        double dy = held[1] - end[1];
        double dz = held[2] - end[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static double[] thread(double[] end, double t, double amount) {
        return thread(end, hold(end), t, amount);
    }

    /**
     * Straight blend from end at t = 0 to nearer at t = 1, lifted by amount·sin(πt), which is zero
     * at both ends and peaks at t = 0.5.
     */
    public static double[] thread(double[] end, double[] nearer, double t, double amount) {
        return new double[]{
                end[0] + (nearer[0] - end[0]) * t,
                end[1] + (nearer[1] - end[1]) * t + Math.sin(Math.PI * t) * amount,
                end[2] + (nearer[2] - end[2]) * t
        };
    }

    /**
     * One mote per SPACING blocks, rounded, never fewer than one: length 4.0 gives round(2.5) = 3,
     * length 0.5 gives 1.
     */
    public static int motes(double length) {
        return Math.max(1, (int) Math.round(length / SPACING));
    }

    public static double drift(double time, double length, int line, int slot, int slots) {
        double turn = time * DRIFT / Math.max(0.1, length)
                + (double) slot / Math.max(1, slots)
                + line * GOLDEN;
        return turn - Math.floor(turn);
    }

    /**
     * Fixed starting swirl phase in [0, 1), varied per line and slot.
     */
    public static double turn(int line, int slot) {
        double turn = line * 0.37 + slot * GOLDEN;
        return turn - Math.floor(turn);
    }

    public static double[] mote(double[] end, double t, double amount, double turn) {
        return mote(end, hold(end), t, amount, turn);
    }

    /**
     * Offsets the thread point within the plane across the thread direction, so the mote circles
     * the thread SWIRL_TURNS (1.25) times between its ends at a radius that is zero at both ends
     * and SWIRL at the middle.
     */
    public static double[] mote(double[] end, double[] nearer, double t, double amount, double turn) {
        double[] on = thread(end, nearer, t, amount);
        double ax = nearer[0] - end[0];
        double ay = nearer[1] - end[1];
        double az = nearer[2] - end[2];
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        // Coincident ends give no direction to circle, so the bare thread point is returned.
        if (length < 1.0e-6) return on;
        ax /= length;
        ay /= length;
        az /= length;

        // u is the horizontal perpendicular to the unit direction a; it vanishes for a vertical
        // thread, where the x axis serves instead.
        double ux = -az;
        double uz = ax;
        double uLen = Math.sqrt(ux * ux + uz * uz);
        if (uLen < 1.0e-6) {
            ux = 1.0;
            uz = 0.0;
            uLen = 1.0;
        }
        ux /= uLen;
        uz /= uLen;

        // v is u × a, so u, v and a are mutually perpendicular unit vectors.
        double vx = -uz * ay;
        double vy = uz * ax - ux * az;
        double vz = ux * ay;

        double angle = 2.0 * Math.PI * (turn + SWIRL_TURNS * t);
        double swirl = SWIRL * Math.sin(Math.PI * t);
        double around = Math.cos(angle) * swirl;
        double across = Math.sin(angle) * swirl;
        return new double[]{
                on[0] + ux * around + vx * across,
                on[1] + vy * across,
                on[2] + uz * around + vz * across
        };
    }

    /**
     * Smoothstep fade over the first and last EASE of t: t = 0.1 gives fade 0.5 and 0.5²·(3 − 1) =
     * 0.5; any t in 0.2..0.8 gives 1.
     */
    public static double drawn(double t) {
        double fade = Math.min(t, 1.0 - t) / EASE;
        if (fade <= 0.0) return 0.0;
        if (fade >= 1.0) return 1.0;
        return fade * fade * (3.0 - 2.0 * fade);
    }

    /**
     * Moves a visibility factor one FADE step toward 1 or 0 per call, so a full fade in or out
     * takes ten calls.
     */
    public static double shown(double current, boolean target) {
        double next = current + (target ? FADE : -FADE);
        return Math.max(0.0, Math.min(1.0, next));
    }
}
