// Stand-in for Create: the wrench, which hands its use on a block to the block's IWrenchable side.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

public class WrenchItem extends Item {
    public WrenchItem(Properties properties) {
        super(properties);
    }

    /** A sneaking player's use picks the block up; any other turns or works it. */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        if (!(state.getBlock() instanceof IWrenchable wrenchable)) return super.useOn(context);
        return context.isSecondaryUseActive() ? wrenchable.onSneakWrenched(state, context) : wrenchable.onWrenched(state, context);
    }
}
