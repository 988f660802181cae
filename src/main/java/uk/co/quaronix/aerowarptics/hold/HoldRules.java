package uk.co.quaronix.aerowarptics.hold;

import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/** Pure decisions about holding a ship, with no Minecraft and no Sable types in them. */
public final class HoldRules {
    /** The ticket level at or below which a chunk ticks its blocks. */
    public static final int BLOCK_TICKING_LEVEL = 32;

    private HoldRules() {}

    /**
     * The ticket level for a square of the given radius, at the given distance in chunks from
     * its centre. A negative distance counts as zero.
     */
    public static int ticketLevel(int radius, int distance) {
        // Worked example: radius 2 gives level 31 at the centre, 32 one chunk out and 33 two
        // chunks out. This matches the level a region ticket of that radius gives.
        return (BLOCK_TICKING_LEVEL + 1) - radius + Math.max(0, distance);
    }

    /** Whether a square of this radius ticks blocks at the given distance from its centre. */
    public static boolean blockTicking(int radius, int distance) {
        // A square ticks blocks out to distance radius - 1 only. Radius 0 never ticks, not even at
        // its centre (level 33).
        return ticketLevel(radius, distance) <= BLOCK_TICKING_LEVEL;
    }

    /** The tick at which a hold made or renewed now stops meaning anything. */
    public static long leaseUntil(long now, int leaseTicks) {
        // Never a zero or negative lease: one tick at least.
        return now + Math.max(1, leaseTicks);
    }

    /** Whether a lease has run out. */
    public static boolean lapsed(long leaseUntil, long now) {
        // The lease tick itself already counts as lapsed, so a one-tick lease made at tick t has
        // lapsed at t + 1.
        return now >= leaseUntil;
    }

    /** Whether a hold is worth renewing: only when less than half the term is left. */
    public static boolean dueForRenewal(long leaseUntil, long now, int leaseTicks) {
        // Integer halving: a 200-tick lease is due once fewer than 100 ticks remain. A one-tick
        // lease halves to 0, so it is never due before it lapses.
        return (leaseUntil - now) < Math.max(1, leaseTicks) / 2;
    }

    /** What to do about a ship's hold. */
    public enum Residency {
        HOLD,
        REANCHOR,
        RELEASE
    }

    /**
     * Decide a ship's residency from where it sits against where it is anchored, and from
     * whether anybody is with it.
     *
     * Disabled, it is released. Attended, it is re-anchored. Not yet held, it is anchored only
     * when at rest, and released otherwise. Held, it is released once it has roamed past the
     * limit, and held otherwise.
     *
     * @param enabled   whether anchoring is on
     * @param held      whether a hold is already in place
     * @param roamed    how far the ship is from where it is anchored, in blocks
     * @param roamLimit how far it may roam before it is released, in blocks; below zero counts
     *                  as zero
     * @param manned    whether somebody is with the ship
     * @param holdable  whether the ship is settled enough to anchor now
     */
    public static Residency residency(
            boolean enabled, boolean held, double roamed, double roamLimit, boolean manned, boolean holdable) {
        if (!enabled) {
            return Residency.RELEASE;
        }
        // Checked before the held and roam tests, so an attended ship re-anchors however far it
        // roamed and whether or not it is settled.
        if (manned) {
            return Residency.REANCHOR;
        }
        if (!held) {
            return holdable ? Residency.REANCHOR : Residency.RELEASE;
        }
        // Roaming exactly to the limit still holds. A NaN distance compares false and also holds.
        return roamed > Math.max(0.0, roamLimit) ? Residency.RELEASE : Residency.HOLD;
    }

    /** How far a ship has wandered from where it was anchored, on the horizontal plane only. */
    public static double roamed(double anchorX, double anchorZ, double x, double z) {
        double dx = x - anchorX;
        double dz = z - anchorZ;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Where a level's airship wake should point, given the chunks our ships sit in and the
     * one it already points at.
     *
     * With no chunks there is no wake. The current chunk is kept while a flight is running, or
     * while a ship still sits in it; otherwise the wake moves to the lowest of the chunks.
     */
    @Nullable
    public static Long wakeChunk(@Nullable Long current, Collection<Long> airshipChunks, boolean plottedInFlight) {
        if (airshipChunks.isEmpty()) {
            return null;
        }
        if (current != null && (plottedInFlight || airshipChunks.contains(current))) {
            return current;
        }
        // The lowest is taken so the choice does not depend on the collection's order.
        long lowest = Long.MAX_VALUE;
        for (long chunk : airshipChunks) {
            lowest = Math.min(lowest, chunk);
        }
        return lowest;
    }

    /**
     * The chunks containing the pair of horizontal corners {@code (minX,minZ)} and
     * {@code (maxX,maxZ)}, grown by {@code marginBlocks} on every side (below zero counts as
     * zero) and ordered {@code {minChunkX, minChunkZ, maxChunkX, maxChunkZ}}.
     *
     * The bounds are floored before shifting, so negative coordinates land in the right chunk.
     */
    public static int[] chunksUnder(double minX, double minZ, double maxX, double maxZ, double marginBlocks) {
        double margin = Math.max(0.0, marginBlocks);
        // Floor before the cast: x = -0.5 floors to -1, which is chunk -1, where truncating would
        // give 0 and chunk 0. The arithmetic shift then floors the division by 16.
        return new int[] {
            (int) Math.floor(minX - margin) >> 4,
            (int) Math.floor(minZ - margin) >> 4,
            (int) Math.floor(maxX + margin) >> 4,
            (int) Math.floor(maxZ + margin) >> 4
        };
    }
}
