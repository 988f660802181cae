// Stand-in for Minecraft: an NBT short.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    /**
     * Unlike Minecraft, which reuses cached tags for small values, this stub always makes a new
     * tag.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public Number getAsNumber() { return value; }
    @Override public void write(DataOutput out) throws IOException { writeNumber(out, TAG_SHORT, value); }
}
