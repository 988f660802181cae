package uk.co.quaronix.aerowarptics.astrolabe;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Reads the ground the way a map does: the surface of a column, its map colour, and how deep the
 * water over it is. Surveys pack the colour with {@link MapColor#getPackedId}; screens turn the
 * packed byte back into a colour with {@link #argb}.
 */
public final class TerrainPalette {

    /** How far below the surface a column is searched for a block that has a map colour. */
    private static final int SEARCH = 16;

    /** Water deeper than this is not measured further. */
    private static final int MOST_WATER = 32;

    private TerrainPalette() {}

    /** The height of the column's top block that blocks motion or holds a fluid, or {@link Integer#MIN_VALUE} when
     * the column is empty. */
    public static int surfaceOf(ServerLevel level, BlockPos.MutableBlockPos cursor, int x, int z) {
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        if (top < level.getMinBuildHeight()) return Integer.MIN_VALUE;
        cursor.set(x, top, z);
        return top;
    }

    /** The map colour of the ground at a surface block. A block without a colour shows the first coloured block
     * under it, and stone when there is none, so the packed id is never 0 (which reads as unknown). */
    public static MapColor colourAt(ServerLevel level, BlockPos.MutableBlockPos cursor, int x, int y, int z) {
        for (int down = 0; down < SEARCH && y - down >= level.getMinBuildHeight(); down++) {
            cursor.set(x, y - down, z);
            BlockState state = level.getBlockState(cursor);
            MapColor colour = state.getMapColor(level, cursor);
            if (colour != MapColor.NONE) return colour;
        }
        return MapColor.STONE;
    }

    /** How many blocks of fluid stand at the top of the column, counted down from its surface. */
    public static int waterDepth(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int top = surfaceOf(level, cursor, x, z);
        if (top == Integer.MIN_VALUE) return 0;
        int depth = 0;
        while (depth < MOST_WATER && top - depth >= level.getMinBuildHeight()) {
            cursor.set(x, top - depth, z);
            if (level.getBlockState(cursor).getFluidState().isEmpty()) break;
            depth++;
        }
        return depth;
    }

    /** The shade of water of a depth: shallow water is bright and deep water dark. Alternate cells count a little
     * deeper, so the bands between shades are dithered. */
    public static MapColor.Brightness depth(int depth, int col, int row) {
        int shade = depth + ((col + row) & 1) * 2;
        if (shade < 5) return MapColor.Brightness.HIGH;
        return shade < 10 ? MapColor.Brightness.NORMAL : MapColor.Brightness.LOW;
    }

    /** A packed map colour as an opaque 0xAARRGGBB for the screen, or 0 (clear) for no colour. */
    public static int argb(byte packedId) {
        int packed = packedId & 0xFF;
        MapColor colour = MapColor.byId(packed >> 2);
        if (colour == MapColor.NONE) return 0;
        int modifier = MapColor.Brightness.byId(packed & 3).modifier;
        int r = (colour.col >> 16 & 0xFF) * modifier / 255;
        int g = (colour.col >> 8 & 0xFF) * modifier / 255;
        int b = (colour.col & 0xFF) * modifier / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
