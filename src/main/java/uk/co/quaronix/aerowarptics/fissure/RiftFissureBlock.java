package uk.co.quaronix.aerowarptics.fissure;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * A Rift Fissure: a tear hanging in the air that holds a reservoir of rift essence. Its block
 * entity keeps the reservoir and the collar harnessing it; the tear itself is drawn only for
 * those who can see it.
 */
public class RiftFissureBlock extends Block implements IBE<RiftFissureBlockEntity> {
    public static final MapCodec<RiftFissureBlock> CODEC = simpleCodec(RiftFissureBlock::new);

    /** Held by a formed wellhead; set and cleared by the wellhead's assembly. */
    public static final BooleanProperty HARNESSED = BooleanProperty.create("harnessed");

    public RiftFissureBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(HARNESSED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HARNESSED);
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState,
                            final boolean movedByPiston) {
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public Class<RiftFissureBlockEntity> getBlockEntityClass() {
        return RiftFissureBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RiftFissureBlockEntity> getBlockEntityType() {
        return AWBlockEntities.RIFT_FISSURE.get();
    }
}
