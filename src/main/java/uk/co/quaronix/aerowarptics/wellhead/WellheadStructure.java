package uk.co.quaronix.aerowarptics.wellhead;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

/**
 * The wellhead's body, by centre-relative offset: a cube of
 * {@linkplain WellheadTier radius 1-3} whose outer shell is casing on the edges and
 * corners, glass on the faces, and a port at the centre of each face (the collar on
 * the collar side, a hatch on top, a tap on every other side).
 *
 * <p>Pure offset geometry only - no block references.
 */
public final class WellheadStructure {

    /** A block's placement in the wellhead. */
    public enum Cell {
        /** Outside the wellhead. */
        OUTSIDE,
        /** The dead centre. */
        CENTRE,
        /** Inside the shell, other than the centre. */
        INSIDE,
        /** A shell cell on an edge or corner - two or more axes at full reach. */
        CASING,
        /** A shell cell on a face, but off that face's centre. */
        GLASS,
        /** The centre of the face on the collar side. */
        COLLAR,
        /** The centre of the upward face. */
        HATCH,
        /** The centre of any other face. */
        TAP;

        /** Whether this cell belongs to the shell. */
        public boolean isShell() {
            return this == CASING || this == GLASS || this == COLLAR || this == HATCH || this == TAP;
        }

        /** Whether this cell is a port - the hatch or a tap. */
        public boolean isPort() {
            return this == HATCH || this == TAP;
        }
    }

    /** The largest wellhead radius, in blocks from its centre. */
    public static final int MAX_RADIUS = 3;

    /** The bias added to each offset axis to turn it into a non-negative state coordinate. */
    public static final int STATE_BIAS = MAX_RADIUS;

    private WellheadStructure() {
    }

    /**
     * The cell at centre-relative offset {@code (dx, dy, dz)} for a wellhead of
     * {@code radius}, the collar on the {@code collarSide} face.
     *
     * @param radius the tier radius, 1-3
     */
    public static Cell cell(int dx, int dy, int dz, int radius, Direction collarSide) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int az = Math.abs(dz);
        int reach = Math.max(ax, Math.max(ay, az));
        if (reach > radius) {
            return Cell.OUTSIDE;
        }
        if (reach < radius) {
            return reach == 0 ? Cell.CENTRE : Cell.INSIDE;
        }
        // on the outer shell
        int faces = (ax == radius ? 1 : 0) + (ay == radius ? 1 : 0) + (az == radius ? 1 : 0);
        if (faces > 1) return Cell.CASING; // a corner / edge
        // A face centre has the other two axes at 0, so the sum equals radius. Any off-centre face
        // cell sums higher, e.g. radius 2, (2, 1, 0) sums to 3.
        if (ax + ay + az != radius) return Cell.GLASS; // on a face, but off its centre
        // on a face's centre
        Direction side = Direction.fromDelta(Integer.signum(dx), Integer.signum(dy), Integer.signum(dz));
        // The collar is checked before the hatch, so a collar side of UP gives COLLAR, not HATCH.
        if (side == collarSide) return Cell.COLLAR;
        // the top face carries the hatch; every other face a tap
        return side == Direction.UP ? Cell.HATCH : Cell.TAP;
    }

    /** The cell at centre-relative {@code offset}, for a wellhead of {@code radius}. */
    public static Cell cell(Vec3i offset, int radius, Direction collarSide) {
        return cell(offset.getX(), offset.getY(), offset.getZ(), radius, collarSide);
    }

    /** All the shell offsets of a {@code radius} tier: every offset exactly {@code radius} from the centre on its furthest axis. */
    public static List<Vec3i> shell(int radius) {
        List<Vec3i> shell = new ArrayList<>();
        // The loop order (y, then x, then z) fixes the list order. The result is unmodifiable.
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))) == radius) {
                        shell.add(new Vec3i(dx, dy, dz));
                    }
                }
            }
        }
        return List.copyOf(shell);
    }

    /** All the interior offsets of a {@code radius} tier, the dead centre excluded. */
    public static List<Vec3i> interior(int radius) {
        List<Vec3i> interior = new ArrayList<>();
        // Each axis runs from 1 - radius to radius - 1, giving (2r - 1)^3 - 1 offsets: 0 for
        // radius 1, 26 for radius 2, 124 for radius 3.
        for (int dy = 1 - radius; dy <= radius - 1; dy++) {
            for (int dx = 1 - radius; dx <= radius - 1; dx++) {
                for (int dz = 1 - radius; dz <= radius - 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue; // the centre
                    interior.add(new Vec3i(dx, dy, dz));
                }
            }
        }
        return List.copyOf(interior);
    }

    /**
     * The shell blocks of a {@code radius} tier ({@code size^3 - (size - 2)^3} for
     * cube size {@code size = 2 * radius + 1}; 26 / 98 / 218).
     */
    public static int shellBlocks(int radius) {
        int size = 2 * radius + 1;
        int hollow = size - 2;
        return size * size * size - hollow * hollow * hollow;
    }

    /**
     * The smallest radius, from 1 up to {@link #MAX_RADIUS}, at which
     * {@code fissureAt} holds, else 0.
     *
     * @param fissureAt tested with each candidate radius
     */
    public static int radius(IntPredicate fissureAt) {
        // Radii are tried smallest first and the first match wins. The predicate runs at most
        // MAX_RADIUS times.
        for (int back = 1; back <= MAX_RADIUS; back++) {
            if (fissureAt.test(back)) return back;
        }
        return 0;
    }

    /** The centre position of a wellhead whose collar is at {@code collar} on its {@code collarSide} face. */
    public static BlockPos centre(BlockPos collar, Direction collarSide, int radius) {
        // the centre sits radius back from the collar
        return collar.relative(collarSide, -radius);
    }

    /** The collar position, given the {@linkplain #centre centre} position. */
    public static BlockPos collar(BlockPos centre, Direction collarSide, int radius) {
        // This is the inverse of centre(collar, collarSide, radius): it steps radius forward along
        // collarSide.
        return centre.relative(collarSide, radius);
    }

    /** The biased state coordinates for a body cell at centre-relative {@code offset}. */
    public static int[] stateOf(Vec3i offset) {
        // With a bias of 3, every offset in -3..3 maps to 0..6, e.g. (-3, 0, 2) becomes (3 - 3, 3,
        // 5) = (0, 3, 5).
        return new int[] { offset.getX() + STATE_BIAS, offset.getY() + STATE_BIAS, offset.getZ() + STATE_BIAS };
    }

    /** The centre-relative offset a body block's biased {@code (x, y, z)} state coordinates encode. */
    public static Vec3i offsetOf(int x, int y, int z) {
        return new Vec3i(x - STATE_BIAS, y - STATE_BIAS, z - STATE_BIAS);
    }

    /** The centre back from a body block's own {@code part} position and its biased state coordinates. */
    public static BlockPos centre(BlockPos part, int x, int y, int z) {
        // A part sits at centre + offset, so subtracting the decoded offset recovers the centre.
        return part.subtract(offsetOf(x, y, z));
    }

    /** The Chebyshev distance of {@code offset} from the centre - the radius of the shell it lies on. */
    public static int radiusOf(Vec3i offset) {
        return Math.max(Math.abs(offset.getX()), Math.max(Math.abs(offset.getY()), Math.abs(offset.getZ())));
    }

    /** Whether a shaft may be cast toward {@code face}: only on the collar side, and only from the collar cell. */
    public static boolean shaftTowards(Vec3i offset, Direction face, int radius, Direction collarSide) {
        // The face is compared first, so the cell is only computed for the collar side.
        return face == collarSide && cell(offset, radius, collarSide) == Cell.COLLAR;
    }

    /** The whole wellhead's bounds in centre-relative {@code [x1,y1,z1,x2,y2,z2]} form. */
    public static double[] box(int radius) {
        // Each block spans [p, p + 1), so the cube runs from -radius to radius + 1. For radius 1
        // that is -1..2, 3 blocks wide.
        return new double[] { -radius, -radius, -radius, radius + 1, radius + 1, radius + 1 };
    }
}
