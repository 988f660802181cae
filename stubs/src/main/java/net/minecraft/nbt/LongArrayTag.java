// Stand-in for Minecraft: an NBT long array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] values;

    public LongArrayTag(long[] values) { this.values = values; }

    public long[] getAsLongArray() { return values; }
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public Tag copy() { return new LongArrayTag(values.clone()); }
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (long v : values) out.writeLong(v);
    }
    /**
     * Prints as Arrays.toString; Minecraft's long array tag prints with an L; prefix and L
     * suffixes, as [L;1L,2L].
     */
    @Override public String toString() { return Arrays.toString(values); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.values, values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }
}
