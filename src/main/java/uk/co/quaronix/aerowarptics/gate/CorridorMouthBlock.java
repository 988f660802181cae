/*
 * Lets a player use the wall to leave the corridor. On the server, a server player's use is passed
 * to CorridorDoor.leave with the clicked position, and its result becomes the interaction result.
 */
package uk.co.quaronix.aerowarptics.gate;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import uk.co.quaronix.aerowarptics.rail.CorridorDoor;

/**
 * The wall at each end of a corridor lane. Using it takes a visitor back out the door they came
 * in by.
 */
public class CorridorMouthBlock extends Block {

    public static final MapCodec<CorridorMouthBlock> CODEC = simpleCodec(CorridorMouthBlock::new);

    public CorridorMouthBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Both a server level and a server player are required; client calls skip this step.
        if (level instanceof ServerLevel corridor && player instanceof ServerPlayer visitor) {
            return CorridorDoor.leave(corridor, pos, visitor);
        }
        // Client side, SUCCESS swings the hand and consumes the click while the server handles the
        // leaving.
        return InteractionResult.SUCCESS;
    }
}
