// Stand-in for Minecraft: a block entity's update tag on its way to the client.
package net.minecraft.network.protocol.game;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Only carries the three values; unlike the game's class, it is not a Packet and has no stream
 * codec.
 */
public class ClientboundBlockEntityDataPacket {
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be, BiFunction<BlockEntity, RegistryAccess, CompoundTag> getter) {
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getType(), getter.apply(be, be.getLevel().registryAccess()));
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        return create(be, (b, r) -> b.getUpdateTag(r));
    }

    public BlockPos getPos() { return pos; }
    public BlockEntityType<?> getType() { return type; }
    public CompoundTag getTag() { return tag; }
}
