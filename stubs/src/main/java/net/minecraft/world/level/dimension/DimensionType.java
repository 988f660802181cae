// Stand-in for Minecraft: a dimension's type (height range, sky).
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height, int logicalHeight, boolean hasSkyLight, boolean hasCeiling) {
    public static final DimensionType DEFAULT = new DimensionType(-64, 384, 384, true, false);
}
