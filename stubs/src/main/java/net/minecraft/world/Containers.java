// Stand-in for Minecraft: helpers that spill items into the world.
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {}

    /** Drops the stack as an item entity at the point, with a small random toss. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty()) return;
        double dx = level.getRandom().nextGaussian() * 0.05;
        double dz = level.getRandom().nextGaussian() * 0.05;
        level.addFreshEntity(new ItemEntity(level, x, y, z, stack.copy(), dx, 0.2, dz));
    }
}
