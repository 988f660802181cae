// Stand-in for Minecraft: a heap byte buffer with Minecraft's value encodings.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.UnpooledHeapByteBuf;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf extends UnpooledHeapByteBuf {
    /**
     * Copies the source's readable bytes into a new heap buffer of at least 256 bytes, so later
     * reads and writes here never touch the source; Minecraft's FriendlyByteBuf wraps the source
     * and shares its contents and indices.
     */
    public FriendlyByteBuf(ByteBuf source) {
        super(ByteBufAllocator.DEFAULT, Math.max(256, source.readableBytes()), Integer.MAX_VALUE);
        writeBytes(source, source.readerIndex(), source.readableBytes());
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        while ((value & -128) != 0) {
            buf.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    public static int readVarInt(ByteBuf buf) {
        int value = 0, shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalArgumentException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }

    public static void writeVarLong(ByteBuf buf, long value) {
        while ((value & -128L) != 0L) {
            buf.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    public static long readVarLong(ByteBuf buf) {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) throw new IllegalArgumentException("VarLong too big");
        } while ((b & 128) != 0);
        return value;
    }

    public static void writeUtf(ByteBuf buf, String s, int max) {
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    public static String readUtf(ByteBuf buf, int max) {
        int n = readVarInt(buf);
        if (n > max * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + max * 3 + ")");
        byte[] bytes = new byte[n];
        buf.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }

    public FriendlyByteBuf writeVarInt(int v) { writeVarInt(this, v); return this; }
    public int readVarInt() { return readVarInt(this); }
    public FriendlyByteBuf writeVarLong(long v) { writeVarLong(this, v); return this; }
    public long readVarLong() { return readVarLong(this); }
    public FriendlyByteBuf writeUtf(String s) { writeUtf(this, s, 32767); return this; }
    public FriendlyByteBuf writeUtf(String s, int max) { writeUtf(this, s, max); return this; }
    public String readUtf() { return readUtf(this, 32767); }
    public String readUtf(int max) { return readUtf(this, max); }
    public FriendlyByteBuf writeUUID(UUID id) { writeLong(id.getMostSignificantBits()); writeLong(id.getLeastSignificantBits()); return this; }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeLong(pos.asLong()); return this; }
    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
    public FriendlyByteBuf writeEnum(Enum<?> e) { return writeVarInt(e.ordinal()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }
    /**
     * Prefixes the compound body with a VarInt byte count; Minecraft writes the tag type byte and
     * payload with no length prefix and writes a null tag as an end tag, while here a null tag
     * fails in NbtIo.toBytes.
     */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        byte[] bytes = NbtIo.toBytes(tag);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }
    /**
     * Always returns a compound, unlike Minecraft's readNbt, which gives null when the tag read is
     * an end tag.
     */
    public CompoundTag readNbt() {
        byte[] bytes = new byte[readVarInt()];
        readBytes(bytes);
        return NbtIo.fromBytes(bytes);
    }
}
