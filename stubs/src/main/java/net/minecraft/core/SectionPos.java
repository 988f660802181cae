// Stand-in for Minecraft: section (chunk) coordinates of block coordinates.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    /** The section a block coordinate falls in: sixteen blocks to a section, rounding down. */
    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }
}
