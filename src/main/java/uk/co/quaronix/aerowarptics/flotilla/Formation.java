package uk.co.quaronix.aerowarptics.flotilla;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The pure geometry of a formation: slots in the flagship's frame, the
 * transform between slots and world deltas, footprints, and the clashes
 * between them.
 *
 * <p>Frame: {@code ahead} runs along the bow ({@code bowX}, {@code bowZ}),
 * {@code right} to the bow's right, {@code up} along +Y.
 */
public final class Formation {
    private Formation() {
    }

    /** A ship's size: a bubble radius on the horizontal plane plus half
     *  its height on the vertical axis. Non-finite or negative values
     *  read as zero. */
    public record Footprint(double radius, double halfHeight) {
        public Footprint {
            // NaN and infinities fail isFinite, and negatives clamp, so both fields are always at
            // least 0.
            radius = Double.isFinite(radius) ? Math.max(0, radius) : 0;
            halfHeight = Double.isFinite(halfHeight) ? Math.max(0, halfHeight) : 0;
        }

        /** The footprint of a box: half its horizontal diagonal, and
         *  half its height. */
        public static Footprint ofBox(double width, double height, double length) {
            // For example, a 3 wide, 4 long, 6 high box gives radius 2.5 and halfHeight 3.
            return new Footprint(0.5 * Math.sqrt(width * width + length * length),
                    0.5 * height);
        }
    }

    /** A formation's spread in the frame, edge to opposite edge across
     *  every ship's footprint. */
    public record Extent(double minRight, double maxRight,
                         double minUp, double maxUp,
                         double minAhead, double maxAhead) {
        public double width() {
            return maxRight - minRight;
        }

        public double height() {
            return maxUp - minUp;
        }

        public double length() {
            return maxAhead - minAhead;
        }
    }

    /** A world delta turned into a slot for a flagship bowed along
     *  ({@code bowX}, {@code bowZ}). */
    public static FormationSlot toSlot(double dx, double dy, double dz,
                                       int bowX, int bowZ) {
        // For example, with the bow along +Z (0, 1), a delta of dz 5 becomes ahead 5, and dx 2
        // becomes right -2. toShip inverts this only for a unit bow on one axis.
        return new FormationSlot(-dx * bowZ + dz * bowX, dy, dx * bowX + dz * bowZ);
    }

    /** A slot turned back into a world delta {@code {dx, dy, dz}} for a
     *  flagship bowed along ({@code bowX}, {@code bowZ}). */
    public static double[] toShip(FormationSlot slot, int bowX, int bowZ) {
        return new double[]{
                slot.ahead() * bowX - slot.right() * bowZ,
                slot.up(),
                slot.ahead() * bowZ + slot.right() * bowX,
        };
    }

    /** Distance off station in blocks, vertical included. */
    public static double drift(FormationSlot actual, FormationSlot assigned) {
        double dr = actual.right() - assigned.right();
        double du = actual.up() - assigned.up();
        double da = actual.ahead() - assigned.ahead();
        return Math.sqrt(dr * dr + du * du + da * da);
    }

    public static boolean inStation(double drift, double tolerance) {
        // Inclusive: a drift exactly equal to the tolerance is in station.
        return drift <= tolerance;
    }

    /** Whether two ships would overlap: horizontally within their radii
     *  plus the margin, and vertically within their half-heights plus
     *  the margin. */
    public static boolean clashes(FormationSlot a, Footprint fa,
                                  FormationSlot b, Footprint fb, double margin) {
        double dr = a.right() - b.right();
        double da = a.ahead() - b.ahead();
        double horizontal = Math.sqrt(dr * dr + da * da);
        double vertical = Math.abs(a.up() - b.up());
        // Both axes must overlap to clash. Exactly touching at the sum of radii plus margin counts
        // as clear.
        return horizontal < fa.radius() + fb.radius() + margin
                && vertical < fa.halfHeight() + fb.halfHeight() + margin;
    }

    /** The index of the first of {@code others} that would clash with
     *  {@code slot}, or {@code -1} when the slot is clear. */
    public static int firstClash(FormationSlot slot, Footprint footprint,
                                 List<FormationSlot> others,
                                 List<Footprint> footprints, double margin) {
        for (int i = 0; i < others.size(); i++) {
            // footprints is read in parallel with others, index for index.
            if (clashes(slot, footprint, others.get(i), footprints.get(i), margin)) return i;
        }
        return -1;
    }

    /** Rounds a slot to a grid of {@code step}; a step that is not
     *  positive leaves it as is. */
    public static FormationSlot snap(FormationSlot slot, double step) {
        // The negated test also returns NaN steps unchanged.
        if (!(step > 0)) return slot;
        // Math.round rounds halves up. For example, step 2 and right 3 give round(1.5) = 2, so
        // right becomes 4.
        return new FormationSlot(Math.round(slot.right() / step) * step,
                Math.round(slot.up() / step) * step,
                Math.round(slot.ahead() / step) * step);
    }

    /** Pulls a slot beyond {@code reach} back along itself onto that
     *  distance. */
    public static FormationSlot clampReach(FormationSlot slot, double reach) {
        double length = slot.reach();
        // The length guard avoids dividing by zero for the flagship's own slot. For example, (3,
        // 0, 4) with reach 2.5 becomes (1.5, 0, 2).
        if (length <= reach || length <= 0) return slot;
        double scale = reach / length;
        return new FormationSlot(slot.right() * scale, slot.up() * scale,
                slot.ahead() * scale);
    }

    /** The ripple order as indices into {@code slots}: furthest ahead
     *  first, then nearest the centre line, then slot order. */
    public static List<Integer> rippleOrder(List<FormationSlot> slots) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) order.add(i);
        // Negating ahead sorts furthest ahead first. The final index tiebreak makes the order
        // total.
        order.sort(Comparator.<Integer>comparingDouble(i -> -slots.get(i).ahead())
                .thenComparingDouble(i -> Math.abs(slots.get(i).right()))
                .thenComparingInt(i -> i));
        return order;
    }

    /** The spread across every ship's footprint; no slots measure
     *  zero. */
    public static Extent extent(List<FormationSlot> slots,
                                List<Footprint> footprints) {
        // The zero start only shows for an empty list. Otherwise the first ship seeds the bounds,
        // so the origin need not lie inside.
        double minR = 0, maxR = 0, minU = 0, maxU = 0, minA = 0, maxA = 0;
        boolean first = true;
        for (int i = 0; i < slots.size(); i++) {
            FormationSlot s = slots.get(i);
            Footprint f = footprints.get(i);
            double rad = f.radius();
            double hh = f.halfHeight();
            if (first) {
                minR = s.right() - rad;
                maxR = s.right() + rad;
                minU = s.up() - hh;
                maxU = s.up() + hh;
                // The ahead bounds use the radius too, since a footprint is round on the
                // horizontal plane.
                minA = s.ahead() - rad;
                maxA = s.ahead() + rad;
                first = false;
                continue;
            }
            minR = Math.min(minR, s.right() - rad);
            maxR = Math.max(maxR, s.right() + rad);
            minU = Math.min(minU, s.up() - hh);
            maxU = Math.max(maxU, s.up() + hh);
            minA = Math.min(minA, s.ahead() - rad);
            maxA = Math.max(maxA, s.ahead() + rad);
        }
        return new Extent(minR, maxR, minU, maxU, minA, maxA);
    }
}
