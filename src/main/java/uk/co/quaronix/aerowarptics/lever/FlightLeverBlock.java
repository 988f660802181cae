/*
 * A wall-facing block whose block entity comes through Create's IBE interface, drawn only by that
 * entity's animated renderer. Placement turns it to face the player. A use on the client that
 * lands outside the handle region sends an open request for the lever's position to the server. A
 * use on the handle sends nothing from here.
 */
package uk.co.quaronix.aerowarptics.lever;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import uk.co.quaronix.aerowarptics.network.ServerboundFlightLeverPacket;
import uk.co.quaronix.aerowarptics.registry.AWBlockEntities;

/**
 * The flight lever. Its handle is pulled (held use, sent by the client grip each tick); a click on
 * the rest of it opens rift navigation for the ship's drive.
 */
public class FlightLeverBlock extends Block implements IBE<FlightLeverBlockEntity> {
    /**
     * The codec rebuilds the block from its properties alone; FACING is carried by the block
     * state, not by the codec.
     */
    public static final MapCodec<FlightLeverBlock> CODEC = simpleCodec(FlightLeverBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public FlightLeverBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be added here before getStateForPlacement can set it, since setValue
        // throws for a property the state does not have.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The lever faces opposite the player's horizontal look, so it faces back at whoever
        // placed it: a player looking north places a lever facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked block model, so the lever shows only through its
        // block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The handle is worked by the grip while use is held; the body opens navigation.
        if (level.isClientSide && !LeverZone.isHandle(pos, hit.getLocation())) {
            // The packet is sent only from the client and carries just the lever's position; the
            // server's own call of this method sends nothing.
            PacketDistributor.sendToServer(ServerboundFlightLeverPacket.open(pos));
        }
        // Handle and body both report success, so the use ends here on both sides, giving SUCCESS
        // with an arm swing on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public Class<FlightLeverBlockEntity> getBlockEntityClass() {
        return FlightLeverBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends FlightLeverBlockEntity> getBlockEntityType() {
        return AWBlockEntities.FLIGHT_LEVER.get();
    }
}
