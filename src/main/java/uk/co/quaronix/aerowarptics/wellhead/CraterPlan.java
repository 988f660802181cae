package uk.co.quaronix.aerowarptics.wellhead;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The geometry of a crater, worked out once per radius and cached.
 *
 * <p>Positions are packed into an int: 7 bits per axis, offset from the centre so that -63..63
 * fits. That caps the radius at {@link #MOST}.
 */
public final class CraterPlan {

    public static final int MOST = 63;

    private CraterPlan() {
    }

    /** Offset added to each axis so negative offsets pack into 7 unsigned bits. */
    private static final int BIAS = 1 << 6;

    private static final Map<Integer, int[][]> SHELLS = new ConcurrentHashMap<>();

    /** Fold a position into an int: 7 bits per axis, centre-offset so -63..63 fits. */
    public static int pack(int dx, int dy, int dz) {
        // Example: pack(0, 0, 0) is 64 << 14 | 64 << 7 | 64 = 1056832. An offset outside -64..63
        // does not round-trip.
        return ((dx + BIAS) << 14) | ((dy + BIAS) << 7) | (dz + BIAS);
    }

    public static int x(int packed) {
        return ((packed >> 14) & 0x7F) - BIAS;
    }

    public static int y(int packed) {
        return ((packed >> 7) & 0x7F) - BIAS;
    }

    public static int z(int packed) {
        return (packed & 0x7F) - BIAS;
    }

    /**
     * The blocks a crater of {@code radius} takes, grouped by distance from the centre: shell 0 is
     * the heart, shell {@code radius} the outermost. Worked out the first time asked and cached.
     */
    public static int[][] shells(int radius) {
        // The cached arrays are handed out as they are, so a caller writing into one alters that
        // radius for every later caller.
        if (radius < 0 || radius > MOST) {
            throw new IllegalArgumentException("a crater of radius " + radius + " does not pack");
        }
        // computeIfAbsent on a ConcurrentHashMap builds each radius at most once, even when
        // several threads ask at the same time.
        return SHELLS.computeIfAbsent(radius, CraterPlan::build);
    }

    // Two passes: count the positions in each shell, then size each shell exactly and fill it.
    private static int[][] build(int radius) {
        int[] count = new int[radius + 1];
        // The half block rounds the crater out: radius 1 gives 2.25, which takes all 19 positions
        // with squared reach 0, 1 or 2.
        double inside = (radius + 0.5) * (radius + 0.5);

        for (int pass = 0; pass < 2; pass++) {
            int[][] shells = new int[radius + 1][];
            if (pass == 1) {
                for (int shell = 0; shell <= radius; shell++) {
                    shells[shell] = new int[count[shell]];
                    // Reset so the count now serves as the next free slot while filling.
                    count[shell] = 0;
                }
            }
            for (int y = -radius; y <= radius; y++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        int reach = x * x + y * y + z * z;
                        if (reach > inside) {
                            continue;
                        }
                        // Positions between radius and radius + 0.5 fall into the outermost shell.
                        // Radius 1 puts 1 position in shell 0 and 18 in shell 1.
                        int shell = Math.min(radius, (int) Math.floor(Math.sqrt(reach)));
                        if (pass == 1) {
                            shells[shell][count[shell]] = pack(x, y, z);
                        }
                        count[shell]++;
                    }
                }
            }
            if (pass == 1) {
                return shells;
            }
        }
        // Unreachable: the loop above ends by returning on the second pass. Here for the compiler.
        throw new AssertionError();
    }

    /** Drops the cached plans. */
    public static void forget() {
        SHELLS.clear();
    }

    public static int blocks(int radius) {
        int n = 0;
        for (int[] shell : shells(radius)) {
            n += shell.length;
        }
        return n;
    }

    public static boolean within(int x, int y, int z, int radius) {
        return x * x + y * y + z * z <= (radius + 0.5) * (radius + 0.5);
    }

    /**
     * The skin around a crater: positions outside it but within {@code radius + 2} of the centre,
     * clipped to what packs.
     */
    public static int[] lining(int radius) {
        // Clipped so every position still packs; near MOST, the part of the skin beyond the axis
        // limit is left out.
        int reach = Math.min(MOST, radius + 2);
        double floor = (radius + 2.0) * (radius + 2.0);
        java.util.List<Integer> skin = new java.util.ArrayList<>();
        for (int y = -reach; y <= reach; y++) {
            for (int x = -reach; x <= reach; x++) {
                for (int z = -reach; z <= reach; z++) {
                    if (!within(x, y, z, radius) && x * x + y * y + z * z <= floor) {
                        skin.add(pack(x, y, z));
                    }
                }
            }
        }
        int[] packed = new int[skin.size()];
        for (int i = 0; i < packed.length; i++) {
            packed[i] = skin.get(i);
        }
        return packed;
    }

    /**
     * Up to {@code count} floating islands inside a crater, seeded: each {x, y, z, size}, kept
     * inside the crater and clear of each other. Gives up after {@code count * 8} tries.
     */
    public static java.util.List<int[]> islands(long riftId, int radius, int count) {
        // Seeded by the rift id, so the same rift always gets the same islands. Reordering the
        // draws below changes all of them.
        java.util.Random rng = new java.util.Random(riftId);
        java.util.List<int[]> found = new java.util.ArrayList<>(count);
        for (int tries = 0; tries < count * 8 && found.size() < count; tries++) {
            double bearing = rng.nextDouble() * Math.PI * 2;
            double off = radius * (0.2 + 0.45 * rng.nextDouble());
            // Size is 2..4, or 2..5 for craters of radius 40 and up.
            int size = 2 + rng.nextInt(radius >= 40 ? 4 : 3);
            int cx = (int) Math.round(Math.cos(bearing) * off);
            int cz = (int) Math.round(Math.sin(bearing) * off);
            // Centres sit below the crater's centre, 8% to 50% of the radius down, and 20% to 65%
            // of it out sideways.
            int cy = -(int) Math.round(radius * (0.08 + 0.42 * rng.nextDouble()));
            if (Math.sqrt((double) cx * cx + (double) cy * cy + (double) cz * cz) + size + 2.0 > radius) {
                continue;
            }
            boolean clear = true;
            for (int[] other : found) {
                double gap = Math.sqrt(Math.pow(cx - other[0], 2)
                    + Math.pow(cy - other[1], 2) + Math.pow(cz - other[2], 2));
                clear &= gap > size + other[3] + 2.0;
            }
            if (clear) {
                found.add(new int[]{cx, cy, cz, size});
            }
        }
        return found;
    }

    public static boolean inIsland(int x, int y, int z, java.util.List<int[]> islands) {
        for (int[] island : islands) {
            double dx = x - island[0];
            // Islands are flattened vertically.
            double dy = (y - island[1]) * 1.4;
            double dz = z - island[2];
            // With the 1.4 squash, an island of size 3 reaches 3.5 blocks sideways but only 2.5 up
            // and down.
            if (dx * dx + dy * dy + dz * dz <= (island[3] + 0.5) * (island[3] + 0.5)) {
                return true;
            }
        }
        return false;
    }
}
