// Stand-in for Simulated: merging glue; the controller of a glued pair knows its partner.
package dev.simulated_team.simulated.content.blocks.merging_glue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class MergingGlueBlockEntity extends BlockEntity {
    public MergingGlueBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable private MergingGlueBlockEntity partner;
    private boolean controller;

    public boolean isController() { return controller; }

    @Nullable public MergingGlueBlockEntity getPartnerGlue() { return partner; }
}
