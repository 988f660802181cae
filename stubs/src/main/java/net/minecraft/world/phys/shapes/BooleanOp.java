// Stand-in for Minecraft: how two shapes are joined.
package net.minecraft.world.phys.shapes;

public enum BooleanOp { OR, AND, ONLY_FIRST, ONLY_SECOND, NOT_SAME, SAME }
