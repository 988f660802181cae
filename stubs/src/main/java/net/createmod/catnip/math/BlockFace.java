// Stand-in for Catnip: one face of one block: the block, the face, and the block across it.
package net.createmod.catnip.math;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockFace {
    private final BlockPos pos;
    private final Direction face;

    public BlockFace(BlockPos pos, Direction face) {
        this.pos = pos;
        this.face = face;
    }

    public BlockPos getPos() { return pos; }
    public Direction getFace() { return face; }
    public BlockPos getConnectedPos() { return pos.relative(face); }

    @Override public boolean equals(Object o) { return o instanceof BlockFace f && f.pos.equals(pos) && f.face == face; }
    @Override public int hashCode() { return pos.hashCode() * 31 + face.hashCode(); }
    @Override public String toString() { return pos.toShortString() + " " + face; }
}
