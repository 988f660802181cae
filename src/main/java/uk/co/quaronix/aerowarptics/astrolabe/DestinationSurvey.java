package uk.co.quaronix.aerowarptics.astrolabe;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.material.MapColor;

/**
 * A coarse sounding of the ground round a destination, shown on the
 * astrolabe's chart: a square grid of cells {@code step} blocks apart,
 * reaching {@code radius} blocks from the centre.
 *
 * <p>The grid is {@code 2 * radius / step + 1} cells across, row-major from
 * the north-west corner (centre − radius); cell (col, row) lies at that corner
 * + step · (col, row). {@code colours} holds map colour packed ids, 0 where the
 * ground was not loaded; {@code relief} holds each cell's surface height
 * relative to {@code groundY}, clamped to a byte.
 */
public record DestinationSurvey(int radius, int step, BlockPos centre, int groundY, byte[] colours, byte[] relief) {

    /** How far a sounding reaches, in blocks. */
    public static final int RADIUS = 64;

    /** The spacing of its cells, in blocks. */
    public static final int STEP = 4;

    /** The largest grid side a packet may carry. */
    private static final int MAX_SIDE = 129;

    /** Cells across: radius 64 and step 4 give 33. */
    public int size() {
        return 2 * radius / Math.max(1, step) + 1;
    }

    /** Sounds the ground round {@code centre}; cells over unloaded chunks stay unknown. */
    public static DestinationSurvey of(ServerLevel level, BlockPos centre) {
        final int size = 2 * RADIUS / STEP + 1;
        final byte[] colours = new byte[size * size];
        final int[] tops = new int[size * size];
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        final int originX = centre.getX() - RADIUS;
        final int originZ = centre.getZ() - RADIUS;
        for (int row = 0; row < size; row++) {
            final int z = originZ + row * STEP;
            for (int col = 0; col < size; col++) {
                final int x = originX + col * STEP;
                final int i = row * size + col;
                tops[i] = Integer.MIN_VALUE;
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                final int top = TerrainPalette.surfaceOf(level, cursor, x, z);
                if (top == Integer.MIN_VALUE) continue;
                tops[i] = top;
                final MapColor colour = TerrainPalette.colourAt(level, cursor, x, top, z);
                final MapColor.Brightness shade = colour == MapColor.WATER
                        ? TerrainPalette.depth(TerrainPalette.waterDepth(level, x, z), col, row)
                        : MapColor.Brightness.HIGH;
                colours[i] = colour.getPackedId(shade);
            }
        }
        // The ground is the centre cell's surface, or the destination's own height when that cell is
        // unknown.
        final int middle = tops[(size / 2) * size + size / 2];
        final int groundY = middle == Integer.MIN_VALUE ? centre.getY() : middle;
        final byte[] relief = new byte[size * size];
        for (int i = 0; i < tops.length; i++) {
            if (tops[i] != Integer.MIN_VALUE) {
                relief[i] = (byte) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, tops[i] - groundY));
            }
        }
        return new DestinationSurvey(RADIUS, STEP, centre.immutable(), groundY, colours, relief);
    }

    /**
     * Whether at least {@code fraction} of the chunks a sounding round
     * {@code centre} touches are loaded; 1.0 asks for all of them.
     */
    public static boolean ready(ServerLevel level, BlockPos centre, double fraction) {
        final int minCx = (centre.getX() - RADIUS) >> 4;
        final int maxCx = (centre.getX() + RADIUS) >> 4;
        final int minCz = (centre.getZ() - RADIUS) >> 4;
        final int maxCz = (centre.getZ() + RADIUS) >> 4;
        int loaded = 0;
        int total = 0;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                total++;
                if (level.hasChunk(cx, cz)) loaded++;
            }
        }
        return loaded >= fraction * total;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, DestinationSurvey> STREAM_CODEC =
            StreamCodec.of(DestinationSurvey::encode, DestinationSurvey::decode);

    private static void encode(RegistryFriendlyByteBuf buf, DestinationSurvey survey) {
        buf.writeVarInt(survey.radius);
        buf.writeVarInt(survey.step);
        buf.writeBlockPos(survey.centre);
        buf.writeInt(survey.groundY);
        // No lengths are written: both arrays are the grid, rebuilt from radius and step.
        buf.writeBytes(survey.colours);
        buf.writeBytes(survey.relief);
    }

    private static DestinationSurvey decode(RegistryFriendlyByteBuf buf) {
        final int radius = buf.readVarInt();
        final int step = buf.readVarInt();
        final BlockPos centre = buf.readBlockPos();
        final int groundY = buf.readInt();
        // A packet is an untrusted size: the grid is fenced before allocating.
        final int size = 2 * radius / Math.max(1, step) + 1;
        if (radius < 0 || size > MAX_SIDE) {
            throw new IllegalArgumentException("destination survey of radius " + radius + " step " + step + " is out of range");
        }
        final byte[] colours = new byte[size * size];
        buf.readBytes(colours);
        final byte[] relief = new byte[size * size];
        buf.readBytes(relief);
        return new DestinationSurvey(radius, step, centre, groundY, colours, relief);
    }
}
