package uk.co.quaronix.aerowarptics.drive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

// Geometry of a rift drive's frame: a cube of extenders, 1 to 7 blocks along an edge,
// that contains the drive.
public final class DriveStructure {
    // Edge lengths a frame may have.
    public static final int MIN_SIZE = 1;
    public static final int MAX_SIZE = 7;

    // How far the largest frame can extend from the drive along an axis.
    private static final int REACH = 6;

    // Every anchor offset for every extended size, stored as {size, dx, dy, dz}, largest
    // frames first, then the most centred on the drive. Anchors are never positive, since
    // the frame has to contain the drive.
    private static final List<int[]> ORDER = order();

    private DriveStructure() {}

    // One frame placement.
    public record Frame(BlockPos origin, int size) {
        public Frame {
            if (size < MIN_SIZE || size > MAX_SIZE) {
                throw new IllegalArgumentException("a drive frame is " + MIN_SIZE + " to " + MAX_SIZE + " blocks along an edge");
            }
            // A mutable position passed in can't later shift the frame.
            origin = origin.immutable();
        }

        public static Frame single(BlockPos drive) {
            return new Frame(drive, MIN_SIZE);
        }

        public boolean isExtended() {
            // Size 1 is the drive alone, with no extenders.
            return size > MIN_SIZE;
        }

        // Every block the cube occupies, drive cell included.
        public List<BlockPos> cells() {
            List<BlockPos> cells = new ArrayList<>(size * size * size);
            for (int dx = 0; dx < size; dx++) {
                for (int dy = 0; dy < size; dy++) {
                    for (int dz = 0; dz < size; dz++) {
                        cells.add(origin.offset(dx, dy, dz));
                    }
                }
            }
            return cells;
        }

        // True when the pos lies inside the frame's cube.
        public boolean covers(BlockPos pos) {
            int dx = pos.getX() - origin.getX();
            int dy = pos.getY() - origin.getY();
            int dz = pos.getZ() - origin.getZ();
            // Half-open on each axis. Origin (0,0,0) at size 3 covers 0..2.
            return dx >= 0 && dx < size
                    && dy >= 0 && dy < size
                    && dz >= 0 && dz < size;
        }

        // The frame's cube as a box.
        public AABB bounds() {
            // The box ends at origin + size because each block fills a whole unit.
            return new AABB(origin.getX(), origin.getY(), origin.getZ(),
                    origin.getX() + size, origin.getY() + size, origin.getZ() + size);
        }
    }

    // All extended frame placements that contain the drive, best first.
    public static List<Frame> candidates(BlockPos drive) {
        List<Frame> candidates = new ArrayList<>(ORDER.size());
        for (int[] entry : ORDER) {
            candidates.add(new Frame(drive.offset(entry[1], entry[2], entry[3]), entry[0]));
        }
        return candidates;
    }

    // Squared distance from the frame's centre to the drive's centre, in half-block units.
    public static int offCentre(Frame frame, BlockPos drive) {
        // Doubling keeps even sizes' half-block centres whole. Size 3 at drive-(1,1,1) gives 0 on
        // each axis, so 0. Size 2 at the drive gives 1 each, so 3.
        int dx = 2 * (frame.origin().getX() - drive.getX()) + frame.size() - 1;
        int dy = 2 * (frame.origin().getY() - drive.getY()) + frame.size() - 1;
        int dz = 2 * (frame.origin().getZ() - drive.getZ()) + frame.size() - 1;
        return dx * dx + dy * dy + dz * dz;
    }

    // True when the frame fits the drive's cell: a single frame is the drive's cell,
    // anything wider must enclose it.
    public static boolean fits(Frame frame, BlockPos drive) {
        return frame.isExtended() ? frame.covers(drive) : frame.origin().equals(drive);
    }

    // The best fully usable frame containing the drive's own cell, or the lone drive.
    // A three-dimensional prefix sum over the 13*13*13 window around the drive turns
    // each candidate cube's count into an eight-cell lookup.
    public static Frame findBest(BlockPos drive, Predicate<BlockPos> usable) {
        // Any cube of size 2 or more that holds the drive includes a face neighbour. With no
        // usable neighbour, only the lone drive can fit.
        boolean touching = false;
        for (Direction direction : Direction.values()) {
            if (usable.test(drive.relative(direction))) {
                touching = true;
                break;
            }
        }
        if (!touching) return Frame.single(drive);

        int span = 2 * REACH + 1; // a size-7 anchor can sit 6 blocks from the drive
        // Padded by one so the zero row of each axis needs no bounds checks;
        // only indices 1..span ever get data.
        int[] total = new int[(span + 1) * (span + 1) * (span + 1)];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = 0; x < span; x++) {
            for (int y = 0; y < span; y++) {
                for (int z = 0; z < span; z++) {
                    cursor.set(drive.getX() + x - REACH,
                            drive.getY() + y - REACH,
                            drive.getZ() + z - REACH);
                    // The drive's own cell counts as usable whatever the predicate says, matching
                    // isComplete.
                    int here = (x == REACH && y == REACH && z == REACH) || usable.test(cursor) ? 1 : 0;
                    // Inclusion-exclusion: total at (i,j,k) counts the usable cells in window
                    // [0,i)×[0,j)×[0,k).
                    total[index(x + 1, y + 1, z + 1, span)] = here
                            + total[index(x, y + 1, z + 1, span)]
                            + total[index(x + 1, y, z + 1, span)]
                            + total[index(x + 1, y + 1, z, span)]
                            - total[index(x, y, z + 1, span)]
                            - total[index(x, y + 1, z, span)]
                            - total[index(x + 1, y, z, span)]
                            + total[index(x, y, z, span)];
                }
            }
        }
        for (int[] entry : ORDER) {
            int size = entry[0];
            // Anchor offsets -6..0 become window indices 0..6. The far corner reaches at most
            // 6+7=13, which is span.
            int x0 = entry[1] + REACH;
            int y0 = entry[2] + REACH;
            int z0 = entry[3] + REACH;
            int x1 = x0 + size;
            int y1 = y0 + size;
            int z1 = z0 + size;
            int usableCells = total[index(x1, y1, z1, span)]
                    - total[index(x0, y1, z1, span)]
                    - total[index(x1, y0, z1, span)]
                    - total[index(x1, y1, z0, span)]
                    + total[index(x0, y0, z1, span)]
                    + total[index(x0, y1, z0, span)]
                    + total[index(x1, y0, z0, span)]
                    - total[index(x0, y0, z0, span)];
            // ORDER is sorted, so the first full cube is the largest and then the most centred.
            if (usableCells == size * size * size) {
                return new Frame(drive.offset(entry[1], entry[2], entry[3]), size);
            }
        }
        return Frame.single(drive);
    }

    private static int index(int x, int y, int z, int span) {
        int side = span + 1;
        // Row-major over a 14-wide padded side: 2744 slots.
        return (x * side + y) * side + z;
    }

    // Whether every cell is the drive or usable.
    public static boolean isComplete(Frame frame, BlockPos drive, Predicate<BlockPos> usable) {
        for (BlockPos cell : frame.cells()) {
            // The drive's cell is exempt from the predicate.
            if (!cell.equals(drive) && !usable.test(cell)) return false;
        }
        return true;
    }

    // The one-block shell around a frame's cube.
    public static List<BlockPos> surroundings(Frame frame) {
        int size = frame.size();
        BlockPos o = frame.origin();
        // Covers the six faces only, not edges or corners. Size 2 gives 24 positions.
        List<BlockPos> around = new ArrayList<>(6 * size * size);
        for (int a = 0; a < size; a++) {
            for (int b = 0; b < size; b++) {
                around.add(o.offset(-1, a, b));
                around.add(o.offset(size, a, b));
                around.add(o.offset(a, -1, b));
                around.add(o.offset(a, size, b));
                around.add(o.offset(a, b, -1));
                around.add(o.offset(a, b, size));
            }
        }
        return around;
    }

    // Drives reached from the starts by flooding through connected extenders, sorted.
    // The flood stays within REACH of the starts' bounding box.
    public static List<BlockPos> nearbyDrives(Collection<BlockPos> starts,
                                              Predicate<BlockPos> extender,
                                              Predicate<BlockPos> drive) {
        if (starts.isEmpty()) return List.of();

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos start : starts) {
            minX = Math.min(minX, start.getX()); minY = Math.min(minY, start.getY());
            minZ = Math.min(minZ, start.getZ()); maxX = Math.max(maxX, start.getX());
            maxY = Math.max(maxY, start.getY()); maxZ = Math.max(maxZ, start.getZ());
        }
        // Grow the search box by REACH on every axis.
        minX -= REACH; minY -= REACH; minZ -= REACH;
        maxX += REACH; maxY += REACH; maxZ += REACH;

        Set<BlockPos> seen = new HashSet<>();
        var queue = new ArrayDeque<BlockPos>();
        var drives = new TreeSet<BlockPos>();
        for (BlockPos start : starts) {
            BlockPos immutable = start.immutable();
            // Only extender starts are walked. A start that is a drive is marked seen without
            // being added, so it is never reported.
            if (seen.add(immutable) && extender.test(immutable)) queue.add(immutable);
        }
        while (!queue.isEmpty()) {
            BlockPos node = queue.poll();
            for (Direction direction : Direction.values()) {
                BlockPos next = node.relative(direction);

                // Stay inside the search box.
                if (next.getX() < minX || next.getX() > maxX
                        || next.getY() < minY || next.getY() > maxY
                        || next.getZ() < minZ || next.getZ() > maxZ) {
                    continue;
                }
                // Marking seen before testing means each cell is tested at most once.
                if (!seen.add(next)) continue;

                // The flood passes only through extenders. Drives and other blocks end a branch.
                if (extender.test(next)) queue.add(next);
                else if (drive.test(next)) drives.add(next);
            }
        }
        // The TreeSet drops duplicates and gives a stable order.
        return List.copyOf(drives);
    }

    // Offset from one position to another, and back.
    public static BlockPos step(BlockPos from, BlockPos to) {
        // Inverse of fromStep: fromStep(a, step(a, b)) equals b. From (1,2,3) to (4,2,0) the step
        // is (3,0,-3).
        return to.subtract(from);
    }

    public static BlockPos fromStep(BlockPos from, BlockPos step) {
        return from.offset(step.getX(), step.getY(), step.getZ());
    }

    private static List<int[]> order() {
        List<int[]> entries = new ArrayList<>();
        for (int size = MAX_SIZE; size > MIN_SIZE; size--) {
            for (int dx = -(size - 1); dx <= 0; dx++) {
                for (int dy = -(size - 1); dy <= 0; dy++) {
                    for (int dz = -(size - 1); dz <= 0; dz++) {
                        entries.add(new int[]{size, dx, dy, dz});
                    }
                }
            }
        }
        entries.sort(Comparator
                .comparingInt((int[] entry) -> -entry[0])
                .thenComparingInt(entry -> offCentre(
                        new Frame(new BlockPos(entry[1], entry[2], entry[3]), entry[0]), BlockPos.ZERO))
                .thenComparing(entry -> new BlockPos(entry[1], entry[2], entry[3])));
        return List.copyOf(entries);
    }
}
