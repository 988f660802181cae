// Stand-in for Minecraft: a mob.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(this, target)).isCanceled()) return;
        this.target = target;
    }
    /**
     * Fixed at false, while Minecraft's reads the NoAI flag.
     */
    public boolean isNoAi() { return false; }
    private final net.minecraft.world.entity.ai.Brain<Mob> brain = new net.minecraft.world.entity.ai.Brain<>();
    public net.minecraft.world.entity.ai.Brain<?> getBrain() { return brain; }
}
