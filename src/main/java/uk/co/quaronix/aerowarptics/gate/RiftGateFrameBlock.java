package uk.co.quaronix.aerowarptics.gate;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A block of the ring round a rift gate's opening, or a sunderer's; a gate controller or a
 * sunderer reads its ring from these.
 */
public class RiftGateFrameBlock extends Block {

    public static final MapCodec<RiftGateFrameBlock> CODEC = simpleCodec(RiftGateFrameBlock::new);

    public RiftGateFrameBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
