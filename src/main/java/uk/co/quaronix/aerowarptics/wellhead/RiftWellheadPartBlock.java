/*
 * A wellhead shell block with one extra boolean state, GLASS, which decides everything this class
 * changes: whether original() gives back the warp glass or the rift casing default state, and
 * whether the block acts like glass for skylight, shading and face culling. The at(offset, glass)
 * helper puts that flag on top of the superclass's offset state, so a caller sets the shell
 * position and the material in one call.
 */
package uk.co.quaronix.aerowarptics.wellhead;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import uk.co.quaronix.aerowarptics.registry.AWBlocks;

/**
 * A block of the wellhead's shell, either casing or glass; it stands in for a rift casing or a
 * warp glass block.
 */
public class RiftWellheadPartBlock extends WellheadShellBlock {
    public static final MapCodec<RiftWellheadPartBlock> CODEC = simpleCodec(RiftWellheadPartBlock::new);

    /**
     * True makes the part act as warp glass; false makes it act as rift casing.
     */
    public static final BooleanProperty GLASS = BooleanProperty.create("glass");

    public RiftWellheadPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new part starts with X, Y and Z at 0 and GLASS false, so it reads as casing until a
        // caller sets GLASS.
        this.registerDefaultState(this.defaultBlockState()
            .setValue(X, 0)
            .setValue(Y, 0)
            .setValue(Z, 0)
            .setValue(GLASS, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call keeps the inherited X, Y and Z properties. GLASS must also be added here,
        // because setValue(GLASS, ...) in the constructor throws if the property is not in the
        // state definition.
        super.createBlockStateDefinition(builder);
        builder.add(GLASS);
    }

    public BlockState at(Vec3i offset, boolean glass) {
        // Starts from the superclass's offset state and changes only GLASS, so the offset is kept.
        return this.at(offset).setValue(GLASS, glass);
    }

    @Override
    public BlockState original(BlockState state) {
        // Only GLASS picks the block this part replaces; the X, Y and Z offsets play no part.
        return state.getValue(GLASS)
            ? AWBlocks.WARP_GLASS.get().defaultBlockState()
            : AWBlocks.RIFT_CASING.get().defaultBlockState();
    }

    // Glass lets light through and is not shaded; casing stays opaque, so this is per-state.
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(GLASS);
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // Glass returns full brightness 1.0 so ambient occlusion does not darken it; casing keeps
        // the inherited shading.
        return state.getValue(GLASS) ? 1.0F : super.getShadeBrightness(state, level, pos);
    }

    @Override
    protected boolean skipRendering(BlockState state, BlockState neighbour, Direction side) {
        // The instanceof check comes first because getValue(GLASS) throws on a state without that
        // property. A face is hidden only between two glass parts; in every other case the
        // superclass rule decides.
        return (state.getValue(GLASS) && neighbour.getBlock() instanceof RiftWellheadPartBlock
            && neighbour.getValue(GLASS)) || super.skipRendering(state, neighbour, side);
    }
}
