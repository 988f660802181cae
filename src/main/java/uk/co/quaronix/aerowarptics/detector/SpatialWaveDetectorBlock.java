/*
 * A redstone source whose only block state is POWER (0 to 15), which getSignal hands out unchanged
 * on every side. The signal is therefore whatever strength was last written into the state. The
 * block entity class and type tie the block to its detector block entity.
 */
package uk.co.quaronix.aerowarptics.detector;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/** The Spatial Wave Detector: its POWER is the strength of the last arrival it heard, given out on every side. */
public class SpatialWaveDetectorBlock extends Block implements IBE<SpatialWaveDetectorBlockEntity> {
    public static final MapCodec<SpatialWaveDetectorBlock> CODEC = simpleCodec(SpatialWaveDetectorBlock::new);
    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    public SpatialWaveDetectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A freshly placed detector starts at 0 and stays silent until an arrival sets its power.
        registerDefaultState(defaultBlockState().setValue(POWER, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWER);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Marking the block a signal source lets redstone dust connect to it, so neighbours read
        // getSignal.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The direction is ignored, so every side gets the same strength; for example, POWER 9
        // gives 9 on all six faces.
        return state.getValue(POWER);
    }

    @Override
    public Class<SpatialWaveDetectorBlockEntity> getBlockEntityClass() {
        return SpatialWaveDetectorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SpatialWaveDetectorBlockEntity> getBlockEntityType() {
        // The registry entry is resolved on each call, after registration has filled it.
        return AWBlockEntities.SPATIAL_WAVE_DETECTOR.get();
    }
}
