/*
 * One cell of the astrolabe table, tied to AstrolabeBlockEntity through the IBE methods. Using it
 * without an item sends the server a request carrying only the clicked position. The client does
 * no checking of its own, since the server finds the table from that position and answers with the
 * chart or with feedback. Removal runs the IBE helper for the cell's block entity.
 */
package uk.co.quaronix.aerowarptics.astrolabe;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import uk.co.quaronix.aerowarptics.network.ServerboundAstrolabePacket;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * An astrolabe block, one cell of a 2x2 table. Using any cell asks the server
 * for the table's chart, which opens the astrolabe screen.
 */
public class AstrolabeBlock extends Block implements IBE<AstrolabeBlockEntity> {
    public static final MapCodec<AstrolabeBlock> CODEC = simpleCodec(AstrolabeBlock::new);

    public AstrolabeBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // The client asks; the server answers with the chart, or with feedback when there is no
        // table here.
        if (level.isClientSide) {
            // The second argument is left null, so the request carries only the position of the
            // cell that was clicked.
            PacketDistributor.sendToServer(ServerboundAstrolabePacket.open(pos, null));
        }
        // Success on both sides, even when no table stands here: the client swings the arm and the
        // server consumes the use, while the real answer comes back in a packet.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState,
                            final boolean movedByPiston) {
        // The piston flag is not passed on, since the IBE helper takes only the old and new
        // states.
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    public Class<AstrolabeBlockEntity> getBlockEntityClass() {
        return AstrolabeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends AstrolabeBlockEntity> getBlockEntityType() {
        return AWBlockEntities.ASTROLABE.get();
    }
}
