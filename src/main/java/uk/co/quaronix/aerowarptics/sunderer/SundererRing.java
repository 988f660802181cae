package uk.co.quaronix.aerowarptics.sunderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.gate.RiftGateShape;
import uk.co.quaronix.aerowarptics.gate.RiftGateStructure;

/**
 * The opening a rift comes through, read off the ring of frame a sunderer
 * is planted in.
 *
 * <p>This reuses the gate's geometry rather than a second kind of ring.
 *
 * <p>Pure. It reads blocks through predicates so it can be exercised without
 * a level.
 */
public final class SundererRing {

    private SundererRing() {
    }

    /**
     * A ring with a sunderer set in it.
     *
     * @param shape      the opening
     * @param sunderer   the block it stands in
     * @param frame      the ring blocks lying against the opening, in a
     *                   stable order
     * @see RiftGateStructure
     */
    public record Ring(RiftGateShape shape, BlockPos sunderer, List<BlockPos> frame) {

        /**
         * The near-middle cell of {@link #shape}.
         */
        public BlockPos centre() {
            return SundererRing.centre(shape);
        }
    }

    /**
     * Find the ring around a sunderer.
     *
     * @param frame whether a position holds a frame block. The sunderer's
     *              own cell always counts as frame
     * @param open  whether a position is free for the opening
     * @return the ring, or {@code null} when nothing encloses it
     */
    @Nullable
    public static Ring find(BlockPos sunderer, Predicate<BlockPos> frame, Predicate<BlockPos> open) {
        // Fixed here so the equality check in the wall predicate compares against a position that
        // cannot change under it.
        BlockPos centre = sunderer.immutable();
        // The sunderer's own cell counts as wall, so it closes the ring where it stands.
        // frameRound uses the raw predicate and leaves that cell out.
        Predicate<BlockPos> wall = pos -> pos.equals(centre) || frame.test(pos);
        RiftGateStructure.Opening opening = RiftGateStructure.find(centre, wall, open);
        if (opening == null) {
            return null;
        }
        return new Ring(opening.shape(), centre, frameRound(opening.shape(), centre, frame));
    }

    /**
     * Whether the opening is within the allowed size on both sides.
     */
    public static SundererFailure size(RiftGateShape shape, int minimum, int maximum) {
        // The too-small check runs first. A shape too narrow one way and too tall the other
        // reports RING_TOO_SMALL. Both bounds are inclusive.
        if (shape.width() < minimum || shape.height() < minimum) {
            return SundererFailure.RING_TOO_SMALL;
        }
        if (shape.width() > maximum || shape.height() > maximum) {
            return SundererFailure.RING_TOO_LARGE;
        }
        return SundererFailure.NONE;
    }

    /**
     * The frame blocks lying against the opening, in a stable order, leaving
     * out the sunderer itself.
     */
    static List<BlockPos> frameRound(RiftGateShape shape, BlockPos centre, Predicate<BlockPos> frame) {
        // Neighbouring cells see the same frame blocks, so the set drops duplicates. The sort
        // below fixes the final order.
        Set<BlockPos> seen = new LinkedHashSet<>();
        for (BlockPos cell : shape.cells()) {
            // The 3 by 3 neighbourhood is taken in the ring's own plane and includes diagonals, so
            // corner frame blocks are collected too.
            for (int lateral = -1; lateral <= 1; lateral++) {
                for (int vertical = -1; vertical <= 1; vertical++) {
                    BlockPos check = shape.span() == Direction.Axis.X
                            ? cell.offset(lateral, vertical, 0)
                            : cell.offset(0, vertical, lateral);
                    if (!check.equals(centre) && frame.test(check)) {
                        seen.add(check.immutable());
                    }
                }
            }
        }
        // Bottom row first, then by X, then by Z.
        List<BlockPos> ordered = new ArrayList<>(seen);
        ordered.sort(Comparator.comparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getZ));
        return ordered;
    }

    // ------------------------------------------------------------------
    // The contract: what a sundering is allowed to break.
    // ------------------------------------------------------------------

    /**
     * The cell of the opening nearest its geometric centre.
     *
     * <p>Nearest rather than "the middle": a rectangular mouth has no single
     * middle cell.
     */
    public static BlockPos centre(RiftGateShape shape) {
        // Geometric middle of the shape, compared against cell centres at +0.5.
        Vec3 middle = shape.centre();
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (BlockPos cell : shape.cells()) {
            double sq = middle.distanceToSqr(cell.getX() + 0.5, cell.getY() + 0.5, cell.getZ() + 0.5);
            // Ties go to the earlier-scanned cell, so a square mouth yields
            // one answer rather than flickering between two.
            if (sq < bestSq - 1.0e-9) {
                bestSq = sq;
                best = cell;
            }
        }
        // Null only when the shape has no cells.
        return best;
    }

    /**
     * Choose the runs of frame a sundering breaks.
     *
     * <p>Never the whole ring.
     *
     * <p>Deterministic for a given {@code seed}, so the same blocks can be
     * re-derived later.
     *
     * @param share fraction of the ring to break. Clamped to leave a hinge.
     * @return the chosen blocks, empty when the ring has fewer than two
     *     blocks
     */
    public static List<BlockPos> shatter(Ring ring, double share, long seed) {
        List<BlockPos> round = aroundTheRing(ring);
        int size = round.size();
        if (size < 2) {
            // One block is the whole ring. Breaking it breaks all of it.
            return List.of();
        }
        // The share is clamped to 0..1 first. For example, 12 blocks at 0.4 gives round(4.8) = 5.
        int take = (int) Math.round(size * Math.max(0.0, Math.min(1.0, share)));
        // At least one hinge, so the ring comes away from somewhere, and at
        // least one broken block, so there is a wound.
        take = Math.max(1, Math.min(size - 1, take));

        // One to three runs, one for every three blocks taken, spread evenly
        // round the ring.
        int runs = Math.max(1, Math.min(3, take / 3));

        Random random = new Random(seed);
        int start = random.nextInt(size);
        List<BlockPos> shattered = new ArrayList<>(take);
        int remaining = take;
        for (int run = 0; run < runs; run++) {
            // Split what is left among the runs still to come, so rounding
            // cannot eat the last one.
            int length = remaining / (runs - run);
            // With size 12 and 3 runs, the runs start at start, start+4 and start+8. floorMod
            // wraps them past the end of the list.
            int offset = start + run * size / runs;
            for (int i = 0; i < length; i++) {
                shattered.add(round.get(Math.floorMod(offset + i, size)));
            }
            remaining -= length;
        }
        // The result is in run order, not ring order.
        return shattered;
    }

    /**
     * A frame block left standing after the shattering, picked at random, or
     * null when none is left.
     *
     * <p>Deterministic for a given {@code seed}, for the same reason
     * {@link #shatter} is.
     */
    @Nullable
    public static BlockPos grip(Ring ring, List<BlockPos> shattered, long seed) {
        List<BlockPos> hinged = new ArrayList<>(ring.frame());
        hinged.removeAll(shattered);
        if (hinged.isEmpty()) {
            return null;
        }
        // Mixing the seed with a fixed constant keeps this draw from repeating the stream shatter
        // uses for the same seed.
        return hinged.get(new Random(seed ^ 0x6A09E667F3BCC909L).nextInt(hinged.size()));
    }

    /**
     * The frame blocks in order round the ring.
     *
     * <p>Ordered by angle about the centre, not by scan order.
     *
     * <p>The angle is measured in the plane the ring stands in.
     */
    static List<BlockPos> aroundTheRing(Ring ring) {
        // The geometric centre is used here, not the centre cell.
        Vec3 centre = ring.shape().centre();
        boolean westEast = ring.shape().span() == Direction.Axis.X;
        List<BlockPos> round = new ArrayList<>(ring.frame());
        round.sort(Comparator.comparingDouble(pos -> {
            double lateral = westEast
                    ? pos.getX() + 0.5 - centre.x
                    : pos.getZ() + 0.5 - centre.z;
            double vertical = pos.getY() + 0.5 - centre.y;
            // atan2 runs from -π to π, so the order starts just past the low lateral side and goes
            // through the bottom, the high side, then the top. The sort is stable, so blocks at
            // equal angles keep frame order.
            return Math.atan2(vertical, lateral);
        }));
        return round;
    }
}
