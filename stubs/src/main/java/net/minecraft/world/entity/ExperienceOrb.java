// Stand-in for Minecraft: an orb of experience lying in the world.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    private int value;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    /**
     * Only Value is read and written here; Minecraft's orb also saves Health, Age and Count.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { value = tag.getShort("Value"); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putShort("Value", (short) value); }
}
