// Stand-in for Simulated: where one end of a rope is tied: a sub-level (null: the world) and a block.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public record RopeAttachment(@Nullable UUID subLevelID, @Nullable BlockPos blockAttachment) {
}
