/*
 * Handles player use of the Spatial Siphon and leaves block-entity lookup and removal to Create's
 * IBE helper. With an item in hand, the server runs the held container against the block entity's
 * tank through NeoForge's FluidUtil. With an empty hand, the server sends the player a status line
 * giving the tank's amount and capacity. On removal, IBE.onRemove runs first and then the vanilla
 * removal.
 */
package uk.co.quaronix.aerowarptics.siphon;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;
import uk.co.quaronix.aerowarptics.util.AWLang;

/** The Spatial Siphon. A bucket takes its essence; an empty hand reads its tank. */
public class SpatialSiphonBlock extends Block implements IBE<SpatialSiphonBlockEntity> {
    public static final MapCodec<SpatialSiphonBlock> CODEC = simpleCodec(SpatialSiphonBlock::new);

    public SpatialSiphonBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        SpatialSiphonBlockEntity siphon = getBlockEntity(level, pos);
        // An empty stack passes to default handling, which for the main hand then calls
        // useWithoutItem, so the empty-hand readout below is reached that way.
        if (stack.isEmpty() || siphon == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client answers SUCCESS without touching the tank so the hand swings at once; the
        // fill or drain itself happens only on the server.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        // If the held item offers nothing the tank can exchange, such as a fluid other than rift
        // essence, which the tank refuses, FluidUtil returns false and the click falls through.
        return FluidUtil.interactWithFluidHandler(player, hand, siphon.tank())
                ? ItemInteractionResult.SUCCESS : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        SpatialSiphonBlockEntity siphon = getBlockEntity(level, pos);
        if (siphon == null) return InteractionResult.PASS;
        // getFluidInTank(0) reads the siphon's single tank, giving 0 when it is empty. Both
        // numbers are millibuckets, for example 1500 of 2000.
        if (!level.isClientSide) AWLang.translate("gui.spatial_siphon.tank",
                AWLang.count(siphon.tank().getFluidInTank(0).getAmount()), AWLang.count(SpatialSiphonBlockEntity.CAPACITY))
                .sendStatus(player);
        // Gives SUCCESS on the client so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        IBE.onRemove(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public Class<SpatialSiphonBlockEntity> getBlockEntityClass() {
        return SpatialSiphonBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SpatialSiphonBlockEntity> getBlockEntityType() {
        return AWBlockEntities.SPATIAL_SIPHON.get();
    }
}
