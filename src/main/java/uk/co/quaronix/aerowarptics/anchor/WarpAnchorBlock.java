/*
 * Places warp anchors and ties the block to WarpAnchorBlockEntity through the IBE methods, which
 * name its class and registered type. When a player sets one down on the server, setPlacedBy hands
 * that player and the placed item to the block entity, which takes the player as owner and the
 * item's name as the anchor's name. On removal the IBE helper runs before the vanilla step.
 */
package uk.co.quaronix.aerowarptics.anchor;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * A warp anchor: where drives warp to. Whoever sets it down owns it; it keeps its record while it
 * stands.
 */
public class WarpAnchorBlock extends Block implements IBE<WarpAnchorBlockEntity> {

    /**
     * Built from the properties-only constructor; codec() hands back this same instance.
     */
    public static final MapCodec<WarpAnchorBlock> CODEC = simpleCodec(WarpAnchorBlock::new);

    public WarpAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server records an owner, and only a player placing it becomes one.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof WarpAnchorBlockEntity anchor) {
            // The block entity saves these at once, but it enters the anchor registry only after
            // its first server tick has adopted it.
            anchor.placedBy(player, stack);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        IBE.onRemove(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    public Class<WarpAnchorBlockEntity> getBlockEntityClass() {
        return WarpAnchorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends WarpAnchorBlockEntity> getBlockEntityType() {
        // Read from the registry holder on each call rather than stored.
        return AWBlockEntities.WARP_ANCHOR.get();
    }
}
