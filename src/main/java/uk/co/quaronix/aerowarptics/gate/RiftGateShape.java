package uk.co.quaronix.aerowarptics.gate;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

/**
 * The opening of a rift gate (or a sunderer's ring): a flat patch of cells standing in the X or Z
 * plane. {@code span} is the horizontal axis the opening runs along; the bounds are inclusive and
 * flat on the other horizontal axis. The open cells may be irregular; the plain constructor opens
 * the whole rectangle.
 */
public record RiftGateShape(Direction.Axis span, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                            Set<BlockPos> cells) {

    /** The widest or tallest opening that is read or sent. */
    public static final int MOST_SIDE = 64;

    public static final StreamCodec<FriendlyByteBuf, RiftGateShape> STREAM_CODEC =
            StreamCodec.of(RiftGateShape::write, RiftGateShape::read);

    public RiftGateShape {
        cells = Set.copyOf(cells);
    }

    /** A rectangular opening, every cell of it open. */
    public RiftGateShape(Direction.Axis span, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this(span, minX, minY, minZ, maxX, maxY, maxZ, rectangle(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /** The horizontal axis the opening faces along, across {@link #span}. */
    public Direction.Axis normal() {
        return span == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
    }

    public int width() {
        return span == Direction.Axis.X ? maxX - minX + 1 : maxZ - minZ + 1;
    }

    public int height() {
        return maxY - minY + 1;
    }

    public double halfWidth() {
        return width() / 2.0;
    }

    public double halfHeight() {
        return height() / 2.0;
    }

    /** Whether the cell at column {@code across} and row {@code up} is open; false outside the bounds. */
    public boolean openAt(int across, int up) {
        if (across < 0 || up < 0 || across >= width() || up >= height()) return false;
        return cells.contains(cellAt(across, up));
    }

    /** The middle of the bounds, at the middle of the plane. */
    public Vec3 centre() {
        return new Vec3((minX + maxX + 1) / 2.0, (minY + maxY + 1) / 2.0, (minZ + maxZ + 1) / 2.0);
    }

    /** Whether a point, seen straight along the normal, lies over an open cell. */
    public boolean contains(Vec3 point) {
        int along = (int) Math.floor(span == Direction.Axis.X ? point.x : point.z);
        return openAt(along - (span == Direction.Axis.X ? minX : minZ), (int) Math.floor(point.y) - minY);
    }

    /** How far a point stands from the middle of the plane along the normal, signed. */
    public double distanceToPlane(Vec3 point) {
        return span == Direction.Axis.X ? point.z - (minZ + 0.5) : point.x - (minX + 0.5);
    }

    private BlockPos cellAt(int across, int up) {
        return span == Direction.Axis.X
                ? new BlockPos(minX + across, minY + up, minZ)
                : new BlockPos(minX, minY + up, minZ + across);
    }

    private boolean full() {
        return cells.size() == width() * height();
    }

    /** Row by row from the bottom, a bit per cell; empty when the whole rectangle is open. */
    private byte[] mask() {
        if (full()) return new byte[0];
        int w = width();
        byte[] mask = new byte[(w * height() + 7) / 8];
        for (int up = 0; up < height(); up++) {
            for (int across = 0; across < w; across++) {
                int bit = up * w + across;
                if (openAt(across, up)) mask[bit / 8] |= (byte) (1 << (bit % 8));
            }
        }
        return mask;
    }

    private static RiftGateShape of(Direction.Axis span, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                                    byte[] mask) {
        RiftGateShape whole = new RiftGateShape(span, minX, minY, minZ, maxX, maxY, maxZ);
        if (mask.length == 0) return whole;
        Set<BlockPos> open = new LinkedHashSet<>();
        int w = whole.width();
        for (int up = 0; up < whole.height(); up++) {
            for (int across = 0; across < w; across++) {
                int bit = up * w + across;
                if (bit / 8 < mask.length && (mask[bit / 8] & (1 << (bit % 8))) != 0) {
                    open.add(whole.cellAt(across, up));
                }
            }
        }
        return new RiftGateShape(span, minX, minY, minZ, maxX, maxY, maxZ, open);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Span", span.getName());
        tag.putIntArray("Min", new int[] { minX, minY, minZ });
        tag.putIntArray("Max", new int[] { maxX, maxY, maxZ });
        byte[] mask = mask();
        if (mask.length > 0) tag.putByteArray("Open", mask);
        return tag;
    }

    /** The saved shape; a missing or oversized one reads as a single cell at the origin. */
    public static RiftGateShape load(CompoundTag tag) {
        Direction.Axis span = "z".equals(tag.getString("Span")) ? Direction.Axis.Z : Direction.Axis.X;
        int[] min = tag.getIntArray("Min");
        int[] max = tag.getIntArray("Max");
        if (min.length != 3 || max.length != 3) return new RiftGateShape(span, 0, 0, 0, 0, 0, 0);
        return bounded(span, min[0], min[1], min[2], max[0], max[1], max[2], tag.getByteArray("Open"));
    }

    private static void write(FriendlyByteBuf buf, RiftGateShape shape) {
        buf.writeEnum(shape.span);
        buf.writeBlockPos(new BlockPos(shape.minX, shape.minY, shape.minZ));
        buf.writeBlockPos(new BlockPos(shape.maxX, shape.maxY, shape.maxZ));
        byte[] mask = shape.mask();
        buf.writeVarInt(mask.length);
        buf.writeBytes(mask);
    }

    private static RiftGateShape read(FriendlyByteBuf buf) {
        Direction.Axis span = buf.readVarInt() == Direction.Axis.Z.ordinal() ? Direction.Axis.Z : Direction.Axis.X;
        BlockPos min = buf.readBlockPos();
        BlockPos max = buf.readBlockPos();
        int length = buf.readVarInt();
        if (length < 0 || length > MOST_SIDE * MOST_SIDE / 8) length = 0;
        byte[] mask = new byte[length];
        buf.readBytes(mask);
        return bounded(span, min.getX(), min.getY(), min.getZ(), max.getX(), max.getY(), max.getZ(), mask);
    }

    /** Bounds out of order, or wider than {@link #MOST_SIDE}, shrink to the first corner. */
    private static RiftGateShape bounded(Direction.Axis span, int minX, int minY, int minZ, int maxX, int maxY,
                                         int maxZ, byte[] mask) {
        boolean flat = span == Direction.Axis.X ? minZ == maxZ : minX == maxX;
        if (!flat || maxX < minX || maxY < minY || maxZ < minZ || maxX - minX >= MOST_SIDE
                || maxY - minY >= MOST_SIDE || maxZ - minZ >= MOST_SIDE) {
            return new RiftGateShape(span, minX, minY, minZ, minX, minY, minZ);
        }
        return of(span, minX, minY, minZ, maxX, maxY, maxZ, mask);
    }

    private static Set<BlockPos> rectangle(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        Set<BlockPos> cells = new LinkedHashSet<>();
        for (BlockPos pos : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            cells.add(pos.immutable());
        }
        return cells;
    }
}
