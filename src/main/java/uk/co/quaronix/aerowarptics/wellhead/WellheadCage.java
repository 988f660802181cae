package uk.co.quaronix.aerowarptics.wellhead;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import uk.co.quaronix.aerowarptics.collapse.CollapseInstability;
import uk.co.quaronix.aerowarptics.collapse.CradleRing;

/**
 * Cage rules around a wellhead frame: the ring of places past the frame, suggestions of where
 * to put further members so the group stays balanced, and the hold that keeps a member's end
 * inside the shell.
 */
public final class WellheadCage {

    private WellheadCage() {}

    /** Blocks past the frame's radius at which the ring sits. */
    public static final int CLEARANCE = 3;

    /** The rise of a stabiliser's end above its ring cell, in blocks. */
    public static final double STABILISER_TOP = 0.5;

    /** Extra room, in blocks, the hold allows past half a block beyond the radius. */
    public static final double RIM = 0.08;

    /**
     * The Chebyshev distance of the ring around a frame of the given radius: {@link #CLEARANCE}
     * blocks past it, capped at {@code reach}. Zero when the cap leaves no room past the frame.
     */
    public static int ringDistance(int radius, int reach) {
        // Radius 2 with reach 10 gives 5. Radius 2 with reach 2 gives min 2, which is not past the
        // frame, so 0.
        int d = Math.min(radius + CLEARANCE, reach);
        return d > radius ? d : 0;
    }

    /**
     * The ring cells past the frame, as offsets (y = 0), leaving out the two axes.
     * Stable order: corners before edge-midpoints, then x, then z.
     */
    public static List<int[]> ring(int radius, int reach) {
        int d = ringDistance(radius, reach);
        List<int[]> out = new ArrayList<>();

        if (d <= 0) {
            return out;
        }

        // All cells at Chebyshev distance d except the four on the axes, 8d − 4 in total: d = 5
        // gives 36.
        for (int x = -d; x <= d; x++) {
            for (int z = -d; z <= d; z++) {
                // Cells on either axis are never part of the ring.
                if (x == 0 || z == 0) {
                    continue;
                }

                if (Math.max(Math.abs(x), Math.abs(z)) == d) {
                    out.add(new int[]{x, 0, z});
                }
            }
        }

        // Sorted by descending distance from the nearer axis, so the four corners (distance d)
        // come first, then ties by x and z.
        out.sort(Comparator.comparingInt((int[] p) -> -Math.min(Math.abs(p[0]), Math.abs(p[2])))
                .thenComparingInt(p -> p[0])
                .thenComparingInt(p -> p[2]));

        return out;
    }

    /** Whether a ring cell at the given offset is free to use. */
    @FunctionalInterface
    public interface Sight {
        boolean sees(int x, int y, int z);
    }

    /**
     * The ring cells to suggest so that {@code need} members stand, given {@code present}:
     * cells already held or not free are dropped, then cells are picked greedily to keep the
     * sum of all member offsets as short as possible. Deterministic.
     */
    public static List<int[]> suggest(int radius, int reach, int need, List<int[]> present, Sight free) {
        // Nothing is suggested when the present members already meet the need.
        int remaining = need - present.size();
        List<int[]> picked = new ArrayList<>();

        if (remaining <= 0) {
            return picked;
        }

        List<int[]> candidates = new ArrayList<>();

        for (int[] c : ring(radius, reach)) {
            // Cells already held, or ones the sight reports as not free, are never suggested.
            if (CradleRing.holds(present, c) || !free.sees(c[0], c[1], c[2])) {
                continue;
            }

            candidates.add(c);
        }

        // Integer running sum of the group so far (present + picked); the score is its
        // squared length.
        long[] sum = new long[3];

        for (int[] m : present) {
            add(sum, m, 1);
        }

        boolean[] taken = new boolean[candidates.size()];

        for (int k = 0; k < remaining; k++) {
            // One step of lookahead: with two or more to pick, a candidate that pairs with an
            // opposite cell wins. From an empty group, for example, the first corner is chosen
            // because its mirror corner brings the sum to 0.
            boolean balancing = remaining - k >= 2;
            int bestIndex = -1;
            long best = Long.MAX_VALUE;

            for (int i = 0; i < candidates.size(); i++) {
                if (taken[i]) {
                    continue;
                }

                // Added and then subtracted again, so the sum holds exactly present plus picked
                // between candidates.
                add(sum, candidates.get(i), 1);

                // With two or more still to pick, a candidate is scored by the best sum it
                // reaches together with one partner; otherwise by its own sum.
                long score = balancing ? bestPartner(sum, candidates, taken, i) : length2(sum);
                add(sum, candidates.get(i), -1);

                // Strictly-less keeps the earliest on ties: `ring` order breaks them.
                if (score < best) {
                    best = score;
                    bestIndex = i;
                }
            }

            // Candidates ran out, so fewer than the remaining count are returned.
            if (bestIndex < 0) {
                break;
            }

            taken[bestIndex] = true;
            picked.add(candidates.get(bestIndex));
            add(sum, candidates.get(bestIndex), 1);
        }

        return picked;
    }

    /**
     * The imbalance of the group after placing {@code suggested} on top of {@code present},
     * as {@link CollapseInstability} scores it.
     */
    public static double imbalanceWith(List<int[]> present, List<int[]> suggested, int reach) {
        List<double[]> members = new ArrayList<>();

        for (int[] m : present) {
            members.add(new double[]{m[0], m[1], m[2]});
        }

        for (int[] m : suggested) {
            members.add(new double[]{m[0], m[1], m[2]});
        }

        return CollapseInstability.imbalance(members, reach);
    }

    /**
     * The smallest squared length of the sum plus one free partner of candidate {@code i}
     * (itself excluded); with no partner, the squared length of the sum itself.
     */
    private static long bestPartner(long[] sum, List<int[]> candidates, boolean[] taken, int i) {
        long best = Long.MAX_VALUE;

        for (int j = 0; j < candidates.size(); j++) {
            if (j == i || taken[j]) {
                continue;
            }

            add(sum, candidates.get(j), 1);
            best = Math.min(best, length2(sum));
            add(sum, candidates.get(j), -1);
        }

        // With no free partner, the candidate is scored on its own sum.
        return best == Long.MAX_VALUE ? length2(sum) : best;
    }

    private static void add(long[] sum, int[] v, int sign) {
        // Widened to long before multiplying.
        sum[0] += sign * (long) v[0];
        sum[1] += sign * (long) v[1];
        sum[2] += sign * (long) v[2];
    }

    private static long length2(long[] sum) {
        return sum[0] * sum[0] + sum[1] * sum[1] + sum[2] * sum[2];
    }

    /** Where a stabiliser's end sits: the ring cell raised by {@link #STABILISER_TOP}. */
    public static double[] stabiliserEnd(int[] cell) {
        // Returns a new array; the cell itself is not changed.
        return new double[]{cell[0], cell[1] + STABILISER_TOP, cell[2]};
    }

    /**
     * Pulls an offset in towards the centre until its largest component is at most
     * {@code radius + 0.5 + RIM}; offsets already inside are returned as a copy.
     */
    public static double[] hold(double[] offset, int radius) {
        // Scales along the line to the centre, keeping direction. Radius 2 gives a rim of 2.58,
        // and (5, 0, 0) is held at (2.58, 0, 0).
        double rim = radius + 0.5 + RIM;
        double abs = Math.max(Math.abs(offset[0]), Math.max(Math.abs(offset[1]), Math.abs(offset[2])));

        if (abs <= rim) {
            return offset.clone();
        }

        double scale = rim / abs;
        return new double[]{offset[0] * scale, offset[1] * scale, offset[2] * scale};
    }

    /** The distance between an offset and its held position: 0 inside the hold. */
    public static double length(double[] offset, int radius) {
        // For (5, 0, 0) at radius 2 this is 5 − 2.58 = 2.42.
        double[] held = hold(offset, radius);
        double dx = held[0] - offset[0];
        double dy = held[1] - offset[1];
        double dz = held[2] - offset[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

}
