// Stand-in for Simulated: a swivel bearing, which once assembled turns a sub-level of its own.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SwivelBearingBlockEntity extends BlockEntity {
    public SwivelBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable private UUID subLevel;

    public boolean isAssembled() { return subLevel != null; }

    @Nullable public UUID getSubLevelID() { return subLevel; }
}
