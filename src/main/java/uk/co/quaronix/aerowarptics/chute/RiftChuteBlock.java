/*
 * The Rift Chute's block, which holds no state of its own. Through IBE it ties itself to
 * RiftChuteBlockEntity, the registered type AWBlockEntities.RIFT_CHUTE, which keeps the tank and
 * the item slot.
 */
package uk.co.quaronix.aerowarptics.chute;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * The Rift Chute block; its block entity holds what passes through it.
 */
public class RiftChuteBlock extends Block implements IBE<RiftChuteBlockEntity> {
    public static final MapCodec<RiftChuteBlock> CODEC = simpleCodec(RiftChuteBlock::new);

    public RiftChuteBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    public Class<RiftChuteBlockEntity> getBlockEntityClass() {
        return RiftChuteBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RiftChuteBlockEntity> getBlockEntityType() {
        // Must be the type registered for this block, or the block entity it creates will not
        // match getBlockEntityClass.
        return AWBlockEntities.RIFT_CHUTE.get();
    }
}
