// Stand-in for Minecraft: a lightning bolt that flashes for a few ticks and is gone.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }

    /// A visual-only bolt starts no fire and hurts nothing (this stand-in's bolts do neither anyway).
    public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }

    @Override public void tick() {
        super.tick();
        if (--life < 0) discard();
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
