// Stand-in for Minecraft: a block reader that models read their surroundings through.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
