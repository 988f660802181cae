package uk.co.quaronix.aerowarptics.client.model;

import java.util.Arrays;

/**
 * Turns a face's eight neighbour bits into the tile to draw: a full model picks one of forty-seven
 * tiles for the whole face, a compact model one of five for each quarter.
 * <p>
 * The full tiles are rows of nine characters: the sides up, down, left and right as
 * {@code U D L R} or {@code -} for none, a space, then the corners up-left, up-right, down-left and
 * down-right, where {@code c} marks a joined corner and {@code n} or {@code -} one that is not.
 */
public final class ConnectedLayout {

    /** A neighbour one block up, left and right read from the outside of the face. */
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    /** A diagonal neighbour. */
    public static final int UP_LEFT = 16;
    public static final int UP_RIGHT = 32;
    public static final int DOWN_LEFT = 64;
    public static final int DOWN_RIGHT = 128;

    /**
     * The number of tiles a full model draws from, in the order of {@link #TILES}.
     */
    public static final int FULL_TILES = 47;

    /**
     * The number of tiles a compact model draws from, named by the constants below.
     */
    public static final int COMPACT_TILES = 5;
    public static final int ALONE = 0;
    public static final int JOINED = 1;
    public static final int UP_AND_DOWN = 2;
    public static final int ACROSS = 3;
    public static final int INSIDE_CORNER = 4;

    static final String[] TILES = {
            "---- ----",
            "---R ----",
            "--LR ----",
            "--L- ----",
            "-D-R ---n",
            "-DL- --n-",
            "UD-R -n-n",
            "-DLR --nn",
            "UDLR ncnn",
            "UDLR nnnc",
            "UDLR cncn",
            "UDLR ccnn",
            "-D-- ----",
            "-D-R ---c",
            "-DLR --cc",
            "-DL- --c-",
            "U--R -n--",
            "U-L- n---",
            "U-LR nn--",
            "UDL- n-n-",
            "UDLR cnnn",
            "UDLR nncn",
            "UDLR nncc",
            "UDLR ncnc",
            "UD-- ----",
            "UD-R -c-c",
            "UDLR cccc",
            "UDL- c-c-",
            "UD-R -n-c",
            "-DLR --cn",
            "UD-R -c-n",
            "-DLR --nc",
            "UDLR cccn",
            "UDLR ccnc",
            "UDLR nccn",
            "UDLR cnnc",
            "U--- ----",
            "U--R -c--",
            "U-LR cc--",
            "U-L- c---",
            "U-LR nc--",
            "UDL- c-n-",
            "U-LR cn--",
            "UDL- n-c-",
            "UDLR cncc",
            "UDLR nccc",
            "UDLR nnnn",
    };

    /**
     * Indexed by the eight neighbour bits; -1 marks a mask no row claims.
     */
    private static final int[] FULL = new int[256];

    static {
        Arrays.fill(FULL, -1);
        for (int tile = 0; tile < TILES.length; tile++) {
            // Each row must itself be canonical. A row marking a corner whose two sides are not
            // both present never equals its own reduction, so it claims no entry.
            int mask = mask(TILES[tile]);
            // Every mask whose extra corner bits reduce to this tile's mask maps to this tile.
            for (int extra = 0; extra < 16; extra++) {
                int candidate = mask;
                for (int corner = 0; corner < 4; corner++) {
                    if ((extra & (1 << corner)) != 0) {
                        // Relies on the corner bits being consecutive: UP_LEFT shifted by 0 to 3
                        // gives 16, 32, 64 and 128.
                        candidate |= UP_LEFT << corner;
                    }
                }
                // Only corner bits that canonical() drops may be added, so each extra entry
                // reduces to this row's mask.
                if (canonical(candidate) == mask) {
                    FULL[candidate] = tile;
                }
            }
        }
    }

    private ConnectedLayout() {}

    /**
     * Reads the tile to draw for a bitmask of the face's neighbours.
     */
    public static int full(int neighbours) {
        // Lookups always go through canonical(), so a corner without both of its sides never
        // changes the tile.
        return FULL[canonical(neighbours)];
    }

    /**
     * Reads the tile to draw for a compact model.
     */
    public static int compact(boolean across, boolean upright, boolean corner) {
        // A corner counts only when both its side and its upright are joined, matching
        // canonical().
        if (across && upright) {
            return corner ? JOINED : INSIDE_CORNER;
        }
        if (across) {
            return ACROSS;
        }
        return upright ? UP_AND_DOWN : ALONE;
    }

    /**
     * Masks a corner off when one of its two sides is missing.
     */
    public static int canonical(int neighbours) {
        // Example: up, left, up-left and down-right (1+4+16+128 = 149) reduce to 21. Down-right is
        // dropped because down and right are absent.
        int mask = neighbours & 0b1111;
        mask |= corner(neighbours, UP, LEFT, UP_LEFT);
        mask |= corner(neighbours, UP, RIGHT, UP_RIGHT);
        mask |= corner(neighbours, DOWN, LEFT, DOWN_LEFT);
        mask |= corner(neighbours, DOWN, RIGHT, DOWN_RIGHT);
        return mask;
    }

    private static int corner(int neighbours, int upright, int side, int corner) {
        return (neighbours & upright) != 0 && (neighbours & side) != 0 ? (neighbours & corner) : 0;
    }

    /**
     * Reads one of the tile rows above into its bitmask.
     */
    static int mask(String arrangement) {
        int mask = 0;
        int[] sides = {UP, DOWN, LEFT, RIGHT};
        for (int i = 0; i < 4; i++) {
            // Any letter in the first four columns counts as a side. In the last four only c
            // counts, so n and - both mean unjoined.
            if (arrangement.charAt(i) != '-') {
                mask |= sides[i];
            }
        }
        int[] corners = {UP_LEFT, UP_RIGHT, DOWN_LEFT, DOWN_RIGHT};
        for (int i = 0; i < 4; i++) {
            if (arrangement.charAt(5 + i) == 'c') {
                mask |= corners[i];
            }
        }
        return mask;
    }
}
