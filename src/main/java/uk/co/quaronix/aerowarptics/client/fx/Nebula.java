package uk.co.quaronix.aerowarptics.client.fx;

/**
 * Seeded nebula wisp: concentric rings of soft puffs, their blended opacity, and
 * the gather / collapse / emergence / pop / afterglow timing curves around it.
 */
public final class Nebula {
    // ---- Tunable geometry

    /** Ring radii — consumed by {@link #puffs} and {@link #REACH}. */
    private static final float[] RING_RADII = {0.75F, 1.08F, 1.40F, 1.72F, 2.05F, 2.40F};

    /** Puff counts per ring — consumed by {@link #puffs} and {@link #PUFFS}. */
    private static final int[] RING_PUFFS = {10, 13, 15, 17, 18, 19};

    /** Puff sizes per ring — consumed by {@link #puffs} and {@link #REACH}. */
    private static final float[] RING_SIZES = {0.60F, 0.60F, 0.58F, 0.54F, 0.48F, 0.42F};

    /** Noise spread added onto each puff's ring size, [0, {@code SIZE_SPREAD}) — consumed by {@link #puffs}. */
    private static final float SIZE_SPREAD = 0.10F;

    /** Angular jostle of placed puffs (× their ring spacing) — consumed by {@link #puffs}. */
    private static final float JOSTLE = 0.15F;

    /** Radial scatter of placed puffs — consumed by {@link #puffs} and {@link #REACH}. */
    private static final float SCATTER = 0.06F;

    /** z-thickness of the inner rings (fading outward) — consumed by {@link #puffs}. */
    private static final float THICKNESS = 0.55F;

    /** Total puffs across all rings. */
    public static final int PUFFS = count();

    /** The wisp's calm rotation, divided by each ring's radius — consumed by {@link #puffs}. */
    private static final float SWIRL = 0.028F;

    /** Slow radial wander added to each puff's radius — consumed by {@link #place}. */
    private static final float WANDER = 0.05F;

    /** Amplitude of each puff's size breathing — consumed by {@link #place}. */
    private static final float BREATH = 0.12F;

    /** Peak per-puff opacity — consumed by {@link #place}. */
    public static final float PUFF_ALPHA = 0.66F;

    /** Falloff knee, as a fraction of the puff size — consumed by {@link #falloff}. */
    public static final float PUFF_MID = 0.55F;

    /** …and the falloff keeps this fraction of peak at that knee — consumed by {@link #falloff}. */
    public static final float PUFF_MID_ALPHA = 0.85F;

    /** The wisp's outermost reach. */
    public static final float REACH = reach();

    /** openProgress at which the wisp has fully gathered — consumed by {@link #gathered}. */
    public static final float GATHER_BY = 0.6F;

    /** sealProgress at which the wisp is fully collapsed — consumed by {@link #collapse}. */
    public static final float COLLAPSE_TO = 0.3F;

    /** Extra spin as the wisp collapses (cubic in collapse) — consumed by {@link #place}. */
    private static final float SPIN_UP = 3.0F;

    /** Exponent of the shrink curve — consumed by {@link #shrink}. */
    private static final float PULL_IN = 1.6F;

    /** Offsets after {@code transitFrom} at which each emergence flash starts — consumed by {@link #emergence}. */
    private static final float[] EMERGENCE = {0.0F, 5.0F, 13.0F, 24.0F, 38.0F};

    /** Duration of each emergence flash — consumed by {@link #emergence}. */
    public static final float EMERGENCE_FLASH = 4.0F;

    /** Trail count — consumed by {@link #trails}. */
    public static final int TRAILS = 5;

    /** Trail rise speed. */
    private static final float TRAIL_RISE = 0.04F;

    /** Pop flare: builds over POP_BEFORE up to {@code COLLAPSE_TO}, settles over POP_AFTER after it — consumed by {@link #pop}. */
    private static final float POP_BEFORE = 0.030F, POP_AFTER = 0.150F;

    /** Lightning arc emitters — consumed by {@link #arcField}. */
    public static final int ARCS = 12;

    /** Arc period envelope — consumed by {@link #arcField}. */
    private static final float ARC_PERIOD_MIN = 9.0F, ARC_PERIOD_MAX = 24.0F;

    /** Flash emitters — consumed by {@link #flashField}. */
    public static final int FLASHES = 6;

    /** Flash period envelope — consumed by {@link #flashField}. */
    private static final float FLASH_PERIOD_MIN = 16.0F, FLASH_PERIOD_MAX = 44.0F;

    /** Noise key base for the per-ring offsets. */
    private static final int SALT = 90000;

    private Nebula() {
    }

    /** Seeded puff layout: {@link #PUFFS} puffs on concentric rings, jostled by noise. */
    public static Puff[] puffs(int seed) {
        // Filled ring by ring in order, so index i runs from 0 to PUFFS - 1 (92 with the current
        // counts) and ties each puff to its own noise keys.
        var out = new Puff[PUFFS];
        int i = 0;
        for (int ring = 0; ring < RING_RADII.length; ring++) {
            int n = RING_PUFFS[ring];
            float slot = (float) (2 * Math.PI / n);
            // One random phase per ring, up to one slot wide, shifts the whole ring around the
            // centre.
            float phaseOff = RiftShatter.noise(seed, SALT + ring) * slot;
            // Inner rings turn faster: 0.028 / 0.75 ≈ 0.037 rad per time unit on ring 0, and 0.028
            // / 2.40 ≈ 0.012 on ring 5.
            float orbit = SWIRL / RING_RADII[ring];
            // Depth spread falls linearly from THICKNESS on ring 0 to 40% of it (0.22) on the last
            // ring. This needs at least two rings, or it divides zero by zero.
            float zA = THICKNESS * (1 - 0.6F * ring / (RING_RADII.length - 1.0F));
            for (int p = 0; p < n; p++, i++) {
                // Six keys per puff, with k to k+4 in use. The highest, 90 650, stays above the
                // ring keys (SALT + ring) and below the trail keys from 95 000.
                int k = 90_100 + i * 6;
                // Subtracting 0.5 centres the jostle on the puff's evenly spaced slot.
                float ang = phaseOff + slot * (p + JOSTLE * (RiftShatter.noise(seed, k) - 0.5F));
                float rr = RING_RADII[ring] + SCATTER * (RiftShatter.noise(seed, k + 1) - 0.5F) * 2;
                float zz = zA * (RiftShatter.noise(seed, k + 2) - 0.5F);
                float base = RING_SIZES[ring] + SIZE_SPREAD * RiftShatter.noise(seed, k + 3);
                float phase = RiftShatter.noise(seed, k + 4) * 6.2831855F;
                out[i] = new Puff(ang, rr, zz, base, orbit, phase);
            }
        }
        return out;
    }

    /** One puff's seeded layout: ring angle, radius, depth, size, angular speed and wobble phase. */
    public record Puff(float angle, float radius, float depth, float size, float spin, float phase) {
    }

    /** One puff's current position (u, v, depth w), size and opacity. */
    public record Placed(float u, float v, float w, float size, float alpha) {
    }

    /**
     * A puff's visuals at {@code time}, given the gather reveal and the collapse, both in [0,1].
     */
    public static Placed place(Puff puff, float time, float gathered, float collapse) {
        // Gather and collapse scale radius and depth together; angle, breathing and wander timing
        // are unaffected.
        float spread = gathered * shrink(collapse);
        float drift = WANDER * (float) Math.sin(time * 0.041F + puff.phase());
        float rr = (puff.radius() + drift) * spread;
        // The collapse spin is the same for every puff, so the whole wisp winds up together,
        // adding SPIN_UP (3 rad) at full collapse.
        float ang = puff.angle() + puff.spin() * time + SPIN_UP * collapse * collapse * collapse;
        float breath = 1 + BREATH * (float) Math.sin(time * 0.057F + puff.phase() * 1.7F);
        // Puffs start at 35% size when gathered is 0 and reach zero size at full collapse, which
        // opacity() then skips.
        float size = puff.size() * breath * (0.35F + 0.65F * gathered) * (1 - collapse);
        // Opacity saturates at gathered 0.5, well before the size does.
        float opacity = PUFF_ALPHA * Math.min(1, gathered * 2);
        return new Placed((float) Math.cos(ang) * rr, (float) Math.sin(ang) * rr, puff.depth() * spread, size, opacity);
    }

    /** Puff falloff by distance over size: gentle down to the knee, then linear to 0 at the edge. */
    public static float falloff(float out) {
        // Continuous at both joints: 0.85 at the knee from either side, and 0 at out = 1. Example:
        // out 0.275 gives 1 - 0.15 × 0.5 = 0.925.
        if (out <= 0) {
            return 1;
        }
        if (out <= PUFF_MID) {
            return 1 - (1 - PUFF_MID_ALPHA) * out / PUFF_MID;
        }
        if (out < 1) {
            return PUFF_MID_ALPHA * (1 - (out - PUFF_MID) / (1 - PUFF_MID));
        }
        return 0;
    }

    /**
     * Combined opacity of all puffs at one point: each placed puff lets through
     * {@code 1 - alpha * falloff}, and the result is one minus what gets through.
     */
    public static float opacity(Puff[] puffs, float u, float v, float time, float gathered, float collapse) {
        // Multiplying transmittances makes the result independent of puff order, and keeps it in
        // [0, 1] while each alpha × falloff is in [0, 1]. No puffs give 0. Two full-strength
        // overlapping puffs give 1 - 0.34² ≈ 0.88.
        float through = 1;
        for (Puff puff : puffs) {
            Placed placed = place(puff, time, gathered, collapse);
            // This also keeps the division below from running on a zero size.
            if (placed.size() <= 0) {
                continue;
            }
            float du = u - placed.u();
            float dv = v - placed.v();
            float out = (float) Math.sqrt(du * du + dv * dv) / placed.size();
            through *= 1 - placed.alpha() * falloff(out);
        }
        return 1 - through;
    }

    /** Garden reveal from openProgress: cubic ease-out, reaching 1 by {@code GATHER_BY}. */
    public static float gathered(float openProgress) {
        // Example: openProgress 0.3 gives t 0.5, so 1 - 0.5³ = 0.875.
        float t = clamp(openProgress / GATHER_BY);
        float inv = 1 - t;
        return 1 - inv * inv * inv;
    }

    /** Collapse from sealProgress: quadratic ease-in, 0 at sealProgress 0 → 1 by {@code COLLAPSE_TO}. */
    public static float collapse(float sealProgress) {
        // Example: sealProgress 0.15 gives 0.25. Out-of-range input clamps, so negatives give 0.
        float t = clamp(sealProgress / COLLAPSE_TO);
        return t * t;
    }

    /** Spread scale during the collapse: falls superlinearly from 1 to 0. */
    public static float shrink(float collapse) {
        // Example: collapse 0.5 gives 0.5^1.6 ≈ 0.33.
        return (float) Math.pow(1 - clamp(collapse), PULL_IN);
    }

    /** Emergence flash strength: each start flashes at full brightness and fades quadratically; the brightest wins. */
    public static float emergence(float time, float transitFrom) {
        // A negative transitFrom means no transit has started.
        if (transitFrom < 0) {
            return 0;
        }
        float best = 0;
        // With offsets at least 5 apart and flashes 4 long, at most one flash is live at a time.
        // The max only matters if the offsets are moved closer.
        for (float flash : EMERGENCE) {
            float t = (time - transitFrom - flash) / EMERGENCE_FLASH;
            if (t >= 0 && t < 1) {
                float fade = 1 - t;
                best = Math.max(best, fade * fade);
            }
        }
        return best;
    }

    /** Emergence starts that fell in (from, to]. */
    public static int emergenceStarts(float from, float to, float transitFrom) {
        if (transitFrom < 0) {
            return 0;
        }
        int n = 0;
        for (float flash : EMERGENCE) {
            float head = transitFrom + flash;
            // The window is half-open, (from, to], so back-to-back windows sharing an edge count
            // each start once.
            if (head > from && head <= to) {
                n++;
            }
        }
        return n;
    }

    /** A copy of the emergence schedule (flash offsets after {@code transitFrom}). */
    static float[] emergenceMoments() {
        // Cloned so callers cannot alter the shared schedule.
        return EMERGENCE.clone();
    }

    /**
     * Pop flare: builds from 0 to 1 over the POP_BEFORE before {@code COLLAPSE_TO}, then
     * settles quadratically to 0 over the POP_AFTER after it.
     */
    public static float pop(float sealProgress) {
        // The window runs from 0.27 to 0.45, peaking at 1 exactly where collapse() reaches 1.
        // Examples: 0.285 gives 0.5, and 0.375 gives 0.25.
        float from = COLLAPSE_TO - POP_BEFORE;
        float to = COLLAPSE_TO + POP_AFTER;
        if (sealProgress <= from || sealProgress >= to) {
            return 0;
        }
        if (sealProgress <= COLLAPSE_TO) {
            return (sealProgress - from) / POP_BEFORE;
        }
        float t = 1 - (sealProgress - COLLAPSE_TO) / POP_AFTER;
        return t * t;
    }

    /** A trail's start (u, v) near the centre and its length — produced by {@link #trails}. */
    public record Trail(float u, float v, float length) {
    }

    /** Seeded trails: {@link #TRAILS} starts scattered around the centre, each with its own length. */
    public static Trail[] trails(int seed) {
        var out = new Trail[TRAILS];
        for (int t = 0; t < TRAILS; t++) {
            // Four keys per trail, three of them used. The start radius is 0.15 plus up to 0.4 of
            // noise, and the length is 1.8 plus up to 1.2.
            int k = 95_000 + t * 4;
            double ang = RiftShatter.noise(seed, k) * Math.PI * 2;
            double rr = 0.15 + 0.4 * RiftShatter.noise(seed, k + 1);
            float len = 1.8F + 1.2F * RiftShatter.noise(seed, k + 2);
            out[t] = new Trail((float) (Math.cos(ang) * rr), (float) (Math.sin(ang) * rr), len);
        }
        return out;
    }

    /** Afterglow level (0..1): fades in, holds until 0.3, then fades out quadratically by 1. */
    public static float afterglow(float sealProgress) {
        if (sealProgress <= 0 || sealProgress >= 1) {
            return 0;
        }
        // Example: 0.02 gives 0.5, and 0.65 gives (1 - 0.5)² = 0.25.
        if (sealProgress < 0.04F) {
            return sealProgress / 0.04F;
        }
        if (sealProgress <= 0.3F) {
            return 1;
        }
        float t = 1 - (sealProgress - 0.3F) / 0.7F;
        return t * t;
    }

    /** The lightning arc emitters. */
    public static RiftLightning.Emitter[] arcField(int seed) {
        // Key bases 98 000 and 99 000 sit apart from the puff, trail and colour keys.
        return RiftLightning.field(seed, ARCS, 98_000, ARC_PERIOD_MIN, ARC_PERIOD_MAX);
    }

    /** The flash emitters. */
    public static RiftLightning.Emitter[] flashField(int seed) {
        return RiftLightning.field(seed, FLASHES, 99_000, FLASH_PERIOD_MIN, FLASH_PERIOD_MAX);
    }

    /**
     * Colour kind per strike (0..2), keyed on the cycle so consecutive strikes
     * rarely repeat; salted apart from the puff keys.
     */
    public static int arcColour(int seed, int emitter, int cycle) {
        // cycle is multiplied before the XOR and wraps in int. min(2, …) keeps the result at most
        // 2 even if the noise reaches 1.
        return Math.min(2, (int) (3 * RiftShatter.noise(seed ^ cycle * 0x2545F491, 97_000 + emitter)));
    }

    /**
     * Runs during static init, so RING_PUFFS must be declared above PUFFS.
     */
    private static int count() {
        int sum = 0;
        for (int n : RING_PUFFS) {
            sum += n;
        }
        return sum;
    }

    /**
     * Upper bound on any puff's edge: ring radius plus full scatter and wander, plus the largest
     * size times 1 + BREATH. Outer ring: 2.40 + 0.06 + 0.05 + 0.52 × 1.12 ≈ 3.09. Gather and
     * collapse only shrink this. The arrays it reads must be declared above REACH.
     */
    private static float reach() {
        float r = 0;
        for (int ring = 0; ring < RING_RADII.length; ring++) {
            r = Math.max(r, RING_RADII[ring] + SCATTER + WANDER + (RING_SIZES[ring] + SIZE_SPREAD) * 1.12F);
        }
        return r;
    }

    private static float clamp(float v) {
        return Math.max(0, Math.min(1, v));
    }
}
