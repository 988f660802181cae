// Stand-in for Minecraft: a kind of memory a brain-driven mob keeps (its attack target ...).
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.LivingEntity;

public final class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>();
}
