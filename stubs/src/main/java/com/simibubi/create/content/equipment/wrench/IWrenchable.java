// Stand-in for Create: a block that reacts to the wrench: turned on use, picked up on sneak-use.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Create, a wrench turn ignores the clicked face and is always a clockwise quarter about
 * the vertical axis, and sneak-wrenching returns one block item rather than the block's drops.
 */
public interface IWrenchable {
    default InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockState rotated = state.rotate(Rotation.CLOCKWISE_90);
        if (rotated == state) return InteractionResult.PASS;
        if (!level.isClientSide) level.setBlock(context.getClickedPos(), rotated, 3);
        return InteractionResult.SUCCESS;
    }

    /** Removes the block; a survival player gets its item back. */
    default InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer();
        if (level instanceof ServerLevel) {
            if (player != null && !player.isCreative())
                player.getInventory().placeItemBackInInventory(new ItemStack(state.getBlock().asItem()));
            level.destroyBlock(pos, false);
        }
        return InteractionResult.SUCCESS;
    }
}
