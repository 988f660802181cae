package uk.co.quaronix.aerowarptics.wellhead;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import uk.co.quaronix.aerowarptics.client.AWClientHooks;

/** What a meltdown leaves where its fissure was: a wound in the Rift's fabric, smoking on the client. */
public class RiftWoundBlock extends Block implements EntityBlock {
    public static final MapCodec<RiftWoundBlock> CODEC = simpleCodec(RiftWoundBlock::new);

    public RiftWoundBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RiftWoundBlockEntity(pos, state);
    }

    /** Only the client ticks a wound, to keep its smoke and sky going. */
    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? (tickLevel, pos, tickState, be) -> AWClientHooks.tickWound(pos) : null;
    }
}
