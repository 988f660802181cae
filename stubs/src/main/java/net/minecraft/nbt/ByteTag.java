// Stand-in for Minecraft: an NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    /**
     * A new tag each call here, while Minecraft hands out cached instances.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    public static ByteTag valueOf(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }

    @Override public byte getId() { return TAG_BYTE; }
    @Override public Number getAsNumber() { return value; }
    @Override public void write(DataOutput out) throws IOException { writeNumber(out, TAG_BYTE, value); }
}
