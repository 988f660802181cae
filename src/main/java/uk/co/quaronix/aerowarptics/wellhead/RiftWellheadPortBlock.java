/*
 * A wellhead shell block that has its own block entity and a HATCH state that marks it as the
 * hatch or a glass window. Whatever the flag, original() returns the warp glass default state.
 * newBlockEntity gives every port a RiftWellheadPortBlockEntity, which is how a port reaches its
 * collar.
 */
package uk.co.quaronix.aerowarptics.wellhead;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.registry.AWBlocks;

/**
 * A port in the wellhead's shell, either a window or a hatch, with its own block entity. It stands
 * in for a warp glass block.
 */
public class RiftWellheadPortBlock extends WellheadShellBlock implements EntityBlock {
    public static final MapCodec<RiftWellheadPortBlock> CODEC = simpleCodec(RiftWellheadPortBlock::new);

    /**
     * RiftWellheadPortBlockEntity.isHatch reads this flag: true means the hatch, false means a
     * window.
     */
    public static final BooleanProperty HATCH = BooleanProperty.create("hatch");

    public RiftWellheadPortBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new port starts with zero offsets and HATCH false, so it is a window.
        this.registerDefaultState(this.defaultBlockState()
            .setValue(X, 0)
            .setValue(Y, 0)
            .setValue(Z, 0)
            .setValue(HATCH, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Added after the inherited properties; without it, setValue(HATCH, ...) in the
        // constructor would throw.
        builder.add(HATCH);
    }

    public BlockState at(Vec3i offset, boolean hatch) {
        // Starts from the superclass's offset state and changes only HATCH.
        return this.at(offset).setValue(HATCH, hatch);
    }

    @Override
    public BlockState original(BlockState ignored) {
        // The state is ignored, so a hatch and a window both turn back into plain warp glass.
        return AWBlocks.WARP_GLASS.get().defaultBlockState();
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every state gets a block entity, hatch or window alike.
        return new RiftWellheadPortBlockEntity(pos, state);
    }
}
