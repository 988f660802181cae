package uk.co.quaronix.aerowarptics.plotter;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.MapColor;

import uk.co.quaronix.aerowarptics.astrolabe.TerrainPalette;

/**
 * A square map of the ground around a point: a packed palette colour and a surface height per
 * column.
 *
 * <p>
 * Heights use the {@code -32768} sentinel for ground that was not loaded; the colour is a
 * {@link TerrainPalette} entry.
 */
public record PlotterSurvey(int centreX, int centreZ, int radius, int groundY, byte[] colours, short[] heights) {

	/** Unknown ground - the chunk was not loaded. */
	public static final short UNKNOWN = Short.MIN_VALUE;

	/** The largest {@link #radius} a survey may carry - the square's half-width in blocks. */
	public static final int MAX_RADIUS = 136;

	/** Throws on a radius out of range or arrays that do not match the square. */
	public PlotterSurvey {
		// Computed before the range check, so a bad radius is still reported as a range error.
		// Radius 136 gives a side of 273, or 74529 columns.
		int side = 2 * radius + 1;
		if (radius < 0 || radius > MAX_RADIUS)
			throw new IllegalArgumentException("survey radius " + radius + " is out of range");
		// Both arrays are row-major, side times side, with one entry per column.
		if (colours.length != side * side || heights.length != side * side)
			throw new IllegalArgumentException("a survey " + side + " across has "
					+ colours.length + " colours and " + heights.length + " heights");
	}

	/** Side of the square in columns. */
	public int size() {
		return 2 * radius + 1;
	}

	/** Whether a column is inside the square. */
	public boolean inside(int screenX, int screenZ) {
		return screenX >= 0 && screenZ >= 0 && screenX < size() && screenZ < size();
	}

	/** Whether a column of it lay over loaded, surveyed ground. Everything else is fog. */
	public boolean known(int screenX, int screenZ) {
		// A column counts as known only with both a measured height and a non-zero colour byte;
		// either one missing shows as fog.
		return inside(screenX, screenZ)
				&& heights[screenZ * size() + screenX] != UNKNOWN
				&& colours[screenZ * size() + screenX] != 0;
	}

	/** The measured ground of a column, or {@link #UNKNOWN} outside the square. */
	public int height(int screenX, int screenZ) {
		// Row-major index: column (3, 2) on a side of 5 is entry 2 * 5 + 3 = 13.
		return inside(screenX, screenZ) ? heights[screenZ * size() + screenX] : UNKNOWN;
	}

	/** The palette colour of a column, or {@code 0} outside the square. */
	public int colour(int screenX, int screenZ) {
		return inside(screenX, screenZ) ? TerrainPalette.argb(colours[screenZ * size() + screenX]) : 0;
	}

	/** The world X a column measured. */
	public int worldX(int screenX) {
		// Column 0 is the square's west edge and column radius is the centre itself.
		return centreX - radius + screenX;
	}

	/** The world Z a row measured. */
	public int worldZ(int screenZ) {
		return centreZ - radius + screenZ;
	}

	/** The fraction of the map that is loaded and therefore real. */
	public float coverage() {
		int known = 0;
		for (short y : heights)
			if (y != UNKNOWN)
				known++;
		// Guards the division, though the constructor never allows an empty array.
		return heights.length == 0 ? 0 : (float) known / heights.length;
	}

	/**
	 * The lowest and highest measured surface in the map.
	 *
	 * <p>
	 * A map with no known ground falls back to {@link #groundY}, or to {@code 64} when that is
	 * unknown too.
	 */
	public int[] span() {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (short y : heights) {
			if (y == UNKNOWN)
				continue;
			min = Math.min(min, y);
			max = Math.max(max, y);
		}
		// Only true when every height was UNKNOWN, so neither bound moved.
		if (min > max) {
			int sea = groundY == UNKNOWN ? 64 : groundY;
			return new int[] { sea, sea };
		}
		return new int[] { min, max };
	}

	/**
	 * Measures the ground square around a point against the live level, with the radius clamped to
	 * {@code 0..MAX_RADIUS}.
	 *
	 * <p>
	 * A column in a chunk that is not loaded is recorded as {@link #UNKNOWN} rather than read.
	 */
	public static PlotterSurvey of(ServerLevel level, int centreX, int centreZ, int radius) {
		int r = Math.max(0, Math.min(MAX_RADIUS, radius));
		int side = 2 * r + 1;
		byte[] colours = new byte[side * side];
		short[] heights = new short[side * side];
		// Columns skipped below keep UNKNOWN and a zero colour, which is what known() reads as
		// fog.
		Arrays.fill(heights, UNKNOWN);
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		int x0 = centreX - r;
		int z0 = centreZ - r;
		// Integer.MIN_VALUE >> 4 is never a chunk index, so the first column always asks about its
		// chunk.
		int fetchedCx = Integer.MIN_VALUE;
		int fetchedCz = Integer.MIN_VALUE;
		boolean fetchedLoaded = false;
		for (int z = 0; z < side; z++) {
			int worldZ = z0 + z;
			for (int x = 0; x < side; x++) {
				int worldX = x0 + x;
				// Only ask whether a chunk is loaded when the walk enters a new one.
				if (worldX >> 4 != fetchedCx || worldZ >> 4 != fetchedCz) {
					fetchedCx = worldX >> 4;
					fetchedCz = worldZ >> 4;
					fetchedLoaded = level.hasChunk(fetchedCx, fetchedCz);
				}
				if (!fetchedLoaded)
					continue;
				int top = TerrainPalette.surfaceOf(level, cursor, worldX, worldZ);
				// A column with no surface is left unknown, just like one in an unloaded chunk.
				if (top == Integer.MIN_VALUE)
					continue;
				MapColor mapColour = TerrainPalette.colourAt(level, cursor, worldX, top, worldZ);
				// Only water takes a depth-based shade; every other colour uses HIGH brightness.
				MapColor.Brightness shade = mapColour == MapColor.WATER
						? TerrainPalette.depth(TerrainPalette.waterDepth(level, worldX, worldZ), x, z)
						: MapColor.Brightness.HIGH;
				int i = z * side + x;
				colours[i] = mapColour.getPackedId(shade);
				// Clamped to -32767 at the bottom so a real height can never collide with the
				// UNKNOWN sentinel.
				heights[i] = (short) Math.max(-32767, Math.min(Short.MAX_VALUE, top));
			}
		}
		// The centre column's height becomes groundY; it stays UNKNOWN when that chunk was
		// unloaded.
		int middle = heights[r * side + r];
		return new PlotterSurvey(centreX, centreZ, r, middle == UNKNOWN ? UNKNOWN : middle, colours, heights);
	}

	/** Whether every chunk the square touches is loaded. */
	public static boolean ready(ServerLevel level, int centreX, int centreZ, int radius) {
		// An arithmetic shift floors toward negative infinity, so block -1 is in chunk -1, not 0.
		// The radius is not clamped here, unlike in of().
		int minCx = (centreX - radius) >> 4;
		int maxCx = (centreX + radius) >> 4;
		int minCz = (centreZ - radius) >> 4;
		int maxCz = (centreZ + radius) >> 4;
		for (int cx = minCx; cx <= maxCx; cx++)
			for (int cz = minCz; cz <= maxCz; cz++)
				if (!level.hasChunk(cx, cz))
					return false;
		return true;
	}

	public static final StreamCodec<RegistryFriendlyByteBuf, PlotterSurvey> STREAM_CODEC =
			StreamCodec.of(PlotterSurvey::encode, PlotterSurvey::decode);

	/**
	 * The field order must match decode exactly. No array lengths are written; decode rebuilds
	 * both from the radius.
	 */
	private static void encode(RegistryFriendlyByteBuf buf, PlotterSurvey survey) {
		buf.writeInt(survey.centreX);
		buf.writeInt(survey.centreZ);
		buf.writeVarInt(survey.radius);
		buf.writeInt(survey.groundY);
		buf.writeBytes(survey.colours);
		for (short y : survey.heights)
			buf.writeShort(y);
	}

	private static PlotterSurvey decode(RegistryFriendlyByteBuf buf) {
		int centreX = buf.readInt();
		int centreZ = buf.readInt();
		int radius = buf.readVarInt();
		int groundY = buf.readInt();
		// Fence before allocating: a packet is an untrusted boundary and a radius is a size.
		if (radius < 0 || radius > MAX_RADIUS)
			throw new IllegalArgumentException("plotter survey of radius " + radius + " is out of range");
		// At most 273 by 273: 74529 colour bytes and as many two-byte heights.
		int side = 2 * radius + 1;
		byte[] colours = new byte[side * side];
		buf.readBytes(colours);
		short[] heights = new short[side * side];
		for (int i = 0; i < heights.length; i++)
			heights[i] = buf.readShort();
		// The constructor checks the square again, so a decoded survey obeys the same rules as a
		// measured one.
		return new PlotterSurvey(centreX, centreZ, radius, groundY, colours, heights);
	}
}
