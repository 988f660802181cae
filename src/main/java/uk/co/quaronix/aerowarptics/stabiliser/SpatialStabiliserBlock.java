/*
 * Keeps the Spatial Stabiliser's POWERED state in step with redstone and lets other code test
 * whether a state is a switched-on stabiliser. The state is set from the neighbour signal on
 * placement and read again on every neighbour change. It is written only when the signal differs
 * from the stored value. The block entity class and type are supplied through Create's IBE wiring.
 */
package uk.co.quaronix.aerowarptics.stabiliser;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/** The Spatial Stabiliser: switched on by redstone, it cushions its ship beside a rift drive and steadies cradles and collars. */
public class SpatialStabiliserBlock extends Block implements IBE<SpatialStabiliserBlockEntity> {
    public static final MapCodec<SpatialStabiliserBlock> CODEC = simpleCodec(SpatialStabiliserBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public SpatialStabiliserBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(POWERED, false));
    }

    /** Whether the state is a stabiliser that is switched on. */
    public static boolean switchedOn(BlockState state) {
        // The instanceof check runs first, so a state of any other block returns false instead of
        // failing on a state that has no POWERED property.
        return state.getBlock() instanceof SpatialStabiliserBlock && state.getValue(POWERED);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Reading the signal at placement means a block set beside an active lever starts switched
        // on; without this it would stay off until some neighbour changed.
        return defaultBlockState().setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        boolean powered = level.hasNeighborSignal(pos);
        // Flag 3 both notifies neighbours and sends the change to clients. Only the server writes
        // the state, and the inequality check skips a redundant update on neighbour changes that
        // leave the signal as it was.
        if (!level.isClientSide && powered != state.getValue(POWERED)) level.setBlock(pos, state.setValue(POWERED, powered), 3);
    }

    @Override
    public Class<SpatialStabiliserBlockEntity> getBlockEntityClass() {
        return SpatialStabiliserBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SpatialStabiliserBlockEntity> getBlockEntityType() {
        return AWBlockEntities.SPATIAL_STABILISER.get();
    }
}
