// Stand-in for Simulated: a docking connector, paired with one on another sub-level.
package dev.simulated_team.simulated.content.blocks.docking_connector;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class DockingConnectorBlockEntity extends BlockEntity {
    public DockingConnectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The sub-level the paired connector sits on; null while unpaired. */
    @Nullable public UUID otherConnectorSubLevelId;

    public boolean hasOtherConnector() { return otherConnectorSubLevelId != null; }
}
