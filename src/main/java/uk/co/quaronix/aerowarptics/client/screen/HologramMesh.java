package uk.co.quaronix.aerowarptics.client.screen;

import java.util.Arrays;

/// The raw geometry the map hologram draws, as floats ready to hand to the tessellator.
///
/// This is the part of the hologram that can be tested and gets built once per rescan rather
/// than once per frame.
///
/// Quads, each with one flat colour stored once per four corners. Building a quad writes
/// directly into two arrays, with no allocation per vertex.
public final class HologramMesh {
    /// A column the player has not discovered yet. Nothing honest can be drawn for it.
    public static final int UNKNOWN = Integer.MIN_VALUE;

    /// Fixed lighting factors per face direction rather than lit surfaces.
    public static final float TOP = 1.0F;
    public static final float NORTH_SOUTH = 0.8F;
    public static final float EAST_WEST = 0.62F;

    /// How far below the deepest known column the floor hangs.
    public static final int SKIRT = 3;

    /**
     * Four corners of x, y and z.
     */
    public static final int FLOATS_PER_QUAD = 12;

    private final float[] positions;
    /**
     * One entry per quad, not per vertex.
     */
    private final int[] colours;
    private final int quads;

    /**
     * One top per known column, so this counts the discovered columns.
     */
    private final int tops;
    private final float floor;

    private HologramMesh(float[] positions, int[] colours, int quads, int tops, float floor) {
        this.positions = positions;
        this.colours = colours;
        this.quads = quads;
        this.tops = tops;
        this.floor = floor;
    }

    public float[] positions() {
        return positions;
    }

    public int[] colours() {
        return colours;
    }

    public int quads() {
        return quads;
    }

    public int tops() {
        return tops;
    }

    public float floor() {
        return floor;
    }

    /// The hologram of a square of columns centred on the player, drawn at block scale.
    ///
    /// `heights` and `colours` are `side * side`, indexed `[z * side + x]`. Coordinates run
    /// from `-side / 2` to `side / 2`, so the player stands near the origin.
    ///
    /// A column with an undiscovered neighbour still gets walls on that side, down to the floor,
    /// so the unknown edge reads as a cliff rather than as missing terrain.
    public static HologramMesh build(int side, int[] heights, int[] colours, int y) {
        final int origin = side / 2;

        // The deepest known column anchors the floor.
        int deepest = Integer.MAX_VALUE;

        for (int height : heights) {
            if (height != UNKNOWN) {
                deepest = Math.min(deepest, height);
            }
        }
        // With nothing known, the floor sits three below y. A deepest column of 60 with y = 64
        // gives −7. Either way it lies below every known top, so walls facing unknown columns are
        // always drawn.
        final float floor = deepest == Integer.MAX_VALUE ? -SKIRT : deepest - y - SKIRT;
        // Guesses three quads per column, never fewer than 16, so the first doubling never starts
        // from zero.
        final Builder out = new Builder(Math.max(16, heights.length * 3));

        int tops = 0;

        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                final int height = heights[z * side + x];

                if (height == UNKNOWN) {
                    continue;
                }
                final float x0 = x - origin;
                final float z0 = z - origin;
                // Heights are made relative to y, so the mesh is drawn around the player's level.
                final float top = height - y;
                final int colour = colours[z * side + x];

                out.quad(x0, top, z0 + 1, x0 + 1, top, z0 + 1, x0 + 1, top, z0, x0, top, z0, shade(colour, TOP));
                tops++;

                // A wall is drawn only on a side whose neighbour stands lower.
                final float north = wallBottom(heights, side, x, z - 1, y, floor);

                // A neighbour at the same height or higher gives a bottom at or above top, so no
                // wall is drawn.
                if (north < top) {
                    out.quad(x0 + 1, north, z0, x0 + 1, top, z0, x0, top, z0, x0, north, z0, shade(colour, NORTH_SOUTH));
                }
                final float south = wallBottom(heights, side, x, z + 1, y, floor);

                if (south < top) {
                    out.quad(x0, south, z0 + 1, x0, top, z0 + 1, x0 + 1, top, z0 + 1, x0 + 1, south, z0 + 1, shade(colour, NORTH_SOUTH));
                }
                final float west = wallBottom(heights, side, x - 1, z, y, floor);

                if (west < top) {
                    out.quad(x0, west, z0, x0, top, z0, x0, top, z0 + 1, x0, west, z0 + 1, shade(colour, EAST_WEST));
                }
                final float east = wallBottom(heights, side, x + 1, z, y, floor);

                if (east < top) {
                    out.quad(x0 + 1, east, z0 + 1, x0 + 1, top, z0 + 1, x0 + 1, top, z0, x0 + 1, east, z0, shade(colour, EAST_WEST));
                }
            }
        }
        // Both arrays are trimmed to exactly quads entries.
        return new HologramMesh(out.positions(), out.colours(), out.quads, tops, floor);
    }

    /// Where a neighbouring column's wall hangs down to: its own top, or the floor for an
    /// undiscovered column or one off the edge of the square.
    private static float wallBottom(int[] heights, int side, int x, int z, int y, float floor) {
        if (x < 0 || z < 0 || x >= side || z >= side) {
            return floor;
        }
        final int height = heights[z * side + x];
        return height == UNKNOWN ? floor : height - y;
    }

    /// The same colour, darkened by a face's fixed light. Packed `0xAARRGGBB` in, out.
    public static int shade(int argb, float factor) {
        // The cap only matters for a factor above 1. Alpha passes through unchanged.
        final int r = Math.min(255, Math.round(((argb >> 16) & 0xFF) * factor));
        final int g = Math.min(255, Math.round(((argb >> 8) & 0xFF) * factor));
        final int b = Math.min(255, Math.round((argb & 0xFF) * factor));
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private static final class Builder {
        private float[] positions;
        private int[] colours;
        private int quads;

        Builder(int expected) {
            positions = new float[expected * FLOATS_PER_QUAD];
            colours = new int[expected];
        }

        /// One quad: four corners in winding order, then the colour they all share.
        void quad(float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, int colour) {
            // positions is always colours.length * 12 long, so checking colours alone is enough,
            // and both double together.
            if (quads == colours.length) {
                positions = Arrays.copyOf(positions, positions.length * 2);
                colours = Arrays.copyOf(colours, colours.length * 2);
            }
            final int at = quads * FLOATS_PER_QUAD;
            positions[at] = ax;
            positions[at + 1] = ay;
            positions[at + 2] = az;
            positions[at + 3] = bx;
            positions[at + 4] = by;
            positions[at + 5] = bz;
            positions[at + 6] = cx;
            positions[at + 7] = cy;
            positions[at + 8] = cz;
            positions[at + 9] = dx;
            positions[at + 10] = dy;
            positions[at + 11] = dz;
            colours[quads] = colour;
            quads++;
        }

        float[] positions() {
            return Arrays.copyOf(positions, quads * FLOATS_PER_QUAD);
        }

        int[] colours() {
            return Arrays.copyOf(colours, quads);
        }
    }
}
