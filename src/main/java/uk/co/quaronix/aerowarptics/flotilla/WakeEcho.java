package uk.co.quaronix.aerowarptics.flotilla;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

/**
 * Pure math for the rift-wake echo: scatters formation slots around a parent slot.
 * Deterministic from a seed, so the same seed and tuning give the same offsets.
 */
public final class WakeEcho {

    private WakeEcho() {
    }

    /**
     * Scatter candidates around the parent in frame space ({@code right}/{@code ahead}).
     * Same {@code seed} + same tuning → same list.
     *
     * @param seed       seed for the random source.
     * @param count      number of candidates to produce (negative counts as zero).
     * @param minRadius  lower bound of the scatter distance.
     * @param maxRadius  upper bound of the scatter distance.
     * @return           a shuffled list of offsets, all with {@code up == 0}.
     */
    public static List<FormationSlot> candidates(long seed, int count, double minRadius, double maxRadius) {
        // Every draw comes from rng in a fixed order: phase, then jitter and radius per slot, then
        // the shuffle. Reordering or adding draws changes the offsets a given seed yields.
        Random rng = new Random(seed);
        // Bounds are clamped to be non-negative, and swapped bounds collapse onto maxRadius. For
        // example, min 5 and max 3 give lo 3 and hi 3, so every radius is 3.
        double lo = Math.max(0.0, Math.min(minRadius, maxRadius));
        double hi = Math.max(lo, maxRadius);
        List<FormationSlot> out = new ArrayList<>();
        int n = Math.max(0, count);
        // Random starting angle, then evenly spaced angles with a small jitter each.
        double phase = rng.nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < n; i++) {
            // Jitter spans ±π/(2n), a quarter of the 2π/n spacing either way, so neighbouring
            // angles never cross. With n = 4 the spacing is 90° and the jitter ±22.5°.
            double jit = (rng.nextDouble() - 0.5) * (Math.PI / Math.max(1, n));
            double angle = phase + (Math.PI * 2.0) * i / Math.max(1, n) + jit;
            double r = lo + (hi - lo) * rng.nextDouble();
            out.add(new FormationSlot(Math.cos(angle) * r, 0.0, Math.sin(angle) * r));
        }
        // The shuffle uses the same source so it's seed-deterministic.
        Collections.shuffle(out, rng);
        return out;
    }

    /**
     * First candidate that fits per {@code fits}; reports whether one was found. Falls back
     * to the parent's own slot if every candidate fails.
     *
     * @param parent     parent's frame slot (candidates are offsets in this frame).
     * @param candidates from {@link #candidates(long, int, double, double)}.
     * @param fits       predicate true for slots that are free.
     */
    public static Placement place(FormationSlot parent, List<FormationSlot> candidates,
                                  Predicate<FormationSlot> fits) {
        // Candidates are tried in list order, so the shuffle sets their priority. Offsets are
        // added to the parent, so an empty list goes straight to the fallback.
        for (FormationSlot c : candidates) {
            FormationSlot probe = new FormationSlot(
                    parent.right() + c.right(),
                    parent.up() + c.up(),
                    parent.ahead() + c.ahead());
            if (fits.test(probe)) return new Placement(probe, true);
        }
        // The fallback is the parent itself and is never tested against fits.
        return new Placement(parent, false);
    }

    /** The chosen slot, and whether a fitting candidate was found ({@code thrown}). */
    public record Placement(FormationSlot slot, boolean thrown) {
    }
}
