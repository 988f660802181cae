// Stand-in for Minecraft: a generated structure (the stand-in world generates none).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
