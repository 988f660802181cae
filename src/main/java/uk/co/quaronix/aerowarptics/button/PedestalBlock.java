/*
 * A base for buttons on a pedestal. Each subclass passes the model parts its outline is built
 * from, drawn facing north. A placed block faces its placer. Its targeting and collision shapes
 * are built from the same parts at two slice thicknesses, then turned from north to the block's
 * FACING. The parts can be chosen per state by overriding outline.
 */
package uk.co.quaronix.aerowarptics.button;

import java.util.List;

import net.createmod.catnip.math.VoxelShaper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A button on a pedestal, facing the one who set it down. Its shape follows its model parts: thin
 * slices for aiming at it, thicker ones to stand against.
 */
public abstract class PedestalBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * The parts in the north-facing frame; turned only when a shape is built.
     */
    private final List<ModelPart> outline;

    protected PedestalBlock(BlockBehaviour.Properties properties, List<ModelPart> outline) {
        super(properties);
        this.outline = outline;
    }

    /** The model parts the block's outline is drawn from, in the north-facing frame. */
    public List<ModelPart> outline(BlockState state) {
        // Returns the same parts for every state; a subclass can override this to vary the shape
        // with its state.
        return outline;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The face turns toward the placer: a player looking east sets down a pedestal facing
        // west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline used for aiming is built with the thinner HIT_SLICE.
        return turned(state, PedestalModels.HIT_SLICE);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // What entities stand against is built with the thicker STAND_SLICE, so the two shapes can
        // differ.
        return turned(state, PedestalModels.STAND_SLICE);
    }

    private VoxelShape turned(BlockState state, double slice) {
        // The shape is built from the parts on every call, then turned from the north frame to the
        // state's facing.
        return VoxelShaper.forHorizontal(ModelPart.shapeOf(outline(state), slice, true), Direction.NORTH)
                .get(state.getValue(FACING));
    }
}
