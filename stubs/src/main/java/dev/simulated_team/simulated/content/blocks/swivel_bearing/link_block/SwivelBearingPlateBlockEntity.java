// Stand-in for Simulated: the plate of a swivel bearing; its saved data names its parent bearing.
package dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SwivelBearingPlateBlockEntity extends BlockEntity {
    public SwivelBearingPlateBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable private BlockPos parentPos;
    @Nullable private UUID parentSubLevel;

    @Override
    protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        parentPos = net.minecraft.nbt.NbtUtils.readBlockPos(tag, "ParentPos").orElse(null);
        parentSubLevel = tag.hasUUID("ParentSubLevelId") ? tag.getUUID("ParentSubLevelId") : null;
    }

    @Override
    protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        if (parentPos != null) tag.put("ParentPos", net.minecraft.nbt.NbtUtils.writeBlockPos(parentPos));
        if (parentSubLevel != null) tag.putUUID("ParentSubLevelId", parentSubLevel);
    }
}
