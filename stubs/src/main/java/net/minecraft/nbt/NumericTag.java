// Stand-in for Minecraft: a numeric NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();
    public long getAsLong() { return getAsNumber().longValue(); }
    public int getAsInt() { return getAsNumber().intValue(); }
    public short getAsShort() { return getAsNumber().shortValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }
    @Override public Tag copy() { return this; }
    /**
     * Prints the bare number; Minecraft's numeric tags add type suffixes such as b, s, L, f and d.
     */
    @Override public String toString() { return getAsNumber().toString(); }
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.getId() == getId() && n.getAsNumber().equals(getAsNumber()); }
    @Override public int hashCode() { return getAsNumber().hashCode(); }

    static void writeNumber(DataOutput out, byte id, Number n) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(n.byteValue());
            case TAG_SHORT -> out.writeShort(n.shortValue());
            case TAG_INT -> out.writeInt(n.intValue());
            case TAG_LONG -> out.writeLong(n.longValue());
            case TAG_FLOAT -> out.writeFloat(n.floatValue());
            default -> out.writeDouble(n.doubleValue());
        }
    }
}
