// Stand-in for Simulated: a launched plunger, one of a pair joined by a line; it lodges in a block.
package dev.simulated_team.simulated.content.entities.launched_plunger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class LaunchedPlungerEntity extends Entity {
    /** The block it lodged in (null while flying). */
    public static final SynchedEntityData.EntityDataAccessor<BlockPos> PLUNGED_BLOCK_POS =
            SynchedEntityData.defineId(LaunchedPlungerEntity.class, null);

    @Nullable private LaunchedPlungerEntity other;

    public LaunchedPlungerEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(PLUNGED_BLOCK_POS, null);
    }

    public boolean isPlunged() { return getEntityData().get(PLUNGED_BLOCK_POS) != null; }

    /** The plunger at the line's other end. */
    @Nullable public LaunchedPlungerEntity getOther() { return other; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
