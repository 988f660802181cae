// Stand-in for Minecraft: a block falling as an entity; it lands as the block again.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FallingBlockEntity extends Entity {
    private BlockState state = Blocks.AIR.defaultBlockState();
    /// Whether it drops its block as an item when it can't land as the block.
    public boolean dropItem = true;
    private float fallDamagePerDistance;
    private int fallDamageMax;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    /// Lifts the block at pos out of the level as a falling entity.
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity piece = new FallingBlockEntity(EntityType.FALLING_BLOCK, level);
        piece.state = state;
        piece.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Always leaves air, while Minecraft leaves the block's fluid in place.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(piece);
        return piece;
    }

    /**
     * Stored but never applied, so landing hurts no entity here, unlike Minecraft.
     */
    public void setHurtsEntities(float perDistance, int max) {
        fallDamagePerDistance = perDistance;
        fallDamageMax = max;
    }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        Vec3 motion = getDeltaMovement();
        BlockPos into = BlockPos.containing(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        if (motion.y < 0.0 && !level().getBlockState(into).canBeReplaced()) {
            land(into.above());
            return;
        }
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        setDeltaMovement(motion.scale(0.98));
        // Below the world it is lost.
        if (getY() < level().getMinBuildHeight() - 64) discard();
    }

    private void land(BlockPos pos) {
        discard();
        if (level().getBlockState(pos).canBeReplaced()) {
            level().setBlock(pos, state, 3);
        } else if (dropItem && !state.getBlock().asItem().equals(net.minecraft.world.item.Items.AIR)) {
            level().addFreshEntity(new ItemEntity(level(), getX(), getY(), getZ(), new ItemStack(state.getBlock())));
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    /**
     * Nothing is restored, so a reloaded piece falls as air, while Minecraft saves the block
     * state.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
}
