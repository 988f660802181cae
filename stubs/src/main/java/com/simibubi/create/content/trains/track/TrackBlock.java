// Stand-in for Create: a track block. Laid straight into a block a portal-track provider knows, it asks the provider
// for the far end, becomes a portal end bound to it, and lays the matching portal end there.
package com.simibubi.create.content.trains.track;

import com.simibubi.create.api.contraption.train.PortalTrackProvider;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class TrackBlock extends Block implements EntityBlock {
    public static final EnumProperty<TrackShape> SHAPE = EnumProperty.create("shape", TrackShape.class);
    public static final BooleanProperty HAS_BE = BooleanProperty.create("has_be");

    public TrackBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SHAPE, TrackShape.ZO).setValue(HAS_BE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SHAPE, HAS_BE);
    }

    /** Laid along the way the player looks. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only XO or ZO is chosen here, from the horizontal facing, while Create's track placement
        // can also give diagonal and sloped shapes.
        return defaultBlockState().setValue(SHAPE,
                context.getHorizontalDirection().getAxis() == Direction.Axis.X ? TrackShape.XO : TrackShape.ZO);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(HAS_BE) ? new TrackBlockEntity(pos, state) : null;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Create only schedules a block tick here and, on that tick, joins the graph and looks for
        // a portal; this stub does both at once, during placement.
        if (!(level instanceof ServerLevel server) || oldState.is(this)) return;
        if (!state.getValue(SHAPE).isPortal()) connectToPortal(server, pos, state);
        TrackPropagator.onRailAdded(server, pos, server.getBlockState(pos));
    }

    /** A straight track whose end runs into a portal block: the provider decides the exit, or refuses with null. */
    private void connectToPortal(ServerLevel level, BlockPos pos, BlockState state) {
        Direction.Axis axis = state.getValue(SHAPE) == TrackShape.XO ? Direction.Axis.X : Direction.Axis.Z;
        for (Direction side : Direction.values()) {
            if (side.getAxis() != axis) continue;
            PortalTrackProvider provider = PortalTrackProvider.REGISTRY.get(level.getBlockState(pos.relative(side)).getBlock());
            if (provider == null) continue;
            PortalTrackProvider.Exit exit = provider.apply(level, new BlockFace(pos, side));
            if (exit == null) return;
            BlockPos far = exit.face().getPos();
            level.setBlock(pos, state.setValue(SHAPE, TrackShape.asPortal(side)).setValue(HAS_BE, true), UPDATE_ALL);
            exit.level().setBlock(far, defaultBlockState().setValue(SHAPE, TrackShape.asPortal(exit.face().getFace()))
                    .setValue(HAS_BE, true), UPDATE_ALL);
            if (level.getBlockEntity(pos) instanceof TrackBlockEntity here) here.bind(exit.level().dimension(), far);
            if (exit.level().getBlockEntity(far) instanceof TrackBlockEntity there) there.bind(level.dimension(), pos);
            TrackPropagator.onRailAdded(exit.level(), far, exit.level().getBlockState(far));
            return;
        }
    }
}
