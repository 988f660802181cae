// Stand-in for Minecraft: kinds of path finding.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType { LAND, WATER, AIR }
