/*
 * A thin, walk-through pane that fills a rift gate's opening, keyed by a stage and by the span
 * axis of its opening. Its outline is a four-pixel slab centred across the span, while its
 * collision shape is empty. On the server, an entity inside a pane at the OPEN stage is handed to
 * GateTraversal.enter. A corridor key used on a pane goes to CorridorDoor.enter.
 */
package uk.co.quaronix.aerowarptics.gate;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import uk.co.quaronix.aerowarptics.rail.CorridorDoor;

/**
 * A pane filling a rift gate's opening. It has no collision; an entity inside an open pane
 * crosses to the far gate, and a wrench on a pane that is a lane cell walks the player into the
 * corridor.
 */
public class RiftPortalBlock extends Block {

    public static final MapCodec<RiftPortalBlock> CODEC = simpleCodec(RiftPortalBlock::new);

    /**
     * Only OPEN lets entities cross; a new pane starts at FORMING (see the default state).
     */
    public static final EnumProperty<RiftPortalStage> STAGE = EnumProperty.create("stage", RiftPortalStage.class);

    /** The span of the opening the pane stands in. */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    /**
     * Pixels 6 to 10 on the normal axis, so the slab lies in the plane of the opening: a pane
     * spanning X is thin along Z, and the reverse for one spanning Z.
     */
    private static final VoxelShape ALONG_X = Block.box(0, 0, 6, 16, 16, 10);
    private static final VoxelShape ALONG_Z = Block.box(6, 0, 0, 10, 16, 16);

    public RiftPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(STAGE, RiftPortalStage.FORMING)
                .setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE, AXIS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the outline used for targeting follows the axis; collision stays empty in both
        // cases.
        return state.getValue(AXIS) == Direction.Axis.X ? ALONG_X : ALONG_Z;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext context) {
        // With no collision an entity moves into the pane's space instead of stopping against it,
        // which lets entityInside fire.
        return Shapes.empty();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Client levels and panes still forming or shutting do nothing, so crossing happens once,
        // on the server.
        if (level instanceof ServerLevel server && state.getValue(STAGE) == RiftPortalStage.OPEN) {
            GateTraversal.enter(server, pos, entity);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item falls through to the default interaction.
        if (!CorridorDoor.isKey(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client, or a player that is not a ServerPlayer, reports success without entering.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer traveller)) {
            return ItemInteractionResult.SUCCESS;
        }
        InteractionResult result = CorridorDoor.enter(server, pos, traveller);
        // A result that does not consume the action passes to the default interaction instead.
        return result.consumesAction() ? ItemInteractionResult.CONSUME
                : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }
}
