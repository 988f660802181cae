// Stand-in for Simulated: a spring, paired with another spring that may sit on another sub-level.
package dev.simulated_team.simulated.content.blocks.spring;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SpringBlockEntity extends BlockEntity {
    public SpringBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable private SpringBlockEntity paired;
    @Nullable private UUID partnerSubLevel;

    @Nullable public SpringBlockEntity getPairedSpring() { return paired; }

    @Nullable public UUID getPartnerSubLevelID() { return partnerSubLevel; }
}
